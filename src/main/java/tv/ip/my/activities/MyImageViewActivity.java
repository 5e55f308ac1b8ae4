package tv.ip.my.activities;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;

import tv.ip.aulaam.R;

/**
 * Shows one image or plays one video, full screen. The source is IMAGE_FILE_URL (a URL) or else
 * IMAGE_FILE_URI (a URI, or a file's path); a "mime" extra starting with "video/" plays it as a
 * video, anything else shows it as an image. Without a source the screen closes.
 */
public class MyImageViewActivity extends AppCompatActivity {

    public static final String IMAGE_FILE_URL = "IMAGE_FILE_URL";
    public static final String IMAGE_FILE_URI = "IMAGE_FILE_URI";
    public static final String EXTRA_MIME = "mime";

    public SimpleDraweeView imageView;
    public VideoView videoView;
    /** What is shown. */
    public Uri source;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);
        imageView = findViewById(R.id.image_view_image);
        videoView = findViewById(R.id.image_view_video);

        String text = getIntent().getStringExtra(IMAGE_FILE_URL);
        if (text == null) {
            text = getIntent().getStringExtra(IMAGE_FILE_URI);
        }
        if (text == null || text.isEmpty()) {
            finish();
            return;
        }
        source = Uri.parse(text);
        if (source.getScheme() == null) {
            source = Uri.fromFile(new File(text));
        }
        String mime = getIntent().getStringExtra(EXTRA_MIME);
        if (mime != null && mime.startsWith("video/")) {
            imageView.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            videoView.setMediaController(new MediaController(this));
            videoView.setVideoURI(source);
            videoView.start();
        } else {
            imageView.setImageURI(source);
        }
    }
}
