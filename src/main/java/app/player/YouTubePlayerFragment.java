/*
 * Hosts an embedded YouTube player inside a WebView. loadVideo fills a bundled HTML template with
 * player settings built from the VideoPlayer's current item. playVideo and pauseVideo drive the
 * page by posting evaluateJavascript calls to the main thread. The page reports back through
 * JsBridge, registered as WebAppPlayerInterface, whose callbacks update the fragment's cached
 * player fields and forward them to AppController's media player. onCreateView must run before
 * onResume, which configures the WebView once and runs any load that loadVideo deferred through
 * loadPending.
 */
package app.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.chat.room.ChatPlayerFragment;
import app.controller.AppController;
import app.player.VideoPlayer.PlayerState;
import app.util.ActivityEvent;
import app.util.Logger;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Objects;

import tv.ip.aulaam.R;
import tv.ip.my.activities.MyMainActivity;
import tv.ip.my.activities.MyVideoActivity;

/**
 * Implements two listener interfaces, but most of their callbacks are empty here. The real work is
 * in the WebView setup, loadVideo, the play and pause calls, and the three nested WebView helper
 * classes.
 */
public class YouTubePlayerFragment extends Fragment implements MyMainActivity.ListFragmentCallbacks, MyVideoActivity.VideoActivityListener {

    public static final String LOG_NAME = "WEBVIEWLOG";
    /**
     * Read by loadVideo and by the SSL error dialog, so it must hold a live context before either
     * runs. loadVideo defers when it is empty; the SSL handler throws instead.
     */
    public WeakReference<Context> contextRef;
    /**
     * Receives onItemSelected(-2L, null) on a long press of the WebView, so it must be set before
     * the user can long-press.
     */
    public ChatPlayerFragment videoListener;

    public ViewGroup root;
    /**
     * Null until onCreateView, and read by onResume, onDestroy and isSearchActive without a check.
     * The play, pause, mute and stop paths test it for null.
     */
    public WebView webView;
    public WebSettings wvcSettings;
    public ChromeClient chromeClient;
    public View customView;
    /**
     * Taken from AppController.instance.mediaPlayer when the fragment is constructed.
     * JsBridge.onPlayerStateChange reports to that field directly rather than to this copy.
     */
    public VideoPlayer videoHolder = AppController.instance.mediaPlayer;

    /**
     * Makes the WebView configuration in onResume happen only once per fragment instance, even
     * though onResume repeats.
     */
    public boolean initiated = false;
    /**
     * Set true by ChromeClient.onProgressChanged and cleared by onPageFinished. A true value at
     * refreshList time means a load started but has not finished, so the page is reloaded.
     */
    public boolean pageProgressed = false;
    /**
     * Set by markPageError after a failed load and cleared by loadVideo. refreshList reloads the
     * page while it is true.
     */
    public boolean needsReload = false;
    /**
     * Time of the last primary ACTION_DOWN on the WebView. onPlayerStateChange uses it to tell a
     * user's pause from one the page made alone.
     */
    public long lastTouchMillis = 0;


    //region [YOUTUBE PLAYER STATE]
    public VideoPlayer.PlayerState playerState = VideoPlayer.PlayerState.UNSTARTED;
    /**
     * What the app wants the player to be doing. playVideo and PLAYING reports set it to PLAYING,
     * and pauseVideo sets it to PAUSED. A pause reported while it is PLAYING gets auto-resumed.
     */
    public VideoPlayer.PlayerState lastPlayingState = VideoPlayer.PlayerState.UNSTARTED;
    /**
     * Empty until loadVideo sets it. State reports carrying a different id are ignored unless the
     * current item is a playlist.
     */
    public String videoId = "";
    /**
     * Copied from the last accepted state report; MuteVideoTask re-sends them with muted set to
     * true.
     */
    public int duration, currentTime, volume;
    public boolean flagLast;
    //endregion

    @Override
    public void onUserRelationsReceived(ActivityEvent event) {
    }

    @Override
    public void onChatNotification(ActivityEvent event) {
    }

    @Override
    public void onFragmentShown() {


    }

    public void onHidden() {


    }

    public void onPageLoaded() {
    }

    /**
     * The next refreshList reloads the page because of this flag.
     */
    public void markPageError() {
        needsReload = true;
    }

    @Override
    public void applySearchFilter(CharSequence text, boolean heavyMatch) {

    }

    /**
     * Its value is returned from shouldOverrideUrlLoading. true there tells the WebView not to
     * load the URL itself, so link navigations inside the page are not followed by the WebView.
     */
    public boolean allowUrlNavigation() {
        return true;
    }

    @Override
    public void onConnectionStateChanged(boolean connected, boolean connecting, boolean authorized) {
    }

    /**
     * Used as a back-press hook: it steps the WebView back through its history when possible and
     * returns true to consume the press. It returns false once there is no history left.
     */
    @Override
    public boolean isSearchActive() {

        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return false;
    }

    public void setViewVisibility(int visibility) {
        if (root != null) {
            root.setVisibility(visibility);
        }
    }

    public void scrollToTop() {

    }

    @Override
    public void onVisibilityChanged(boolean forward) {


    }


    /**
     * Methods the page script calls through the name WebAppPlayerInterface. WebView runs such
     * calls on its own background thread, so playVideo posts its script call back to the main
     * thread. The constructor ignores its context.
     */
    public class JsBridge {

        public JsBridge(Context context) {
        }

        @JavascriptInterface
        public void onPlayerReady() {
            if (AppController.debugLogging)
                Log.d(LOG_NAME, "onPlayerReady()");
            // Resets the state first, so that playVideo does not see PLAYING and toggle into a
            // pause. It autoplays under the same hasPrevious() condition that sets 'autoplay' in
            // loadVideo.
            playerState = VideoPlayer.PlayerState.UNSTARTED;
            if (videoHolder.hasPrevious())
                playVideo();

        }

        @JavascriptInterface
        public void onPlayerStateChange(int code, String videoId, String videoType, int duration, int current, boolean muted, int volume, boolean last) {
            // Milliseconds since the user last touched the WebView; a large gap means the state
            // change did not come from a tap.
            long tsDiffFromLastTouchView = System.currentTimeMillis() - lastTouchMillis;
            if (AppController.debugLogging) {
                Log.d("WYTPLAYERLOG", "onPlayerStateChange: " + PlayerState.fromCode(code).name()
                        + ", ID: " + videoId
                        + ", " + current + "/" + duration + " s, volume: " + volume
                        + ", muted: " + muted
                        + " - tsDiffFromLastTouchView: " + tsDiffFromLastTouchView
                        + " - last: " + last
                );
            }

            // Reports from a different video, such as one still arriving from the page that was
            // replaced, are dropped unless the current item is a playlist. Playlist items change
            // ids as playback moves through the list.
            if ((videoHolder.getCurrentItem() != null && videoHolder.getCurrentItem().isPlaylist) || YouTubePlayerFragment.this.videoId.equalsIgnoreCase(videoId)) {
                playerState = PlayerState.fromCode(code);
                YouTubePlayerFragment.this.duration = duration;
                YouTubePlayerFragment.this.currentTime = current;
                YouTubePlayerFragment.this.volume = volume;
                YouTubePlayerFragment.this.flagLast = last;

                // Only PLAYING is recorded here; pauses lower lastPlayingState only through
                // pauseVideo.
                if (playerState.equals(PlayerState.PLAYING))
                    lastPlayingState = PlayerState.PLAYING;

                // Resumes pauses the user did not make. For example, a touch at 0 ms followed by a
                // PAUSED report at 400 ms stays paused. A PAUSED report at 5000 ms with
                // lastPlayingState PLAYING calls playVideo, which sees PAUSED and posts
                // playVideo().
                if (tsDiffFromLastTouchView > 1000 && lastPlayingState.equals(PlayerState.PLAYING) && playerState.equals(PlayerState.PAUSED))
                    playVideo();

                AppController.instance.mediaPlayer.onStateUpdate(playerState, duration, current, muted, volume, last);
            }


        }

        @JavascriptInterface
        public void onPlayerError(int error) {
            if (AppController.debugLogging)
                Log.d(LOG_NAME, "onPlayerError() - " + error);
        }

        @JavascriptInterface
        public void onPlayerPlaybackQualityChange(String quality) {
            if (AppController.debugLogging)
                Log.d(LOG_NAME, "onPlayerPlaybackQualityChange() - " + quality);
        }

        /**
         * Forwards the playback position without the video id check used for state changes.
         */
        @JavascriptInterface
        public void onPlayerTimeEvent(int sec) {
            videoHolder.setCurrentVideoTime(sec);
        }

        @JavascriptInterface
        public void onResize() {
            if (AppController.debugLogging)
                Log.d(LOG_NAME, "onResize()");
        }

        @JavascriptInterface
        public void log(String msg) {
            if (AppController.debugLogging)
                Logger.d(LOG_NAME, "log: " + msg);
        }
    }


    public class ViewClient extends WebViewClient {
        public ViewClient() {
            super();
        }

        /**
         * Logs the error, then asks the user whether to continue. OK calls handler.proceed() and
         * Cancel calls handler.cancel(). It throws if contextRef holds no context.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

            try {

                if (AppController.debugLogging)
                    Log.e(LOG_NAME, "onReceivedSslError: " + error.toString());

            } catch (Exception e) {
                e.printStackTrace();
            }


            Context context = contextRef.get();
            Objects.requireNonNull(context);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            String message = "Certificate error.";
            int errorCode = error.getPrimaryError();

            // Primary error codes without a case keep the generic text. For example, SSL_EXPIRED
            // produces "Certificate has expired. Do you want to continue anyway?"
            switch (errorCode) {
                case SslError.SSL_NOTYETVALID:
                    message = "Certificate is not yet valid.";
                    break;
                case SslError.SSL_EXPIRED:
                    message = "Certificate has expired.";
                    break;
                case SslError.SSL_IDMISMATCH:
                    message = "Certificate ID is mismatched.";
                    break;
                case SslError.SSL_UNTRUSTED:
                    message = "Certificate is untrusted.";
                    break;
            }

            message = message + " Do you want to continue anyway?";

            builder.setTitle("SSL Certificate Error");
            builder.setMessage(message);
            DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.proceed();
                }
            };
            builder.setPositiveButton("OK", positiveListener);
            DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            };
            builder.setNegativeButton("Cancel", negativeListener);
            builder.create().show();
        }

        @SuppressLint("AddJavascriptInterface")
        @Override
        public void onPageFinished(WebView view, String url) {

            if (AppController.debugLogging)
                Log.d(LOG_NAME, "onPageFinished: " + view.getTitle());
            {
                if (AppController.debugLogging)
                    Log.d(LOG_NAME, "onPageFinished: " + url);
                onPageLoaded();
                pageProgressed = false;
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (AppController.debugLogging)
                Log.e(LOG_NAME, "onReceivedError: " + failingUrl + " - errorCode: " + errorCode);
            markPageError();
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // The empty catch keeps a response without a readable body from breaking this
            // logging-only callback.
            super.onReceivedHttpError(view, request, errorResponse);
            try {
                if (AppController.debugLogging)
                    Log.e(LOG_NAME, "onReceivedHttpError: " + errorResponse.getData().toString());
            } catch (Exception e) {
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (AppController.debugLogging)
                Log.d(LOG_NAME, "shouldOverrideUrlLoading: " + url);

            boolean allow = allowUrlNavigation();

            if (AppController.debugLogging)
                Log.d(LOG_NAME, "shouldOverrideUrlLoading: " + allow + " - " + url);

            return allow;
        }
    }

    /**
     * Handles console logging, load progress, the default video poster and fullscreen video. In
     * fullscreen the page's custom view is placed over the whole activity.
     */
    public class ChromeClient extends WebChromeClient {

        /**
         * Orientation the activity requested before fullscreen, restored by onHideCustomView.
         */
        public int savedOrientation;
        public CustomViewCallback customViewCallback;

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

            String message = consoleMessage.message() + " -- From line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId();

            if (AppController.debugLogging)
                Log.d(LOG_NAME, message);
            // Returning true marks the console message as handled after it is logged.
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            pageProgressed = true;
        }


        @Override
        public Bitmap getDefaultVideoPoster() {

            // Returns no poster when getActivity() is null or finishing. Falls back to super if decoding
            // throws.
            if (getActivity() == null || getActivity().isFinishing()) {
                return null;
            }

            if (AppController.debugLogging)
                Log.d(LOG_NAME, "getDefaultVideoPoster()");
            try {
                return BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_foreground);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return super.getDefaultVideoPoster();
        }


        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {

            // A show request that arrives while a custom view is already up closes the current one
            // and does not show the new one.
            if (customView != null) {
                onHideCustomView();
                return;
            }

            customView = view;
            customViewCallback = callback;

            // Added full-size to the window's decor view so that it covers the whole activity,
            // including the fragment's own layout.
            ViewGroup decorView = (ViewGroup) getActivity().getWindow().getDecorView();
            decorView.addView(customView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            if (AppController.debugLogging)
                Log.d(LOG_NAME, "onShowCustomView()- orientation: " + savedOrientation);

            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );

            // Must be read before the landscape request below; reading it afterwards would store
            // landscape as the orientation to restore.
            savedOrientation = getActivity().getRequestedOrientation();
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);


        }

        /**
         * Expects a prior onShowCustomView: customViewCallback is dereferenced without a null
         * check, and the saved orientation comes from that call.
         */
        @Override
        public void onHideCustomView() {

            if (AppController.debugLogging)
                Log.d(LOG_NAME, "onHideCustomView()- orientation: " + savedOrientation);

            ViewGroup v = (ViewGroup) getActivity().getWindow().getDecorView();

            v.removeView(customView);
            customView = null;
            // Tells the WebView its fullscreen view is gone, so the page can leave its fullscreen
            // state.
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;

            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

            getActivity().setRequestedOrientation(savedOrientation);

        }
    }


    /**
     * Inflates the layout and installs the touch and long-press listeners. The WebView itself is
     * configured later in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (AppController.debugLogging)
            Log.d(LOG_NAME, "onCreateView()");

        // root and webView are looked up once here; every WebView use in the fragment depends on
        // this having run.
        View layoutView = inflater.inflate(R.layout.fragment_yt_view, container, false);
        root = layoutView.findViewById(R.id.root);
        webView = layoutView.findViewById(R.id.web_view);

        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Masking drops the pointer index bits, so only the first finger's ACTION_DOWN
                // updates lastTouchMillis.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        lastTouchMillis = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_UP:

                        break;
                }

                // Returning false leaves the event unconsumed so the WebView still gets taps for
                // its own controls.
                return false;
            }
        };

        webView.setOnTouchListener(touchListener);
        webView.setLongClickable(true);

        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                videoListener.onItemSelected(-2L, null);
                return true; // Return true to indicate that the callback handled the long click event
            }
        });

        return layoutView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (AppController.debugLogging)
            Log.d(LOG_NAME, "onResume()");

        if (AppController.debugLogging)
            Log.d(LOG_NAME, "init()");

        // Cookie, settings, client and bridge setup happens on the first onResume only; later
        // resumes go straight to the pending-load check.
        if (!initiated) {

            if (AppController.debugLogging)
                Log.d(LOG_NAME, "init - NOT initlized YET");

            CookieManager.getInstance().setAcceptCookie(true);
            // Third-party cookies are allowed per WebView instance, so this call needs the WebView
            // from onCreateView.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            initiated = true;
            wvcSettings = webView.getSettings();
            // Zoom controls options
            wvcSettings.setSupportZoom(false);    // This needs to be set to false to disable zooming
            wvcSettings.setBuiltInZoomControls(false);  // Default value is false
            wvcSettings.setDisplayZoomControls(false);
            // JavaScript carries both the player script and the bridge callbacks. Dropping the
            // gesture requirement lets the 'autoplay' player setting start playback.
            wvcSettings.setJavaScriptEnabled(true);
            wvcSettings.setMediaPlaybackRequiresUserGesture(false);

            if (AppController.debugLogging)
                WebView.setWebContentsDebuggingEnabled(
                        true);

            // Lets the page load content over plain HTTP as well as HTTPS.
            wvcSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

            ViewClient viewClient = new ViewClient();
            webView.setWebViewClient(viewClient);
            chromeClient = new ChromeClient();
            webView.setWebChromeClient(chromeClient);
            // The name here must match the object the page script calls.
            webView.addJavascriptInterface(new JsBridge(requireContext()), "WebAppPlayerInterface");
        }

        // Runs a load that loadVideo postponed because the context or the WebView was missing at
        // the time.
        if (loadPending) {
            loadPending = false;
            loadVideo();
        }
    }

    @Override
    public void onAttach(Context context) {
        if (AppController.debugLogging)
            Log.d(LOG_NAME, "onAttach()");
        super.onAttach(context);
    }

    /**
     * Reloads only while a load has not finished or after an error. Exceptions from reload are
     * swallowed, so a failed reload leaves both flags as they were.
     */
    @Override
    public void refreshList() {
        if (AppController.debugLogging)
            Log.d(LOG_NAME, "refreshView()");

        if (pageProgressed || needsReload) {
            try {
                if (AppController.debugLogging)
                    Log.e(LOG_NAME, "NEED RELOAD PAGE");

                webView.reload();
            } catch (Exception ex) {

            }
        }
    }


    /**
     * Set by loadVideo when it cannot load yet; onResume clears it and retries.
     */
    public boolean loadPending = false;


    /**
     * Builds the player page for the VideoPlayer's current item and loads it into the WebView.
     * With no current item it does nothing; with no context or WebView it defers through
     * loadPending. If reading the template fails it returns without loading, and needsReload stays
     * as it was.
     */
    public void loadVideo() {
        if (AppController.debugLogging)
            Log.d(LOG_NAME, "loadVideo()");

        if (videoHolder.getCurrentItem() == null) {
            return;
        }

        Context context = contextRef.get();
        if (context == null || webView == null) {
            loadPending = true;
            return;
        }

        // Stored before the page loads so that state reports from the new player pass the id check
        // in onPlayerStateChange.
        this.videoId = videoHolder.getCurrentItem().getVideoId();
        int startTime = videoHolder.getCurrentItem().startTime;
        boolean playlist = videoHolder.getCurrentItem().isPlaylist;

        String html = "";
        try {
            // The whole asset is read into one buffer sized by available() and decoded as UTF-8.
            InputStream is = context.getAssets().open("yt_player.html");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            html = new String(buffer, "UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

        String playlist1 = "";
        String video = "";

        // Escaping keeps the id from breaking out of the single-quoted JavaScript strings it is
        // placed in below.
        String quotedId = escapeJsString(videoId);

        // A playlist goes into playerVars as listType and list through the second %s. A single
        // video goes in as top-level videoId through the first %s, and the other string stays
        // empty.
        if (playlist) {
            playlist1 = String.format("'listType': 'playlist',"
                    + "'list': '%s',", quotedId);
        } else {
            video = String.format("videoId: '%s',", quotedId);
        }

        // %% yields a literal percent sign. With id abc, no playlist, a previous item and
        // startTime 30, the result begins {height: '100%',width: '100%',videoId: 'abc',playerVars:
        // {'autoplay': 1,'start': 30,'controls': 1,...
        String baseSettings = "{"
                + "height: '100%%',"
                + "width: '100%%',"
                + "%s"
                + "playerVars: {"
                + "%s'autoplay': %d,"
                + "'start': %d,"
                + "'controls': %d,"
                + "'color': 'white',"
                + "'fs': 0,"
                + "'rel': 0,"
                + "'showinfo': 0,"
                + "'modestbranding': 1},"
                + "events: {"
                + "'onReady': onPlayerReady,"
                + "'onStateChange': onPlayerStateChange,"
                + "'onPlaybackQualityChange': onPlayerPlaybackQualityChange,"
                + "'onError': onPlayerError}"
                + "}"
                + "";

        // Locale.ENGLISH keeps the %d numbers in ASCII digits whatever the device locale is.
        String settings = String.format(Locale.ENGLISH,
                baseSettings,
                video,
                playlist1,
                videoHolder.hasPrevious() ? 1 : 0,
                startTime,
                1);

        // The template is itself used as a format string, so it needs one %s where the settings go
        // and must write any literal percent sign as %%.
        String data = String.format(html, settings);

        if (AppController.debugLogging)
            Log.d(LOG_NAME, "loadPage");

        // Loaded with empty base and history URLs; the error flag is cleared just before the new
        // load starts.
        needsReload = false;
        webView.loadDataWithBaseURL("", data, "text/html", "UTF-8", "");
    }


    private static String escapeJsString(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c < 128 && Character.isLetterOrDigit(c)) || c == '-' || c == '_' || c == '.') {
                sb.append(c);
            } else {
                sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    public void pauseVideo() {

        // The intent is recorded before the null check, so a pause requested without a WebView
        // still stops the auto-resume in onPlayerStateChange.
        lastPlayingState = PlayerState.PAUSED;

        if (webView == null) {
            return;
        }

        // Posted to the main thread because callers include JsBridge on WebView's background
        // thread, and WebView calls belong on the main thread. The runnable reads webView again
        // because it may have changed before it runs.
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable privateHandler = new Runnable() {
            @Override
            public void run() {
                WebView webView = YouTubePlayerFragment.this.webView;
                if (webView == null) {
                    return;
                }
                webView.evaluateJavascript("pauseVideo();", null);
            }
        };

        handler.post(privateHandler);
    }

    /**
     * Acts as a toggle: while the last reported state is PLAYING it pauses instead of playing.
     * Otherwise it records PLAYING as the intent and posts playVideo() to the page on the main
     * thread.
     */
    public void playVideo() {

        if (playerState == PlayerState.PLAYING) {
            pauseVideo();
            return;
        }

        lastPlayingState = PlayerState.PLAYING;

        if (webView == null) {
            return;
        }

        Handler handler = new Handler(Looper.getMainLooper());
        Runnable privateHandler = new Runnable() {
            @Override
            public void run() {
                WebView webView = YouTubePlayerFragment.this.webView;
                if (webView == null) {
                    return;
                }
                webView.evaluateJavascript("playVideo();", null);
            }
        };

        handler.post(privateHandler);

    }

    @Override
    public void onMessageStatusChanged(long targetId, int newStatus, boolean typing) {

    }

    @Override
    public void onChatCleared() {

    }

    @Override
    public void onCtcpAck(ActivityEvent event) {

    }

    @Override
    public void onTypingStarted() {

    }

    @Override
    public void onDestroy() {
        if (AppController.debugLogging)
            Log.d(LOG_NAME, "onDestroy()");

        // Destroys the WebView from onCreateView before the fragment itself is destroyed; this
        // requires that onCreateView ran.
        webView.destroy();
        super.onDestroy();

    }

    @Override
    public void onPause() {
        super.onPause();

        if (AppController.debugLogging)
            Log.d(LOG_NAME, "onPause()");
    }

    @Override
    public void onStart() {
        if (AppController.debugLogging)
            Log.d(LOG_NAME, "onStart()");
        super.onStart();

    }

    @Override
    public void onStop() {
        if (AppController.debugLogging)
            Log.d(LOG_NAME, "onStop()");
        super.onStop();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }
}
