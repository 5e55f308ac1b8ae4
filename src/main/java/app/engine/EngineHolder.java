package app.engine;

import app.controller.AppController;
import tv.ip.myheart.MyHeartJni;

/** Where the code reaches the engine: the one the controller holds (null when the platform lacks it). */
public final class EngineHolder {

    private EngineHolder() {
    }

    public static MyHeartJni get() {
        return AppController.instance.engine;
    }
}
