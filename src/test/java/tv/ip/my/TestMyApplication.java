package tv.ip.my;

import com.facebook.soloader.SoLoader;

/** The app as the tests run it (robolectric.properties): SoLoader in test mode, as it finds no native libraries. */
public class TestMyApplication extends MyApplication {
    @Override
    protected void initFresco() {
        SoLoader.setInTestMode();
        super.initFresco();
    }
}
