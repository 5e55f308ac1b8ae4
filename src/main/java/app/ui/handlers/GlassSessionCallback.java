/*
 * Turns a glass-session API response into a QR code on the creation screen, or into a toast on
 * failure. onSuccess reads nick, device_id and password from the response body, joins them with
 * spaces and Base64-encodes the result. It then switches to the UI thread, draws the code into a
 * bitmap and swaps the placeholder for the image. The success and failure paths both hide the
 * activity's progress indicator.
 */
package app.ui.handlers;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;
import android.view.View;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.ActivityEvent.NotificationType;
import app.controller.ApiCallback;
import app.controller.ApiRequest;
import tv.ip.aulaam.R;
import tv.ip.my.activities.CreateGlassSessionActivity;

public class GlassSessionCallback extends ApiCallback {
  public final CreateGlassSessionActivity activity;
  public GlassSessionCallback(CreateGlassSessionActivity activity) {
    this.activity = activity;
  }
  @Override
  public void onSuccess(Object object, NotificationType type) throws JSONException {
    JSONObject data = (JSONObject) object;
    JSONObject body = data.getJSONObject("body");
    // Missing fields become empty strings instead of failing; a missing body object makes
    // getJSONObject throw JSONException.
    final String nick = body.optString("nick", "");
    String deviceId = body.optString("device_id", "");
    String password = body.optString("password", "");
    // The fields are joined as nick, device id and password with single spaces, and trim drops the
    // edge spaces that empty fields leave; for example, nick a, device d and an empty password
    // give "a d".
    final String credentials = nick.concat(" ").concat(deviceId).concat(" ").concat(password).trim();
    final String encoded = Base64.encodeToString(credentials.getBytes(), Base64.NO_PADDING);
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // If all three fields are empty, the trimmed string is empty and control falls through to
        // the failure toast.
        if (!credentials.isEmpty()) {
        QRCodeWriter writer = new QRCodeWriter();
          try {
            // Render the encoded credentials as a QR code
            BitMatrix bitMatrix = writer.encode(encoded, BarcodeFormat.QR_CODE, 150, 150);
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            for (int i = 0; i < width; i++) {
              for (int j = 0; j < height; j++) {
                bitmap.setPixel(i, j, bitMatrix.get(i, j) ? Color.BLACK : Color.WHITE);
              }
            }
            activity.messageView.setText(R.string.create_glass_session_message_2);
            activity.placeholderView.setVisibility(View.GONE);
            activity.qrCodeView.setVisibility(View.VISIBLE);
            activity.qrCodeView.setImageBitmap(bitmap);
            activity.hideProgress();
            // Returning here skips the failure toast below, which is reached only when credentials
            // are empty or encoding throws.
            return;
          } catch (WriterException e) {
            e.printStackTrace();
          }
        }
        activity.hideProgress();
        Toast.makeText(activity, R.string.create_glass_sassion_failed, Toast.LENGTH_SHORT).show();
      }
    });
  }
  @Override
  public void onFailure(ApiRequest request, Object error, NotificationType type) {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        activity.hideProgress();
        Toast.makeText(activity, R.string.create_glass_sassion_failed_unauth, Toast.LENGTH_SHORT).show();
      }
    });
  }
}
