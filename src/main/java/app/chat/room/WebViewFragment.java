/*
 * Hosts a WebView inside a swipe-to-refresh layout. It loads a starting URL taken from saved state
 * or from the fragment arguments, and checks each navigation against a host whitelist. onCreate
 * reads the URL and the whitelist, and onCreateView finds the views and wires refresh and download
 * handling. onResume then calls initWebView, which configures the settings, attaches the two inner
 * client classes and a thin progress bar, and loads the page. In shared mode the WebView instance
 * is parked on the app controller in onPause and reattached in onResume, so its loaded page
 * outlives the fragment's own view. The inner clients write the fragment's fields (currentUrl,
 * pageLoading, reloadNeeded, filePathCallback, customView), and refreshList, onSaveInstanceState
 * and onActivityResult read them back.
 */
package app.chat.room;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.controller.AppController;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import app.util.ActivityEvent;
import app.util.Logger;

import tv.ip.aulaam.R;
import tv.ip.my.activities.MyMainActivity;
import tv.ip.my.activities.MyVideoActivity;
import tv.ip.my.activities.MyWebViewActivity;

/**
 * Implements the two activity listener interfaces, but most of their callbacks are left empty.
 * isSearchActive serves as the back-navigation hook and refreshList as the reload hook.
 */
public class WebViewFragment extends Fragment implements MyMainActivity.ListFragmentCallbacks, MyVideoActivity.VideoActivityListener {

    /**
     * Tag for every log line from this class; most of those lines are written only when
     * AppController.debugLogging is set.
     */
    private static final String LOG_WEBVIEW = "WEBVIEWLOG";

    /**
     * Starting URL. The first initWebView loads it, and clearHistoryIfMainUrl compares each
     * finished page against it, ignoring case.
     */
    public String mainUrl = "";
    /**
     * Last URL loaded by loadPage or allowed through shouldOverrideUrlLoading. onSaveInstanceState
     * stores it under "url", so a recreated fragment restarts at this page rather than at the
     * original mainUrl.
     */
    public String currentUrl = "";
    public WebView webView;

    public WebSettings webSettings;
    /**
     * Kept on the fragment because its fullscreen-video state must outlive each single callback.
     */
    public CustomChromeClient chromeClient;
    public ViewGroup webParent;
    /**
     * Fullscreen view handed over by the chrome client while video is shown; non-null means that
     * view is currently attached to the activity's decor view.
     */
    public View customView;

    /**
     * Points to the context from the latest onAttach; dialogs and external launches check it is
     * still set before they use it.
     */
    public WeakReference<Context> contextRef;
    public ProgressBar progressBar;

    /**
     * When true, onPause hands the WebView to AppController.instance.webView and onResume
     * reattaches that instance instead of using the one inflated here.
     */
    public boolean sharedUrl = false;
    /**
     * Gates the host loop in isUrlAllowed; onCreate sets it together with whitelistHosts.
     */
    public boolean whitelistReady = false;
    /**
     * Makes initWebView do its work only once per fragment instance, whichever WebView is current
     * at that moment.
     */
    public boolean webViewInitialized = false;
    /**
     * True while progress is below 100, and reset by onPageFinished; refreshList reloads while it
     * is true.
     */
    public boolean pageLoading = false;
    public SwipeRefreshLayout swipeRefreshLayout;
    public ViewTreeObserver.OnScrollChangedListener scrollListener;
    public Set<String> whitelistHosts;
    /**
     * Pending callback from a page file input. It is answered once, either in onActivityResult or
     * with null when a newer chooser replaces it.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * "file:" URI of the file the camera was told to write; it is used when the chooser returns
     * with no data.
     */
    public String cameraPhotoPath;
    /**
     * Set by onReceivedError, and cleared by loadPage and by each navigation check that runs with
     * a context; refreshList reloads while it is set.
     */
    public boolean reloadNeeded = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppController.debugLogging) Log.d(LOG_WEBVIEW, "onCreate");
        // Saved state wins over the arguments. It only holds "url" when currentUrl was non-empty
        // at save time, so a fragment that never loaded anything falls back to the newInstance
        // arguments.
        if (savedInstanceState != null && savedInstanceState.containsKey("url")) {
            mainUrl = savedInstanceState.getString("url", "");
            sharedUrl = savedInstanceState.getBoolean("shared", false);
            if (AppController.debugLogging) Log.d(LOG_WEBVIEW, "onCreate - savedInstanceState: mainUrl: " + mainUrl);
        } else {
            if (getArguments() != null) {
                mainUrl = getArguments().getString("url", "");
                sharedUrl = getArguments().getBoolean("shared", false);
                if (AppController.debugLogging)
                    Log.d(LOG_WEBVIEW, "onCreate - getArguments: mainUrl: " + mainUrl);
            }
        }


        whitelistReady = true;
        // Entries come from a string-array resource, and duplicates collapse in the set. An entry
        // is either an exact host or starts with "*" for suffix matching.
        whitelistHosts = new HashSet<>(Arrays.asList(getResources().getStringArray(R.array.webview_whitelist_hosts)));
    }

    /**
     * The fragment parameter is unused. The name is "img_" plus a timestamp to the second, and
     * createTempFile adds a unique part and the .jpg suffix. The file goes in the shared Pictures
     * folder, and IOException is thrown if it cannot be created there.
     */
    public static File createImageFile(WebViewFragment webViewFragment) throws IOException {
        String imageFileName = "img_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName /* prefix */, ".jpg" /* suffix */, storageDir /* directory */);
    }

    public boolean isUrlAllowed(String href) {
        if (!AppController.instance.config.isInKnownRooms()) return true;
        if (whitelistReady) {
            try {
                String domainAtual = Uri.parse(href).getHost();
                for (String domain : whitelistHosts) {
                    if (domainAtual != null && domainAtual.equalsIgnoreCase(domain)) {
                        return true;
                    } else if (domain.startsWith("*") && domainAtual != null && domainAtual.endsWith(domain.replace("*", ""))) {
                        return true;
                    }
                }
            } catch (Exception ignored) {

            }
        }
        return false;
    }


    public final void initWebView(boolean loadPage) {
        if (AppController.debugLogging) Log.d(LOG_WEBVIEW, "init()");

        // Later calls return at once, so settings, clients and the progress bar are applied a
        // single time, and the loadPage argument of any later call is ignored.
        if (webViewInitialized) return;
        if (AppController.debugLogging) Log.d(LOG_WEBVIEW, "init - NOT initlized YET");
        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies are enabled on this particular WebView, so webView must already be
        // set by onCreateView or by onResume.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        webViewInitialized = true;
        webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true);

        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);

        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);

        webView.setInitialScale(1);
        // The template's placeholders are filled with this device's Android release, model and
        // build ID; the rest of the user agent string stays fixed.
        final String USER_AGENT = "Mozilla/5.0 (Linux; Android {{VERSION.RELEASE}}; {{MODEL}} Build/{{ID}}) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3071.125 Mobile Safari/537.36"
                .replace("{{VERSION.RELEASE}}", Build.VERSION.RELEASE)
                .replace("{{MODEL}}", Build.MODEL)
                .replace("{{ID}}", Build.ID);
        Logger.info(LOG_WEBVIEW, "NEW UA: " + USER_AGENT);
        webSettings.setUserAgentString(USER_AGENT);
        // Lets pages start media without a user tap.
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        if (AppController.debugLogging) {
            // This is a static, process-wide switch, turned on only when debug logging is enabled.
            WebView.setWebContentsDebuggingEnabled(true);
        }
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // CustomWebViewClient decides which navigations load here and tracks errors, while
        // chromeClient handles progress, file inputs and fullscreen video.
        webView.setWebViewClient(new CustomWebViewClient());
        chromeClient = new CustomChromeClient();
        webView.setWebChromeClient(chromeClient);


        // The bar is 2 dp tall: at density 3.0 that is (int)(2.0 * 3.0) = 6 px. It is added to
        // webParent at y 0, and onProgressChanged and onPageFinished show and hide it.
        final float density = getResources().getDisplayMetrics().density;
        progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (2.0f * density)));
        progressBar.setProgress(0);
        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar_webview, getContext().getTheme()));
        webParent.addView(progressBar);
        progressBar.setY(0);
        // onResume passes false when it reattaches a shared WebView that already holds a page.
        if (loadPage) {
            loadPage(mainUrl);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (AppController.debugLogging) Log.d(LOG_WEBVIEW, "onDetach()");
    }

    public final void showOpenExternalDialog(String url) {
        // Nothing is shown once the context has gone or the activity is finishing, and the URL is
        // then dropped. "Yes" passes the URL to openDownloadExternally with no MIME type, which
        // opens an app chooser.
        if (contextRef != null && contextRef.get() != null && getActivity() != null && !getActivity().isFinishing()) {
            new AlertDialog.Builder(contextRef.get()).setTitle(
                    getResources().getString(R.string.open_page_outside_appname, getString(R.string.app_name))).setMessage(
                            getResources().getString(R.string.open_page_outside_appname_message, getString(R.string.app_name), url)
                    )
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            openDownloadExternally(url, null);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A view can have only one parent, so the WebView is first removed from this layout and
        // then parked on the controller for a later fragment to reattach.
        if (sharedUrl) {
            webParent.removeView(webView);
            AppController.instance.webView = webView;
        }
        if (AppController.debugLogging && AppController.debugLogging)
            Log.d(LOG_WEBVIEW, "onPause()");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (AppController.debugLogging) Log.d(LOG_WEBVIEW, "onResume()");
        if (getActivity() != null) if (AppController.debugLogging)
            Log.d(LOG_WEBVIEW, "onResume()" + getActivity().getClass().getCanonicalName());
        if (sharedUrl) {
            // For the first shared fragment, this builds and loads its own WebView and then
            // publishes it.
            if (AppController.instance.webView == null) {
                initWebView(true);
                AppController.instance.webView = webView;
                return;
            } else {
                if (AppController.debugLogging)
                    Log.d(LOG_WEBVIEW, "onResume - webView from controller");
                if (AppController.debugLogging) {
                    Log.d(LOG_WEBVIEW, "onResume - webView isAttachedToWindow: " + AppController.instance.webView.isAttachedToWindow());
                }
                try {
                    // addView throws if the parked WebView still has a parent. The field is
                    // assigned only after a successful add, so on failure the catch falls through
                    // to initWebView(true) on this fragment's own WebView.
                    webParent.addView(AppController.instance.webView);
                    webView = AppController.instance.webView;
                    // Passes false so the parked page is not reloaded; settings are applied only
                    // if this instance has not initialized yet.
                    initWebView(false);
                    return;
                } catch (Exception e) {
                    if (AppController.debugLogging) Log.e(LOG_WEBVIEW, "onResume()", e);
                }
            }
        }
        // The non-shared path calls init on every resume, but after the first call the flag makes
        // it a no-op.
        initWebView(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pull-to-refresh is enabled only while the WebView is scrolled to the top, so a downward
        // swipe inside a scrolled page scrolls it instead of reloading. The listener is stored so
        // onStop can remove this exact instance.
        swipeRefreshLayout.getViewTreeObserver().addOnScrollChangedListener(scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (webView.getScrollY() == 0)
                    swipeRefreshLayout.setEnabled(true);
                else
                    swipeRefreshLayout.setEnabled(false);
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removing it here pairs each onStart with one listener, so listeners do not pile up
        // across start/stop cycles.
        swipeRefreshLayout.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (AppController.debugLogging) Log.d(LOG_WEBVIEW, "onAttach()");
        if (contextRef != null && contextRef.get() != null) {
            contextRef.clear();
        }
        contextRef = null;
        // Any older reference is cleared and replaced, so contextRef always tracks the latest
        // attach.
        contextRef = new WeakReference<>(context);
        // The fragment registers itself on whichever of the two host activity types it is attached
        // to. The cast to the other type throws ClassCastException, which is printed and ignored.
        try {
            ((MyMainActivity) context).extraTabFragment = this;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        try {
            ((MyVideoActivity) context).webFragment = this;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Nullable
    public static WebViewFragment newInstance(String value, boolean shared) {
        if (AppController.debugLogging)
            Log.d(LOG_WEBVIEW, "createInstance: url: " + value);
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString("url", value);
        args.putBoolean("shared", shared);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onMessageStatusChanged(long messageId, int newStatus, boolean direct) {

    }

    @Override
    public void onUserRelationsReceived(ActivityEvent event) {

    }

    @Override
    public void onConnectionStateChanged(boolean showWarning, boolean connecting, boolean found) {

    }

    @Override
    public void onCtcpAck(ActivityEvent event) {

    }

    @Override
    public void onChatNotification(ActivityEvent event) {

    }

    @Override
    public void onSearchClosed() {

    }

    @Override
    public void applySearchFilter(CharSequence newText, boolean forceReload) {

    }

    @Override
    public void onChatCleared() {

    }

    /**
     * Clears reloadNeeded and records currentUrl before loading, so both saved state and
     * refreshList reflect the requested page. webParent is left disabled after each call.
     */
    public void loadPage(String href) {
        if (AppController.debugLogging)
            Log.d(LOG_WEBVIEW, "loadPage - url: " + href);
        reloadNeeded = false;
        currentUrl = href;
        webView.loadUrl(href);
        webParent.setEnabled(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (AppController.debugLogging) Log.d(LOG_WEBVIEW, "onCreateView()");
        // The views must exist before onResume calls initWebView, which uses webView, webParent
        // and the resources.
        View view = inflater.inflate(R.layout.fragment_web_view, container, false);
        webParent = view.findViewById(R.id.webview_parent);
        webView = view.findViewById(R.id.web_view);
        swipeRefreshLayout = view.findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // The reload starts and the swipe spinner is hidden straight away, so the thin
                // progress bar is the only loading indicator.
                webView.reload();
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // Downloads are not fetched inside the WebView. Each one goes to an external app
                // chooser with its MIME type, and only while the activity is alive.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    if (AppController.debugLogging)
                        Log.d(LOG_WEBVIEW, "onDownloadStart: " + mimetype + ", " + contentDisposition + ", " + userAgent + ", " + url);
                    openDownloadExternally(url, mimetype);
                }
            }
        });
        return view;
    }

    /**
     * Clearing history when the start page finishes means back navigation cannot go past it, so
     * isSearchActive returns false there.
     */
    public void clearHistoryIfMainUrl(String href) {
        if (href.equalsIgnoreCase(mainUrl)) webView.clearHistory();
    }

    public void markReloadNeeded() {
        reloadNeeded = true;
    }

    /**
     * Sends each navigation through onMyshouldOverrideUrlLoading and keeps the fragment's loading
     * flags in step with page events.
     */
    public class CustomWebViewClient extends WebViewClient {


        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            try {
                if (AppController.debugLogging)
                    Log.e(LOG_WEBVIEW, "onReceivedSslError: " + error.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            Context context = getContext();
            // Without a context it returns before showing a dialog or answering the handler.
            if (context == null) return;
            String message = "Certificate error.";
            // The primary error picks one message, and any other code keeps the generic text. Both
            // buttons call cancel, so the page is not loaded over a certificate error whichever
            // one the user picks.
            switch (error.getPrimaryError()) {
                case SslError.SSL_UNTRUSTED:
                    message = "Certificate is untrusted.";
                    break;
                case SslError.SSL_EXPIRED:
                    message = "Certificate has expired.";
                    break;
                case SslError.SSL_IDMISMATCH:
                    message = "Certificate ID is mismatched.";
                    break;
                case SslError.SSL_NOTYETVALID:
                    message = "Certificate is not yet valid.";
                    break;
            }
            message += " The page will not be opened.";

            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
            builder.setTitle("SSL Certificate Error");
            builder.setMessage(message);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
            final androidx.appcompat.app.AlertDialog dialog = builder.create();
            dialog.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView webView, String href) {
            if (AppController.debugLogging)
                Log.d(LOG_WEBVIEW, "shouldOverrideUrlLoading: " + href);
            // True means the WebView skips this URL. False lets it load, and currentUrl is updated
            // so saved state points at the new page.
            boolean result = onMyshouldOverrideUrlLoading(webView, href);
            if (AppController.debugLogging)
                Log.d(LOG_WEBVIEW, "shouldOverrideUrlLoading: " + result + " - " + href);
            if (!result) currentUrl = href;
            return result;
        }

        @Override
        @SuppressLint("AddJavascriptInterface")
        public void onPageFinished(WebView webview, String url) {
            if (AppController.debugLogging)
                Log.d(LOG_WEBVIEW, "onPageFinished: " + webview.getTitle());
            if (AppController.debugLogging)
                Log.d(LOG_WEBVIEW, "onPageFinished: " + url);
            progressBar.setVisibility(View.GONE);
            // History is checked on each finish, so returning to mainUrl again drops the back
            // stack again.
            clearHistoryIfMainUrl(url);
            pageLoading = false;
        }


        @Override
        public void onReceivedError(WebView webview, int errorCode, String description, String failingUrl) {
            if (AppController.debugLogging)
                Log.e(LOG_WEBVIEW, "onReceivedError: " + failingUrl + " - errorCode: " + errorCode);
            // Only marks the page; the actual reload happens the next time refreshList is called.
            markReloadNeeded();
        }

        /**
         * Returns true when the WebView must not load the URL itself: intent links, links outside
         * the whitelist, rewritten accounts links and meet links. Other whitelisted URLs return
         * false. With no context it returns true and takes no action.
         */
        protected boolean onMyshouldOverrideUrlLoading(final WebView webView, String href) {
            if (AppController.debugLogging) Log.d(LOG_WEBVIEW, href);
            boolean needOpenExternal = true;
            Context context = getContext();

            if (context != null) {
                reloadNeeded = false;
                if (href.startsWith("intent://")) {
                    try {
                        Intent intent = Intent.parseUri(href, Intent.URI_INTENT_SCHEME);
                        if (intent != null) {
                            // Only let web content start activities that may be opened from a browser
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            // Clearing component and selector means the link can reach activities
                            // only through action, data and category, never by naming a class.
                            intent.setComponent(null);
                            intent.setSelector(null);
                            // The current load is stopped before any app is launched or a fallback
                            // is chosen.
                            webView.stopLoading();
                            PackageManager packageManager = context.getPackageManager();
                            // If no activity resolves, the browser_fallback_url extra is tried. A
                            // whitelisted fallback loads in this WebView, and any other fallback
                            // goes through the ask-first dialog.
                            if (packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                                context.startActivity(intent);
                            } else {
                                String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                                if (fallbackUrl == null) {
                                    // no app takes the link and it names no page to fall back to
                                } else if (!isUrlAllowed(fallbackUrl)) {
                                    showOpenExternalDialog(fallbackUrl);
                                } else {
                                    // Loads through the fragment's field rather than loadPage, so
                                    // currentUrl and reloadNeeded are not touched here.
                                    WebViewFragment.this.webView.loadUrl(fallbackUrl);
                                }
                            }
                        }
                    } catch (URISyntaxException e) {
                        Logger.error(LOG_WEBVIEW, "Can't resolve intent://", e);
                    }
                } else if (!isUrlAllowed(href)) {
                    if (AppController.debugLogging)
                        Log.e(LOG_WEBVIEW, "onMyshouldOverrideUrlLoading: NOT canOpen: " + href);
                    needOpenExternal = true;
                    showOpenExternalDialog(href);
                } else {
                    needOpenExternal = false;
                    if (AppController.debugLogging)
                        Log.d(LOG_WEBVIEW, "needChangeUrl: " + href);
                    boolean needChangeUrl = false;
                    String host = Uri.parse(href).getHost();
                    // For the accounts host, when the link contains the classroom address, the API
                    // client's email is appended as "&Email=" plus the address. The contains check
                    // stops a second append when the rewritten URL comes back through this method.
                    // The rewrite loads via loadPage, and true is returned so the original URL is
                    // dropped.
                    if (host != null && host.equalsIgnoreCase("accounts.google.com") && href.contains("https://classroom.google.com")) {
                        String email = AppController.instance.config.getApiClient().getEmail();
                        if (email != null && !email.isEmpty() && !href.contains("&Email=" + email)) {
                            if (AppController.debugLogging)
                                Log.e(LOG_WEBVIEW, "needChangeUrl URL CHANGED");
                            loadPage(href + "&Email=" + email);
                            needChangeUrl = true;
                        }
                    }
                    if (!needChangeUrl) {
                        host = Uri.parse(href).getHost();
                        // A meet-host link opens in a separate MyWebViewActivity with chat and
                        // invite turned off, while this WebView stays on its current page.
                        boolean needOpenNewTab = host != null && host.equalsIgnoreCase("meet.google.com");
                        if (needOpenNewTab) {
                            Intent intent = new Intent(context, MyWebViewActivity.class);
                            intent.putExtra("HREF", href);
                            intent.putExtra("ENABLE_CHAT", false);
                            intent.putExtra("ENABLE_INVITE", false);
                            intent.putExtra("FORCE_OPEN_IN_WEBVIEW_IF_WHITELISTED", true);
                            startActivity(intent);
                            needOpenExternal = true;
                        }
                    } else {
                        needOpenExternal = true;
                    }
                }
            }
            return needOpenExternal;
        }



        @Override
        @TargetApi(android.os.Build.VERSION_CODES.M)
        public void onReceivedHttpError (WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // Only logs. The response body's toString is used, and any exception from it is
            // swallowed.
            super.onReceivedHttpError(view, request, errorResponse);
            try {
                if (AppController.debugLogging)
                    Log.e(LOG_WEBVIEW, "onReceivedHttpError: " + errorResponse.getData().toString());
            } catch (Exception e) {

            }
        }


    }

    /**
     * Handles fullscreen video, page file inputs, load progress, the video poster and console
     * output.
     */
    public class CustomChromeClient extends WebChromeClient {
        public CustomViewCallback customViewCallback;
        /**
         * Requested orientation captured when a custom view appears, and restored when it is
         * hidden.
         */
        public int originalOrientation;

        /**
         * Expects the fragment to be attached, since getActivity() is used directly. It removes
         * the fullscreen view, tells the WebView it is gone, restores the system UI when
         * fullscreen was forced, and restores the saved orientation.
         */
        public void onHideCustomView() {
            if (AppController.debugLogging)
                Log.d(LOG_WEBVIEW, "onHideCustomView()- orientation: " + originalOrientation);
            // hide the custom view and show the webview
            ((ViewGroup) getActivity().getWindow().getDecorView()).removeView(customView);
            customView = null;
            // The callback stored by onShowCustomView is answered, then dropped so it cannot be
            // answered twice.
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
            if (AppController.instance.config.forceFullscreenMode)
                getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            getActivity().setRequestedOrientation(originalOrientation);
        }

        public void onShowCustomView(View view, CustomViewCallback callback) {
            // if a view is already shown, hide it instead of showing the new one
            if (customView != null) {
                // A second show request while a view is already up dismisses the current one and
                // ignores the new view.
                onHideCustomView();
                return;
            }
            customView = view;
            customViewCallback = callback;
            ((ViewGroup) getActivity().getWindow().getDecorView()).addView(customView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            if (AppController.debugLogging)
                Log.d(LOG_WEBVIEW, "onShowCustomView()- orientation: " + originalOrientation);
            if (AppController.instance.config.forceFullscreenMode) {
                getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
            // Orientation is read before sensor landscape is forced, so onHideCustomView later
            // restores whatever the activity requested beforehand.
            originalOrientation = getActivity().getRequestedOrientation();
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        public boolean onShowFileChooser(
                WebView webView, ValueCallback<Uri[]> filePathCallback,
                WebChromeClient.FileChooserParams fileChooserParams) {
            // Double check that we don't have any existing callbacks
            if (WebViewFragment.this.filePathCallback != null) {
                // Answering the older request with null cancels it, so that page is not left
                // waiting forever.
                WebViewFragment.this.filePathCallback.onReceiveValue(null);
            }
            WebViewFragment.this.filePathCallback = filePathCallback;

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera option is offered only if some app can handle the capture intent.
            if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile(WebViewFragment.this);
                    takePictureIntent.putExtra("PhotoPath", cameraPhotoPath);
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    if (AppController.debugLogging)
                        Log.e(LOG_WEBVIEW, "Image file creation failed", ex);
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // The path is kept with a "file:" prefix so onActivityResult can parse it
                    // straight into a Uri. The camera itself gets a FileProvider content URI and
                    // the read-permission flag.
                    cameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                    Uri photoURI = FileProvider.getUriForFile(getContext(), "tv.ip.aulaam.fileprovider", photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    takePictureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    // If the file could not be created, the camera option is dropped and only the
                    // picker remains.
                    takePictureIntent = null;
                }
            }

            // The picker accepts any openable file type, and the camera is added as an extra
            // initial option when it is available.
            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("*/*");

            Intent[] intentArray;
            if (takePictureIntent != null) {
                intentArray = new Intent[]{takePictureIntent};
            } else {
                intentArray = new Intent[0];
            }

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Select file");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            // Request code 555 is the one matched in onActivityResult. Returning true tells the
            // WebView this code will answer filePathCallback.
            startActivityForResult(chooserIntent, 555, null);
            return true;
        }


        @Nullable
        @Override
        public Bitmap getDefaultVideoPoster() {
            // Returns null once the activity is gone. Otherwise it returns the launcher foreground
            // image, or the platform default if decoding throws.
            if (getActivity() != null && !getActivity().isFinishing()) {
                if (AppController.debugLogging) Log.d(LOG_WEBVIEW, "getDefaultVideoPoster()");
                try {
                    return BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_foreground);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return super.getDefaultVideoPoster();
            } else {
                return null;
            }
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            String message = consoleMessage.message()
                    + " -- From line "
                    + consoleMessage.lineNumber()
                    + " of "
                    + consoleMessage.sourceId();
            if (AppController.debugLogging) Log.d(LOG_WEBVIEW, message);
            // Returning true marks the message as handled; it is logged only when debug logging is
            // on.
            return true;
        }

        public void onProgressChanged(WebView view, int progress) {
            // Shows the bar again when a new load starts after it was hidden. Example: 40 makes it
            // visible, sets 40 and leaves pageLoading true; 100 hides it and sets pageLoading
            // false.
            if (progress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {
                progressBar.setVisibility(ProgressBar.VISIBLE);
            }
            if (AppController.debugLogging) {
                Log.d(LOG_WEBVIEW, "onProgressChanged: progress: " + progress
                        + " - " + view.getTitle());
            }
            progressBar.setProgress(progress);
            if (progress == 100) {
                progressBar.setVisibility(ProgressBar.GONE);
            }
            pageLoading = progress < 100;
        }

    }

    @Override
    public void applyFilter() {

    }

    @Override
    public void setSearchVisible(boolean visible) {

    }

    @Override
    public void clearFilter() {

    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // super.onSaveInstanceState is not called here, so only the keys below are written.
        if (AppController.debugLogging) Log.d(LOG_WEBVIEW, "onSaveInstanceState()");
        // With no URL yet, "url" is removed so that onCreate falls back to the arguments.
        if (currentUrl != null && !currentUrl.isEmpty()) {
            outState.putString("url", currentUrl);
            outState.putBoolean("shared", sharedUrl);
            if (AppController.debugLogging)
                Log.d(LOG_WEBVIEW, "onSaveInstanceState saved: url" + currentUrl);
        } else {
            outState.remove("url");
        }
    }

    @Override
    public boolean isSearchActive() {
        // Serves as the back handler: it steps back in WebView history when it can and reports
        // whether it did, so the caller handles back otherwise.
        boolean canGoBack = webView.canGoBack();
        if (canGoBack) webView.goBack();
        return canGoBack;
    }

    @Override
    public void onFragmentShown() {

    }

    @Override
    public void refreshList() {
        if (AppController.debugLogging) Log.d(LOG_WEBVIEW, "refreshView()");
        // Reloads only while a load is in progress or after a reported error; otherwise it does
        // nothing, and any exception is ignored.
        if (pageLoading || reloadNeeded) {
            try {
                if (AppController.debugLogging) Log.e(LOG_WEBVIEW, "NEED RELOAD PAGE");
                webView.reload();
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * The MIME type is set only when it is non-empty. Both the view intent and the chooser carry
     * FLAG_ACTIVITY_NEW_TASK because they start from the stored context, and a failure such as no
     * matching app is printed.
     */
    public void openDownloadExternally(String url, String mimeType) {
        if (contextRef != null && contextRef.get() != null && getActivity() != null && !getActivity().isFinishing()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (mimeType != null && !mimeType.isEmpty()) intent.setDataAndType(Uri.parse(url), mimeType);
            else intent.setData(Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                contextRef.get().startActivity(Intent.createChooser(intent, getString(R.string.open_with_)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            Uri[] result = null;
            // Only RESULT_OK with code 555 produces a value. A cancelled result reaches the line
            // that answers with null, which ends the pending page request.
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == 555) {
                    if (filePathCallback == null) {
                        return;
                    }
                    // The camera returns no data because it wrote to EXTRA_OUTPUT, so the stored
                    // file URI is used instead. A pick returns its content URI as the data string,
                    // so at most one Uri is delivered.
                    if (data == null) {
                        // If there is not data, then we may have taken a photo
                        if (cameraPhotoPath != null) {
                            result = new Uri[]{Uri.parse(cameraPhotoPath)};
                        }
                    } else {
                        String dataString = data.getDataString();
                        if (dataString != null) {
                            result = new Uri[]{Uri.parse(dataString)};
                        }
                    }
                }
            }
            filePathCallback.onReceiveValue(result);
            // Cleared so the next chooser neither answers this callback again nor cancels it.
            filePathCallback = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
