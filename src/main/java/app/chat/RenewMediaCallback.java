/*
 * Handles the reply to a file-metadata request for a media item that a packet is waiting on. When
 * the server reports the file as not expired, it stores the returned URL and id on the media, adds
 * the media to the packet's pending list and sends the packet through the link. When the file has
 * expired, or the request fails, it hands the media and packet to ChatServiceLink.retryMediaUpload
 * instead. Replies for other actions are ignored.
 */
package app.chat;

import android.util.Log;

import app.chat.ChatMessage;
import app.controller.ApiCallback;
import app.controller.ApiRequest;
import app.controller.AppController;
import app.util.ActivityEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class RenewMediaCallback extends ApiCallback {
    public final ChatServiceLink sender;
    public final ChatMessage media;
    public final ChatPacket message;

    public RenewMediaCallback(ChatServiceLink sender, ChatMessage media, ChatPacket message) {
        this.sender = sender;
        this.media = media;
        this.message = message;
    }

    @Override
    public void onError(ApiRequest request, Object response, ActivityEvent.NotificationType action) {
        if (AppController.debugLogging) {
            Log.d("WEBCHATLOG", "onError: sendRenewMediaResponse");
        }
        ChatServiceLink.retryMediaUpload(this.sender, this.media, this.message);
    }

    @Override
    public void onSuccess(Object response, ActivityEvent.NotificationType action) throws JSONException {
        if (AppController.debugLogging) {
            Log.d("WEBCHATLOG", "onSuccess: sendRenewMediaResponse");
        }
        JSONObject body = (JSONObject) response;
        // Only a file-meta reply whose body is a JSON object is handled; an array or string body
        // ends the call without sending or retrying, and a missing body key throws JSONException
        // out of onSuccess.
        if (action == ActivityEvent.NotificationType.NOTIFICATION_GET_FILE_META && body.get("body").getClass() == JSONObject.class) {
            JSONObject mediaJson = body.getJSONObject("body");
            String id = mediaJson.optString("id", "");
            String fileUrl = mediaJson.optString("file_full_url", "");
            boolean expired = mediaJson.optBoolean("expired", false);
            if (!expired) {
                // The URL and id are stored before the media joins pending, so the packet is sent
                // with the renewed values.
                this.media.setFileUrl(fileUrl, true);
                this.media.setFileId(id, true);
                this.message.pending.add(this.media);
                this.sender.sendPacket(this.message);
                return;
            }
            ChatServiceLink.retryMediaUpload(this.sender, this.media, this.message);
        }
    }
}
