/*
 * Handles a click by passing the held MyVideoActivity to shareChannelLink on the shared
 * AppController instance; the clicked view is not used.
 */
package app.ui.handlers;

import android.view.View;

import app.controller.AppController;
import java.util.Objects;
import tv.ip.my.activities.MyVideoActivity;

public class VideoShareClickListener implements View.OnClickListener {
    /**
     * Repassa o clique ao controller com a atividade atual.
     */
    @Override
    public void onClick(View v) {
        // A listener built with a null activity fails here with NullPointerException before the
        // controller is called.
        Objects.requireNonNull(activity);
        AppController.instance.shareChannelLink(activity);
    }

    public final MyVideoActivity activity;

    public VideoShareClickListener(MyVideoActivity activity) {
        this.activity = activity;
    }
}
