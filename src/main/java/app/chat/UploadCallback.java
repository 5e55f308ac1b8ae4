/*
 * Receives the result of a media file upload and finishes sending the chat message that was
 * waiting on it. A network failure marks the media as failed and notifies the chat. A successful
 * upload reply gives the server id and full URL. These are stored on the media, the local file may
 * be moved to a new path, and the media is marked uploaded, added to the packet's pending list and
 * sent. Both outcomes do their work in a runnable posted to the main looper.
 */
package app.chat;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import app.chat.client.db.ApiHelper;
import app.chat.ChatMessage;
import app.controller.AppController;
import app.util.ActivityEvent;
import app.util.FormatUtils;
import platform.client.common.util.Event;

import okhttp3.Call;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadCallback implements okhttp3.Callback {
    public final ChatServiceLink sender;
    public final ChatMessage media;
    public final ChatPacket message;

    public UploadCallback(ChatServiceLink sender, ChatMessage media, ChatPacket message) {
        this.sender = sender;
        this.media = media;
        this.message = message;
    }

    @Override
    public void onFailure(Call call, IOException exception) {
        if (AppController.debugLogging) {
            Log.d("WEBCHATLOG", "onFailure: " + exception.getMessage());
        }
        // The message is marked failed, as sendMessage marks one it cannot send, so that its row
        // offers to send it again; on the main looper, like the reply below.
        new Handler(AppController.instance.application.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                UploadCallback.this.media.status = Event.MessageStatus.FAILED.ordinal();
                UploadCallback.this.media.save("status", UploadCallback.this.media.status);
                AppController.instance.notifyChat(UploadCallback.this.media.toEvent());
            }
        });
    }

    @Override
    public void onResponse(Call call, final Response response) {
        String body;
        try {
            // The body is read on the callback thread before posting; if reading fails, "{}" is
            // used, which later makes getString("id") throw, so nothing is sent.
            body = response.body().string();
        } catch (IOException e2) {
            e2.printStackTrace();
            body = "{}";
        }
        final String nativeResponse = body;
        // The tag is compared by identity, so responses to requests with any other tag are read
        // and then ignored.
        if (call.request().tag() == ActivityEvent.NotificationType.NOTIFICATION_UPLOAD_FILE) {
            new Handler(AppController.instance.application.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Only a 2xx status continues; any other status leaves the media as it is.
                    if (response.isSuccessful()) {
                        try {
                            JSONObject json = new JSONObject(nativeResponse);
                            // Both keys are read before anything is stored, so a reply missing
                            // either one throws here and the media is left unchanged.
                            String fileId = json.getString("id");
                            String fileUrl = json.getString("file_full_url");
                            UploadCallback.this.media.setFileUrl(fileUrl, true);
                            UploadCallback.this.media.setFileId(fileId, true);
                            int msgCount = ApiHelper.ChatSettings.countReferences(UploadCallback.this.media.filePath);
                            // Only move the local file when no other message still points at it
                            if (msgCount <= 1) {
                                Context context = AppController.instance.application;
                                // The current path is wrapped as a file URI for FormatUtils, and
                                // the path it returns is passed to makeFilePath to form the
                                // destination.
                                Uri uri = Uri.parse("file://" + UploadCallback.this.media.filePath);
                                String endPath = FormatUtils.getPathFromUri(context, uri);

                                File origin = new File(UploadCallback.this.media.filePath);
                                File newPath = new File(AppController.instance.makeFilePath(UploadCallback.this.media, endPath));
                                // When renameTo returns false, the media keeps its old path and
                                // the upload still completes below.
                                if (origin.renameTo(newPath)) {
                                    UploadCallback.this.media.setFilePath(newPath.getPath(), true);
                                }
                            }
                            // The media is marked uploaded and only then joins pending, so the
                            // packet goes out carrying the server id and URL.
                            UploadCallback.this.media.setUploaded(fileId, true);
                            UploadCallback.this.message.pending.add(UploadCallback.this.media);
                            UploadCallback.this.sender.sendPacket(UploadCallback.this.message);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }
}
