/*
 * Click handler for a group photo chooser dialog: it builds one CropImageActivity intent flagged
 * as a group image and then picks the action by item index. Item 0 opens the crop screen, item 1
 * does the same but asks it to take a photo, and item 2 shows the current group avatar full size
 * in MyImageViewActivity. Only items 0 and 1 reach the final dismiss, and any other index returns
 * without doing anything.
 */
package app.ui.handlers;

import android.content.DialogInterface;
import android.content.Intent;

import app.controller.AppController;
import tv.ip.my.activities.CropImageActivity;
import tv.ip.my.activities.MyGroupProfileActivity;
import tv.ip.my.activities.MyImageViewActivity;

public class GroupPhotoChooserListener implements DialogInterface.OnClickListener {

    private final MyGroupProfileActivity activity;
    private final String groupId;

    public GroupPhotoChooserListener(MyGroupProfileActivity activity, String groupId) {
        this.activity = activity;
        this.groupId = groupId;
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {
        Intent it = new Intent(activity, CropImageActivity.class);
        it.putExtra("EXTRA_IS_GROUP", true);

        // The id extra is read from the activity's groupId, while this test uses the groupId
        // passed to the constructor.
        if (groupId != null) {
            it.putExtra("EXTRA_GROUP_ID", activity.groupId);
        }

        switch (item) {

            case 0:
                // Without a group id the result comes back under REQUEST_PHOTO; with one, the
                // crop screen starts without a result.
                if (groupId == null) {
                    activity.startActivityForResult(it, MyGroupProfileActivity.REQUEST_PHOTO);
                } else {
                    activity.startActivity(it);
                }

                break;
            case 1:
                // Same launch as item 0, plus an extra asking the crop screen to capture a new
                // photo.
                it.putExtra("EXTRA_TAKE_PHOTO", true);
                if (groupId == null) {
                    activity.startActivityForResult(it, MyGroupProfileActivity.REQUEST_PHOTO);
                } else {
                    activity.startActivity(it);
                }

                break;
            case 2:
                // Opens the full image; the chooser is left open
                final Intent fullImg = new Intent(activity,MyImageViewActivity.class);
                fullImg.putExtra("IMAGE_FILE_URL", AppController.instance.config.getImageUrl(activity.group.avatar));
                activity.startActivity(fullImg);
                return;
            default:
                return;
        }

        dialog.dismiss();
    }
}
