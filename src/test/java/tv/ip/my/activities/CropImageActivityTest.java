/*
 * Robolectric tests for the image crop screen and the image viewer. The crop test builds each crop
 * screen through a helper. The helper checks that the screen first asks for content, then feeds
 * back either a picked PNG or a cancellation. The picked image is checked as a group photo on the
 * stub API server, then as the screen's result file, and the cancellation is checked last. The
 * viewer test checks which view each kind of source shows, and that the viewer closes with no
 * source.
 */
package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.ip.my.AppTestSupport.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import stubs.api.ApiServer;
import stubs.api.GroupsApi;
import tv.ip.my.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class CropImageActivityTest {

    /**
     * Writes a blank ARGB_8888 bitmap of the given size as a PNG to a temp file and returns its
     * file URI; the tests only look at the output dimensions.
     */
    private static Uri picture(int width, int height) throws Exception {
        File file = File.createTempFile("pick", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /**
     * Sets up the activity, then takes its first started-for-result intent. It checks that intent
     * is ACTION_GET_CONTENT and answers it with the given result code and the picked URI as data.
     * The URI is null in the cancel case.
     */
    private static CropImageActivity pick(Intent intent, int result, Uri picked) {
        CropImageActivity a = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(a).receiveResult(pick, result, new Intent().setData(picked));
        return a;
    }

    /** A picked image becomes a square JPEG: the group's photo on the server, or the screen's result. */
    @Test
    public void cropsPickedImage() throws Exception {
        ApiServer server = AppTestSupport.startServer();
        ApiServer.Account ana = AppTestSupport.signIn(server, "ana", "pw", "ana_user");
        GroupsApi.Group g = GroupsApi.of(server).create(ana, "Amigos", false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropImageActivity.class).putExtra("EXTRA_IS_GROUP", true);

        // The group id extra sends the crop to the server as the group photo. The upload is
        // asynchronous, so the test polls until the avatar is set and the screen is finishing.
        CropImageActivity a = pick(new Intent(intent).putExtra("EXTRA_GROUP_ID", g.id), Activity.RESULT_OK, picture(800, 600));
        waitFor(() -> g.avatar != null && a.isFinishing());
        byte[] photo = GroupsApi.of(server).photos.get(g.avatar);
        Bitmap saved = BitmapFactory.decodeByteArray(photo, 0, photo.length);
        // Comparing "WxH" strings makes a failure show both dimensions at once.
        assertEquals(CropImageActivity.SIZE + "x" + CropImageActivity.SIZE, saved.getWidth() + "x" + saved.getHeight());
        // The later cases run after this server is stopped.
        AppTestSupport.stop(server);

        // With no group id, the crop comes back as a file in the result intent. A 300x200 pick is
        // expected as 200x200, unlike the 800x600 pick, which came back at SIZE.
        CropImageActivity b = pick(intent, Activity.RESULT_OK, picture(300, 200));
        ShadowActivity shadow = shadowOf(b);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Bitmap result = BitmapFactory.decodeFile(shadow.getResultIntent().getData().getPath());
        assertEquals("200x200", result.getWidth() + "x" + result.getHeight());
        assertTrue(b.output.getName().startsWith("group_photo_"));

        // A cancelled pick with null data must finish the screen with RESULT_CANCELED.
        CropImageActivity c = pick(intent, Activity.RESULT_CANCELED, null);
        assertTrue(c.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(c).getResultCode());
    }

    /** The viewer shows a URL as an image, plays a file with a video mime type, and closes without a source. */
    @Test
    public void viewerShowsImageOrVideo() {
        // Each case copies this base intent, so extras from one case never reach the next.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyImageViewActivity.class);
        MyImageViewActivity image = Robolectric.buildActivity(MyImageViewActivity.class,
                new Intent(intent).putExtra("IMAGE_FILE_URL", "http://127.0.0.1/image/p1")).setup().get();
        assertEquals("http://127.0.0.1/image/p1", image.source.toString());
        assertEquals(View.GONE, image.videoView.getVisibility());

        MyImageViewActivity video = Robolectric.buildActivity(MyImageViewActivity.class,
                new Intent(intent).putExtra("IMAGE_FILE_URI", "/sdcard/v.mp4").putExtra("mime", "video/*")).setup().get();
        // A bare path in IMAGE_FILE_URI is expected to become a file: URI, and a video mime type
        // swaps the image view for the video view.
        assertEquals("file:///sdcard/v.mp4", video.source.toString());
        assertEquals(View.VISIBLE, video.videoView.getVisibility());
        assertEquals(View.GONE, video.imageView.getVisibility());

        // An intent with neither source extra makes the viewer finish during setup.
        assertTrue(Robolectric.buildActivity(MyImageViewActivity.class, intent).setup().get().isFinishing());
    }
}
