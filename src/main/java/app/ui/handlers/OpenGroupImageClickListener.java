/*
 * Opens the group's avatar in MyImageViewActivity. It turns the avatar into a URL with getImageUrl
 * and passes that URL in the IMAGE_FILE_URL extra.
 */
package app.ui.handlers;

import android.content.Intent;
import android.view.View;

import app.controller.AppController;
import tv.ip.my.activities.MyGroupProfileActivity;
import tv.ip.my.activities.MyImageViewActivity;

public class OpenGroupImageClickListener implements View.OnClickListener {
    public final MyGroupProfileActivity.GroupProfileAdapter owner;

    public void onClick(View view) {
        Intent intent = new Intent(owner.activity, MyImageViewActivity.class);

        // This goes through AppController.instance, not the activity's own controller. The avatar
        // field is read at click time.
        String imageURL = AppController.instance.config.getImageUrl(owner.activity.group.avatar);
        intent.putExtra("IMAGE_FILE_URL", imageURL);

        owner.activity.startActivity(intent);
    }

    public OpenGroupImageClickListener (MyGroupProfileActivity.GroupProfileAdapter owner) {
        this.owner = owner;
    }
}
