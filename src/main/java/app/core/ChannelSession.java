package app.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.api.OperationListener;
import app.chat.client.db.ApiHelper;
import app.controller.ApiCallback;
import app.controller.ApiClient;
import app.controller.ApiRequest;
import app.model.MediaPlaylist;
import app.model.PlaylistItem;
import app.session.ApiError;
import app.session.ConnectionAction;
import app.util.ActivityEvent.NotificationType;

/**
 * The media session of a channel (its recording bot) for the user: it is made for a channel (or
 * none) and talks to the server through the user's ApiClient. Each operation tells its
 * OperationListener the outcome on the main thread; a failure comes as an ApiError whose type is
 * the server's "field cause" (e.g. "player error" for media the user's player holds).
 */
public class ChannelSession {

    /** The states of the channel's recording bot. */
    public enum RecordingState {
        CLS_STATE_BOT_RECORDING_PAUSED,
        CLS_STATE_BOT_PLAYING_PAUSED,
        CLS_STATE_BOT_STOPPED,
        CLS_STATE_BOT_PLAYING,
        CLS_STATE_BOT_RECORDING
    }

    // --- Media library and playlists (MyMediaLibraryListActivity, MyPlaylistActivity)

    public final ApiClient apiClient;
    /** The channel the session is for; null outside a channel. */
    public final String channelId;
    /** The media library as last loaded: the user's media items, the local files, the saved recordings. */
    public final List<PlaylistItem> items = new ArrayList<PlaylistItem>();

    public ChannelSession(ApiClient apiClient, String channelId) {
        this.apiClient = apiClient;
        this.channelId = channelId;
    }

    /** Loads the media library into items and hands the listener a copy. */
    public void loadItems(final OperationListener<List<PlaylistItem>> listener) {
        apiClient.loadMediaItems(new Reply(listener) {
            @Override
            void onBody(Object body) throws JSONException {
                final List<PlaylistItem> loaded = parseItems((JSONArray) body, null);
                for (String path : ApiHelper.instance.getMediaPaths()) {
                    PlaylistItem local = new PlaylistItem();
                    local.path = path;
                    local.name = new File(path).getName();
                    loaded.add(local);
                }
                apiClient.loadSavedRecordings(new Reply(listener) {
                    @Override
                    void onBody(Object body) throws JSONException {
                        loaded.addAll(parseItems((JSONArray) body, PlaylistItem.PlaylistPlayerType.CLS_SAVED));
                        items.clear();
                        items.addAll(loaded);
                        listener.onSuccess(new ArrayList<PlaylistItem>(loaded));
                    }
                });
            }
        });
    }

    /** Deletes the saved recording at this path (and its entry in items). */
    public void deleteSaved(final String path, final OperationListener<Void> listener) {
        apiClient.deleteSavedRecording(path, new Reply(listener) {
            @Override
            void onBody(Object body) {
                forget(path, null);
                listener.onSuccess(null);
            }
        });
    }

    /** Deletes the media item (or saved recording) with this id (and its entry in items). */
    public void deleteMedia(final String id, final OperationListener<Void> listener) {
        apiClient.deleteMediaItem(id, new Reply(listener) {
            @Override
            void onBody(Object body) {
                forget(null, id);
                listener.onSuccess(null);
            }
        });
    }

    /** Drops the entries of items with this path or id. */
    private void forget(String path, String id) {
        for (Iterator<PlaylistItem> i = items.iterator(); i.hasNext(); ) {
            PlaylistItem item = i.next();
            if ((path != null && path.equals(item.path)) || (id != null && id.equals(item.id))) {
                i.remove();
            }
        }
    }

    /** Renames a media item; a null name or thumbnail is left as it is. */
    public void updateMedia(String id, String name, String thumbnail, OperationListener<Void> listener) {
        apiClient.updateMediaItem(id, name, thumbnail, done(listener));
    }

    /** Asks the user's player (in this channel) to pause, resume or stop. */
    public void sendAction(ConnectionAction action, OperationListener<Void> listener) {
        apiClient.sendPlayerAction(channelId, action.name(), stateReply(listener));
    }

    /** The user's playlists with their items. */
    public void playlists(final OperationListener<List<MediaPlaylist>> listener) {
        apiClient.loadPlaylists(new Reply(listener) {
            @Override
            void onBody(Object body) throws JSONException {
                JSONArray array = (JSONArray) body;
                List<MediaPlaylist> list = new ArrayList<MediaPlaylist>();
                for (int i = 0; i < array.length(); i++) {
                    list.add(parsePlaylist(array.getJSONObject(i)));
                }
                listener.onSuccess(list);
            }
        });
    }

    /** One playlist with its items. */
    public void playlist(String id, final OperationListener<MediaPlaylist> listener) {
        apiClient.loadPlaylist(id, new Reply(listener) {
            @Override
            void onBody(Object body) throws JSONException {
                listener.onSuccess(parsePlaylist((JSONObject) body));
            }
        });
    }

    public void createPlaylist(String name, OperationListener<Void> listener) {
        apiClient.createPlaylist(name, done(listener));
    }

    public void renamePlaylist(String id, String name, OperationListener<Void> listener) {
        apiClient.renamePlaylist(id, name, done(listener));
    }

    public void deletePlaylist(String id, OperationListener<Void> listener) {
        apiClient.deletePlaylist(id, done(listener));
    }

    public void addToPlaylist(String id, String mediaId, OperationListener<Void> listener) {
        apiClient.addPlaylistItem(id, mediaId, done(listener));
    }

    public void removeFromPlaylist(String id, String mediaId, OperationListener<Void> listener) {
        apiClient.removePlaylistItem(id, mediaId, done(listener));
    }

    // --- Video screen (MyVideoActivity): the channel's cloud-stream bot, which plays the media put
    // in it or records the channel; state is the bot's as the last reply told it.

    public RecordingState state = RecordingState.CLS_STATE_BOT_STOPPED;
    /** The media the bot holds (its path), or null. */
    public String path;

    /** Starts playing the media the bot holds, or (record) recording the channel. */
    public void start(boolean record, OperationListener<Void> listener) {
        apiClient.startStream(channelId, record, stateReply(listener));
    }

    public void perform(ConnectionAction action, OperationListener<Void> listener) {
        sendAction(action, listener);
    }

    public boolean hasState(RecordingState state) {
        return this.state == state;
    }

    public boolean isInState(RecordingState state) {
        return hasState(state);
    }

    public void restoreState(RecordingState state) {
        this.state = state;
    }

    /** Puts the media with this path (its URL, from the user's library) in the bot. */
    public void loadMedia(String path, OperationListener<Void> listener) {
        apiClient.loadStreamMedia(channelId, path, stateReply(listener));
    }

    /** Asks for the bot's state. */
    public void refresh(OperationListener<Void> listener) {
        apiClient.loadStream(channelId, stateReply(listener));
    }

    /** PAUSE, RESUME or STOP for the recording (the same bot). */
    public void sendRecordAction(ConnectionAction action, OperationListener<Void> listener) {
        sendAction(action, listener);
    }

    /** Ends the recording; the listener gets the recorded file's URL (none when discarded). */
    public void stopRecording(boolean discard, final OperationListener<String> listener) {
        apiClient.stopRecording(channelId, discard, new Reply(listener) {
            @Override
            void onBody(Object body) {
                state = RecordingState.CLS_STATE_BOT_STOPPED;
                JSONObject object = (JSONObject) body;
                listener.onSuccess(object.isNull("url") ? null : object.optString("url"));
            }
        });
    }

    /** Keeps the recording in the user's media library (as a saved recording). */
    public void saveRecording(String url, String title, long duration, OperationListener<Void> listener) {
        apiClient.saveRecording(url, title, duration, done(listener));
    }

    /** A reply {"body": {"state"}}: the bot's state is taken from it. */
    private Reply stateReply(final OperationListener<Void> listener) {
        return new Reply(listener) {
            @Override
            void onBody(Object body) {
                state = parseState(((JSONObject) body).optString("state"));
                path = ((JSONObject) body).isNull("path") ? null : ((JSONObject) body).optString("path");
                listener.onSuccess(null);
            }
        };
    }

    /** The bot's state as the server names it. */
    static RecordingState parseState(String name) {
        if (name.equals("playing")) {
            return RecordingState.CLS_STATE_BOT_PLAYING;
        } else if (name.equals("paused")) {
            return RecordingState.CLS_STATE_BOT_PLAYING_PAUSED;
        } else if (name.equals("recording")) {
            return RecordingState.CLS_STATE_BOT_RECORDING;
        } else if (name.equals("recording_paused")) {
            return RecordingState.CLS_STATE_BOT_RECORDING_PAUSED;
        }
        return RecordingState.CLS_STATE_BOT_STOPPED;
    }

    private static MediaPlaylist parsePlaylist(JSONObject object) throws JSONException {
        MediaPlaylist playlist = new MediaPlaylist();
        playlist.id = object.getString("id");
        playlist.name = object.getString("name");
        playlist.setMediaList(parseItems(object.getJSONArray("items"), null));
        return playlist;
    }

    /** Media as the server lists them: {id, name, path, saved}; saved ones are CLS_SAVED. */
    private static List<PlaylistItem> parseItems(JSONArray array, PlaylistItem.PlaylistPlayerType type) throws JSONException {
        List<PlaylistItem> list = new ArrayList<PlaylistItem>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            PlaylistItem item = new PlaylistItem();
            item.id = object.getString("id");
            item.name = object.getString("name");
            item.path = object.getString("path");
            item.thumbnail = object.isNull("thumbnail") ? null : object.getString("thumbnail");
            item.playerType = object.optBoolean("saved") ? PlaylistItem.PlaylistPlayerType.CLS_SAVED : type;
            list.add(item);
        }
        return list;
    }

    private static Reply done(final OperationListener<Void> listener) {
        return new Reply(listener) {
            @Override
            void onBody(Object body) {
                listener.onSuccess(null);
            }
        };
    }

    /** A server reply {"body": ...} for an OperationListener; a failure becomes an ApiError. */
    private abstract static class Reply extends ApiCallback {

        final OperationListener<?> target;

        Reply(OperationListener<?> target) {
            this.target = target;
        }

        abstract void onBody(Object body) throws JSONException;

        @Override
        public void onSuccess(Object result, NotificationType type) throws JSONException {
            if (!(result instanceof JSONObject)) {
                throw new JSONException("no body");
            }
            onBody(((JSONObject) result).get("body"));
        }

        @Override
        public void onFailure(ApiRequest request, Object result, NotificationType type) {
            JSONObject first = result instanceof JSONArray ? ((JSONArray) result).optJSONObject(0) : null;
            if (first != null) {
                String cause = first.optString("field") + " " + first.optString("cause");
                target.onError(new ApiError(cause, cause));
            } else {
                target.onError(new ApiError("request error",
                        request.errorMessage != null ? request.errorMessage : "HTTP " + request.statusCode));
            }
        }
    }
}
