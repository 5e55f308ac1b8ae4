package platform.client.common.activities;

import java.util.UUID;

import app.chat.client.db.ApiHelper;
import app.controller.ApiClient;
import tv.ip.my.activities.MyMainActivity;

/**
 * Runs once Google Play services are found on the device: registers the device for push
 * notifications with the API server. The device's token is made once and kept in the local store
 * ("device_token"); registration also sends it as the session's deviceToken.
 */
public class PlayServicesTask implements Runnable {

    public final MyMainActivity activity;

    public PlayServicesTask(MyMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        ApiClient client = activity.controller.apiClient;
        if (activity.isFinishingOrDestroyed() || client == null || client.login == null) {
            return;
        }
        String token = ApiHelper.instance.getString("device_token");
        if (token == null) {
            token = UUID.randomUUID().toString();
            ApiHelper.instance.putString("device_token", token);
        }
        client.deviceToken = token;
        client.registerDeviceToken(token, null);
    }
}
