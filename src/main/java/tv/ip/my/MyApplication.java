package tv.ip.my;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.facebook.drawee.backends.pipeline.Fresco;

import app.chat.client.db.ApiHelper;
import app.controller.ApiClient;
import app.controller.AppConfig;
import app.controller.AppController;

/**
 * The app (named in the manifest): opens the local store, creates the controller with the
 * configuration saved there, and applies the saved session and server settings.
 */
public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        initFresco();
        ApiHelper.init(this);
        AppController.debugLogging = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        AppController controller = new AppController(this, new AppConfig(this));
        registerActivityLifecycleCallbacks(controller);
        ApiClient.listener = controller.sessionListener;
        controller.refreshDeviceSession();
    }

    /** Overridden by the tests (SoLoader finds no native libraries under Robolectric). */
    protected void initFresco() {
        Fresco.initialize(this);
    }
}
