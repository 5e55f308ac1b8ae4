package tv.ip.my.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import app.controller.ApiCallback;
import app.controller.ApiRequest;
import app.controller.AppController;
import app.util.ActivityEvent.NotificationType;
import tv.ip.aulaam.R;

/**
 * Makes a square photo: the user picks an image from the gallery, or takes one with the camera
 * (EXTRA_TAKE_PHOTO); its centre square, at most SIZE pixels a side, is saved as a JPEG in the
 * cache. With EXTRA_GROUP_ID the photo becomes that group's on the server and the screen closes;
 * without it the screen closes with RESULT_OK and the file's URI as the result's data.
 * EXTRA_IS_GROUP marks a group's photo (in the file's name).
 */
public class CropImageActivity extends AppCompatActivity {

    public static final String EXTRA_IS_GROUP = "EXTRA_IS_GROUP";
    public static final String EXTRA_GROUP_ID = "EXTRA_GROUP_ID";
    public static final String EXTRA_TAKE_PHOTO = "EXTRA_TAKE_PHOTO";
    static final int REQUEST_PICK = 1;
    static final int REQUEST_CAMERA = 2;
    /** The largest side of the photo, in pixels. */
    public static final int SIZE = 480;

    public String groupId;
    public boolean isGroup;
    /** The JPEG written. */
    public File output;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        groupId = getIntent().getStringExtra(EXTRA_GROUP_ID);
        isGroup = getIntent().getBooleanExtra(EXTRA_IS_GROUP, false);
        if (savedInstanceState != null) {
            return;
        }
        Intent pick = getIntent().getBooleanExtra(EXTRA_TAKE_PHOTO, false)
                ? new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                : new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        try {
            startActivityForResult(pick, pick.getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE) ? REQUEST_CAMERA : REQUEST_PICK);
        } catch (ActivityNotFoundException e) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) {
            finish();
            return;
        }
        byte[] jpeg;
        try {
            Bitmap picked = requestCode == REQUEST_CAMERA ? (Bitmap) data.getParcelableExtra("data") : decode(data.getData());
            if (picked == null) {
                throw new IOException("not an image: " + data);
            }
            jpeg = crop(picked);
            output = new File(getCacheDir(), (isGroup ? "group_photo_" : "photo_") + System.currentTimeMillis() + ".jpg");
            FileOutputStream out = new FileOutputStream(output);
            try {
                out.write(jpeg);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Toast.makeText(this, R.string.group_photo_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        if (groupId == null) {
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(output)));
            finish();
            return;
        }
        AppController.instance.apiClient.updateGroup(groupId, null, Base64.encodeToString(jpeg, Base64.NO_WRAP), new ApiCallback() {
            @Override
            public void onSuccess(ApiRequest request, Object result, NotificationType type) {
                setResult(RESULT_OK, new Intent().setData(Uri.fromFile(output)));
                finish();
            }

            @Override
            public void onFailure(ApiRequest request, Object result, NotificationType type) {
                AppController.instance.handleResponse(request, type, groupId);
                finish();
            }
        });
    }

    private Bitmap decode(Uri uri) throws IOException {
        InputStream in = uri == null ? null : getContentResolver().openInputStream(uri);
        if (in == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }

    /** The bitmap's centre square, scaled down to SIZE when larger, as a JPEG. */
    static byte[] crop(Bitmap bitmap) {
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
        if (side > SIZE) {
            square = Bitmap.createScaledBitmap(square, SIZE, SIZE, true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        square.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
