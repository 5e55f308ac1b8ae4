/*
 * Makes an Otto event bus deliver every posted event on the Android main thread: posts made off
 * that thread are queued to a main-looper Handler, which posts them again there. getInstance
 * lazily creates one shared bus.
 */
package tv.ip.permission.dispatch;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

public class MainThreadDispatcher extends Bus {

    public final Handler handler = new Handler(Looper.getMainLooper());

    public static MainThreadDispatcher instance;
    public static MainThreadDispatcher getInstance(){
        if(instance == null){
            instance = new MainThreadDispatcher();
        }
        return instance;
    }

    // Delivers on the main thread; calls from other threads are re-posted there.
    @Override
    public void post(final Object message) {
        if (Looper.myLooper() == Looper.getMainLooper()){
            super.post(message);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // This re-entry runs on the main thread, so it takes the direct super.post
                    // branch.
                    MainThreadDispatcher.this.post(message);
                }
            });
        }
    }
}
