package app.ui.handlers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import app.controller.AppController;
import app.util.Logger;
import platform.client.common.activities.BaseActivity;
import tv.ip.aulaam.R;
import tv.ip.permission.Permission;
import tv.ip.permission.PermissionListener;

/**
 * Activity base com WebView.
 * Hosts permitidos vêm de R.array.webview_whitelist_hosts.
 * - URLs do Google Meet usam um user agent de desktop e pedem permissão de câmera e microfone.
 * - URLs fora da whitelist são oferecidas para abrir fora do app.
 */
public abstract class BaseWebViewActivity extends BaseActivity {

    /**
     * Title and host subtitle follow the page through onProgressChanged and onPageFinished;
     * onConfigurationChanged resizes it for orientation.
     */
    public Toolbar toolbar;
    public WebView webView;
    /**
     * Kept so handleUrlLoading can compare the current user agent and swap it later without
     * fetching the settings again.
     */
    public WebSettings webSettings;
    /**
     * Built in code in onCreate rather than taken from the layout; it is visible while progress is
     * below 100.
     */
    public ProgressBar progressBar;
    public SwipeRefreshLayout swipeRefresh;
    /**
     * Holds both the web view and the progress bar; onDestroy detaches the web view from it before
     * destroying it.
     */
    public ViewGroup webViewParent;
    /**
     * A new listener is created on each onStart, so onStop removes exactly the instance that was
     * added.
     */
    public ViewTreeObserver.OnScrollChangedListener scrollListener;
    /**
     * Kept so the back key in onKeyDown can leave fullscreen through the same client that entered
     * it.
     */
    public ChromeClient chromeClient;

    public String url;
    /**
     * A meet.google.com URL waiting for camera and microphone permission; permissionListener loads
     * it once granted. Nothing here clears it after loading.
     */
    public String pendingUrl = null;

    /**
     * The page's open file-chooser request. At most one is held: onShowFileChooser sets it, and
     * onActivityResult answers it and sets it back to null.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * "file:" plus the absolute path of the temp image made for the camera; it becomes the result
     * when the chooser returns without a data string.
     */
    public String cameraPhotoPath;
    /**
     * The fullscreen view added to the window's decor view; non-null means fullscreen is showing.
     */
    public View customView;

    // forceOpenInWebView: se true, tentar manter URLs whitelisted dentro do WebView.
    public boolean forceOpenInWebView = false;

    // Whitelist carregada de R.array.webview_whitelist_hosts
    public Set<String> whitelistHosts;

    /**
     * Abre a URL em app externo (seletor de apps), opcionalmente com o tipo MIME.
     */
    public void openInExternalApp(String url, boolean closeActivityAfter, String mimeType) {
        // A closing activity starts nothing and is not finished here either.
        if (isFinishingOrDestroyed()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // setData alone would drop a type and setType alone would drop the data, so both are set
        // together when a MIME type is given.
        if (mimeType != null && !mimeType.isEmpty()) {
            intent.setDataAndType(Uri.parse(url), mimeType);
        } else {
            intent.setData(Uri.parse(url));
        }
        // The flag is set on the inner intent and again on the chooser that wraps it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Any failure to start, such as no app able to open the URL, is only printed; the screen
        // still finishes below when asked to.
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.open_with_)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (closeActivityAfter) {
            finish();
        }
    }

    /**
     * Classe de bridge JavaScript mantida.
     */
    public abstract class JsBridge {
        /**
         * The context is not kept; a subclass stores whatever it needs.
         */
        public JsBridge(Context context) {
        }

        @JavascriptInterface
        public abstract void sendObject(String object, String key);

        @JavascriptInterface
        public abstract String getObject(String object);

        @JavascriptInterface
        public abstract void close();

        @JavascriptInterface
        public abstract String getNick();
    }

    /**
     * ChromeClient: lida com progresso, tela cheia, upload de arquivos, erros JS e permissões de mídia.
     */
    public class ChromeClient extends WebChromeClient {

        /**
         * Set together with customView in onShowCustomView; onHideCustomView notifies it and then
         * clears it.
         */
        public WebChromeClient.CustomViewCallback customViewCallback;

        /**
         * An older pending request is answered with null, so the page's earlier chooser ends as
         * cancelled before the new callback replaces it.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Cancela callback anterior se existir
            if (BaseWebViewActivity.this.filePathCallback != null) {
                BaseWebViewActivity.this.filePathCallback.onReceiveValue(null);
            }
            BaseWebViewActivity.this.filePathCallback = filePathCallback;

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera choice is offered only when some app resolves the capture intent.
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                File photoFile = null;
                try {
                    photoFile = createImageFile(BaseWebViewActivity.this);
                    takePictureIntent.putExtra("PhotoPath", cameraPhotoPath);
                } catch (IOException ex) {
                    if (AppController.debugLogging)
                        Log.e("MyWebViewActivity", "Image file creation failed", ex);
                }
                // If the image file could not be created, the camera choice is dropped and only
                // the file picker remains.
                if (photoFile != null) {
                    cameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                    // The camera app gets a FileProvider content URI rather than a file path; the
                    // authority string has to match the provider declared for the app.
                    Uri photoURI = FileProvider.getUriForFile(BaseWebViewActivity.this,
                            "tv.ip.aulaam.fileprovider", photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    // setFlags replaces any flags already on the intent with the read grant for
                    // the output URI.
                    takePictureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    takePictureIntent = null;
                }
            }

            // The main choice: any openable file of any type.
            Intent selectionintent = new Intent(Intent.ACTION_GET_CONTENT);
            selectionintent.addCategory(Intent.CATEGORY_OPENABLE);
            selectionintent.setType("*/*");

            Intent[] intentArray;
            if (takePictureIntent != null) {
                intentArray = new Intent[]{takePictureIntent};
            } else {
                intentArray = new Intent[0];
            }

            // The chooser lists the file picker and, as an extra initial option, the camera intent
            // when one was built.
            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, selectionintent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            // 555 is the request code onActivityResult checks for; returning true tells the
            // WebView the app will answer filePathCallback itself.
            startActivityForResult(chooserIntent, 555);
            return true;
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            // No poster while finishing; otherwise the launcher foreground stands in for the
            // default poster of a video that is not playing.
            if (isFinishing()) {
                return null;
            }
            if (AppController.debugLogging) {
                Log.d("WEBVIEWLOG", "getDefaultVideoPoster()");
            }
            try {
                return BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_foreground);
            } catch (Exception e) {
                e.printStackTrace();
                return super.getDefaultVideoPoster();
            }
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Builds one log line from the message, its line and its source.
            String msg = (consoleMessage.message() + " -- From line "
                    + consoleMessage.lineNumber() + " of "
                    + consoleMessage.sourceId());
            if (AppController.debugLogging)
                Log.d("MyApplication", msg);
            // Returning true marks the message as handled, so the WebView does not log it again
            // itself.
            return true;
        }

        /**
         * Expects a fullscreen view to be showing, because customViewCallback is used without a
         * check; onKeyDown and onShowCustomView call it only then. Removing the view, notifying
         * the callback and restoring user orientation returns the page to inline playback.
         */
        @Override
        public void onHideCustomView() {
            ((ViewGroup) getWindow().getDecorView()).removeView(customView);
            customView = null;
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second show request while one is showing only hides the current view; the new view
            // is not shown.
            if (customView != null) {
                onHideCustomView();
                return;
            }
            customView = view;
            customViewCallback = callback;
            ((ViewGroup) getWindow().getDecorView()).addView(customView,
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
            // Fullscreen video turns to landscape either way by the sensor until onHideCustomView
            // restores user orientation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The bar reappears when a new load starts below 100 and is hidden again at 100
            // further down.
            if (newProgress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {
                progressBar.setVisibility(ProgressBar.VISIBLE);
            }
            if (AppController.debugLogging) {
                Log.d("WEBVIEWLOG", "onProgressChanged: progress: " + newProgress + " - " + view.getTitle());
            }
            if (view.getTitle() != null && !view.getTitle().isEmpty())
                toolbar.setTitle(view.getTitle());
            // Atualiza subtitle com o host da URL atual
            if (view.getUrl() != null && !view.getUrl().isEmpty() && Uri.parse(view.getUrl()).getHost() != null) {
                try {
                    toolbar.setSubtitle(Uri.parse(view.getUrl()).getHost().toLowerCase());
                } catch (Exception ignored) {}
            }

            // The progress value runs from 0 to 100, matching the bar's default maximum.
            progressBar.setProgress(newProgress);
            if (newProgress == 100) {
                progressBar.setVisibility(ProgressBar.GONE);
            }
        }

        /**
         * A page gets its requested resources only when its origin host matches a whitelist entry:
         * either an exact match ignoring case, or an entry starting with "*" whose remainder is a
         * case-sensitive suffix of the host. For example "*.example.com" leaves ".example.com",
         * which "a.example.com" matches and "example.com" does not. A null host or an empty
         * whitelist leads to a denial.
         */
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Concede os recursos pedidos só a páginas de hosts da whitelist; nega aos demais.
            Log.d("MyWebViewActivity", "onPermissionRequest: " + request.getResources().toString());
            Log.d("MyWebViewActivity", request.getOrigin().toString());
            String host = request.getOrigin().getHost();
            boolean trusted = false;
            // The loop does not stop at the first match; a single match anywhere is enough.
            for (String whitelistHost : whitelistHosts) {
                if (host != null && (host.equalsIgnoreCase(whitelistHost) || whitelistHost.startsWith("*") && host.endsWith(whitelistHost.replace("*", ""))))
                    trusted = true;
            }
            // Grants every resource asked for, such as camera and microphone, not a subset of
            // them.
            if (trusted)
                request.grant(request.getResources());
            else
                request.deny();

            // Tentativa de forçar alto-falante (não crítico)
            try {
                // The speakerphone is turned on for every request, whether it was granted or
                // denied.
                AudioManager mAudioManager = (AudioManager) BaseWebViewActivity.this.getSystemService(AUDIO_SERVICE);
                mAudioManager.setSpeakerphoneOn(true);
            } catch (Exception ignored) {}
        }

        /**
         * Only logs; nothing here is waiting on the cancelled request.
         */
        @Override
        public void onPermissionRequestCanceled(PermissionRequest request) {
            super.onPermissionRequestCanceled(request);
            Log.d("MyWebViewActivity", "onPermissionRequest: " + request.getResources().toString());
        }
    }

    // Client principal do WebView
    public class WebClient extends WebViewClient {
        /**
         * The primary error picks the text, and other codes keep the generic "Certificate error.".
         * OK tells the handler to proceed and Cancel tells it to cancel. A closing activity shows
         * no dialog.
         */
        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
            // Erros de certificado sempre passam pela confirmação do usuário
            final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(BaseWebViewActivity.this);
            String message = "Certificate error.";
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
            message += " Do you want to continue anyway?";
            builder.setTitle("SSL Certificate Error");
            builder.setMessage(message);
            builder.setPositiveButton("OK", (dialog, which) -> handler.proceed());
            builder.setNegativeButton("Cancel", (dialog, which) -> handler.cancel());

            if (!isFinishingOrDestroyed())
                builder.create().show();
        }

        /**
         * Sets the title even when it is null, sets the subtitle only when the URL has a host,
         * hides the bar, and then lets clearHistoryIfStart decide about the history.
         */
        @SuppressLint("AddJavascriptInterface")
        @Override
        public void onPageFinished(WebView view, String url) {
            if (AppController.debugLogging)
                Log.d("WEBVIEWLOG", "onPageFinished: " + view.getTitle());

            if (AppController.debugLogging)
                Log.d("MyApplication", "onPageFinished: " + url);

            toolbar.setTitle(view.getTitle());
            if (url != null && !url.isEmpty() && Uri.parse(url) != null && Uri.parse(url).getHost() != null)
                toolbar.setSubtitle(Uri.parse(url).getHost().toLowerCase());
            progressBar.setVisibility(ProgressBar.GONE);

            clearHistoryIfStart(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String url) {
            if (AppController.debugLogging)
                Log.d("MyApplication", "onReceivedError: " + url);

            // Subclasses react to load failures by overriding onLoadError; the default does
            // nothing.
            onLoadError(view, errorCode, description, url);
        }

        /**
         * HTTP errors are only logged in debug mode; getData can be null, and the catch absorbs
         * that.
         */
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            try {
                if (AppController.debugLogging)
                    Log.d("MyApplication", "onReceivedHttpError: " + errorResponse.getData().toString());
            } catch (Exception ignored) {}
        }

        /**
         * Returning true means the app handled the URL and the WebView will not load it; false
         * lets the WebView load it.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (AppController.debugLogging)
                Log.d("MyApplication", "shouldOverrideUrlLoading: " + url);
            return handleUrlLoading(view, url);
        }
    }

    /**
     * Indica se a URL pode ser carregada dentro do WebView.
     */
    public boolean isWhitelistedHost(String urlStr) {
        // When the config is not in known rooms, every URL counts as allowed. Otherwise the
        // whitelist is consulted only with forceOpenInWebView, and without it every URL fails and
        // is offered outside the app.
        if (!AppController.instance.config.isInKnownRooms()) return true;
        if (forceOpenInWebView) {
            try {
                Uri uri = Uri.parse(urlStr);
                String host = uri.getHost();
                // Same matching as onPermissionRequest. A URL with no host throws inside the try,
                // and the result is false.
                for (String whitelistHost : whitelistHosts) {
                    if (host.equalsIgnoreCase(whitelistHost)) return true;
                    else if (whitelistHost.startsWith("*") && host.endsWith(whitelistHost.replace("*", "")))
                        return true;
                }
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /**
     * Decide como lidar com URLs:
     * - Trata intents (intent://) usando a fallback url quando não há app para o intent.
     * - Host fora da whitelist -> pergunta se deve abrir fora do app.
     * - Google Meet: troca o user agent e pede permissões de câmera e microfone.
     */
    public boolean handleUrlLoading(WebView view, String url) {
        if (AppController.debugLogging) {
            Log.d("WEBVIEWLOG", url);
        }

        // intent://... parse específico
        if (url.startsWith("intent://")) {
            try {
                Context context = view.getContext();
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

                if (intent != null) {
                    // a página não escolhe o componente: só apps que abrem links do navegador
                    intent.setComponent(null);
                    intent.setSelector(null);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    view.stopLoading();
                    PackageManager packageManager = context.getPackageManager();
                    // MATCH_DEFAULT_ONLY limits the match to activities with the DEFAULT category,
                    // as startActivity with an implicit intent requires.
                    ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

                    if (info != null) {
                        // A matching app opens the link and this screen closes.
                        context.startActivity(intent);
                        finish();
                    } else {
                        // sem app para o intent: usa a fallback url
                        String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                        if (fallbackUrl == null) {
                            // sem app e sem fallback url: a página fica como está
                        } else if (!isWhitelistedHost(fallbackUrl)) {
                            // An outside fallback is offered with closeActivityAfter true, so the
                            // screen closes after the dialog.
                            showOpenOutsideDialog(fallbackUrl, true);
                        } else
                            webView.loadUrl(fallbackUrl);
                    }

                }
            } catch (URISyntaxException e) {
                // A malformed intent URI closes the screen.
                Logger.d("WEBVIEWLOG", "Can't resolve intent://", e);
                finish();
            }

            return true;
        } else if (!isWhitelistedHost(url)) {
            showOpenOutsideDialog(url, false);
            return true;
        } else if (isGoogleMeetUrl(url)) {
            // Sets the desktop user agent only if it is not set yet, and reloads the URL so the
            // request goes out with it. Nothing here sets the mobile agent back for later pages.
            if (!"Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/84.0.4147.111 Safari/537.36"
                    .equalsIgnoreCase(webSettings.getUserAgentString())) {
                webSettings.setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/84.0.4147.111 Safari/537.36");
                // recarrega a URL para aplicar o novo user agent
                webView.loadUrl(url);
                return true;
            }
            // Without either permission, the URL waits in pendingUrl while both are requested;
            // permissionListener loads it on grant or closes the screen on denial.
            if (!Permission.hasPermission(this, Manifest.permission.CAMERA) || !Permission.hasPermission(this, Manifest.permission.RECORD_AUDIO)) {
                pendingUrl = url;
                checkPermissions(
                        permissionListener,
                        Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO);
                return true;
            }
        }
        return false;
    }

    /**
     * Shared by handleUrlLoading and onCreate, so both paths wait for the same pendingUrl.
     */
    public PermissionListener permissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            if (pendingUrl != null) {
                webView.loadUrl(pendingUrl);
            }
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissionList) {
            // Refusing camera or microphone closes the screen rather than showing the meet page
            // without them.
            finish();
        }
    };

    /**
     * Pede confirmação para abrir um link fora da webview (não confiável)
     */
    public void showOpenOutsideDialog(final String url, final boolean closeActivityAfter) {
        // Title and message show the app name, and the message also shows the URL. Yes passes the
        // URL and the closing flag to ConfirmActionClickListener, and Cancel passes the flag to
        // FinishDialogClickListener.
        if (isFinishingOrDestroyed())
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.open_page_outside_appname, getString(R.string.app_name)))
                .setMessage(getString(R.string.open_page_outside_appname_message,
                        getString(R.string.app_name),
                        url))
                .setPositiveButton(R.string.yes,
                        new ConfirmActionClickListener(this, url, closeActivityAfter, null))
                .setNegativeButton(R.string.cancel, new FinishDialogClickListener(this, closeActivityAfter));

        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Every result comes here: a cancelled chooser or another request code answers the pending
        // callback with null, which the page takes as no file chosen.
        try {
            // Resultado do seletor de arquivos (requestCode 555)
            Uri[] results = null;

            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == 555) {
                    if (filePathCallback == null) {
                        return;
                    }
                    // A camera given EXTRA_OUTPUT may return no intent at all; the photo is then
                    // at cameraPhotoPath.
                    if (intent == null) {
                        if (cameraPhotoPath != null) {
                            results = new Uri[]{Uri.parse(cameraPhotoPath)};
                        }
                    } else {
                        String dataString = intent.getDataString();

                        // A picked file arrives as the intent's data string, which is used ahead
                        // of the camera path.
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        } else if (cameraPhotoPath != null) {
                            // câmera que devolve um intent sem dados: a foto está em cameraPhotoPath
                            results = new Uri[]{Uri.parse(cameraPhotoPath)};
                        }
                    }
                }

            }
            filePathCallback.onReceiveValue(results);
            // Cleared so the next onShowFileChooser does not answer this callback a second time.
            filePathCallback = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This is called only for changes the activity declares it handles itself. Example: at density
     * 2.0, portrait gives 56 × 2 = 112 px and landscape gives 48 × 2 = 96 px.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (AppController.debugLogging)
            Log.d("WEBVIEWLOG", "onConfigurationChanged");

        // Ao trocar orientação, ajustar altura do toolbar em dp
        Resources r = getResources();
        float density = r.getDisplayMetrics().density;
        int dpLandscape = 48;
        int dpPortrait = 56;
        int heightPx = (int) (density * (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ? dpPortrait : dpLandscape));

        // atualiza toolbar.minHeight em dp
        toolbar.setMinimumHeight(heightPx);

        // The minimum height alone would not shrink the bar, so the layout height is set to the
        // same value.
        ViewGroup.LayoutParams params = toolbar.getLayoutParams();
        params.height = heightPx;
        toolbar.setLayoutParams(params);
    }

    @Override
    public void onDestroy() {
        // The web view is detached from its parent and emptied before destroy() is called, and all
        // of this happens before super.onDestroy().
        webViewParent.removeView(webView);
        webView.removeAllViews();
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back leaves fullscreen first, then goes back in the page history, and closes the screen
        // only when there is no history left.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            if (customView != null) {
                chromeClient.onHideCustomView();
            } else if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
            return true; // consome evento para evitar navegação padrão
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Limpa o histórico do WebView quando a URL carregada é a URL inicial.
     * Sobrescreva para alterar o comportamento.
     *
     * @param view o webview que acessou uma URL
     * @param url  a URL sendo acessada
     */
    public void clearHistoryIfStart(WebView view, String url) {
        // Matching the start URL ignoring case, for example on a redirect back to it, empties the
        // history, so back on that page closes the screen instead of going to earlier pages. A
        // null start URL never matches.
        if (url.equalsIgnoreCase(this.url)) {
            webView.clearHistory();
        }
    }

    /**
     * Trata erros na carga da página.
     * Default atual: vazio (para sobrescrita em subclasses se necessário).
     */
    public void onLoadError(WebView view, final int errorCode, final String description, final String failingUrl) {
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_view);

        // The toolbar may be missing from the layout, but the subtitle code below uses it without
        // a check.
        toolbar = findViewById(R.id.app_bar);
        if (toolbar != null) {
            toolbar.setTitle("\r\n");
            toolbar.setNavigationIcon(R.drawable.ic_close_main_24dp);

            setSupportActionBar(toolbar);

            // The close icon finishes the screen.
            toolbar.setNavigationOnClickListener(v -> finish());
        }

        Intent intent = getIntent();
        url = intent.getStringExtra("HREF");
        if (url != null) {
            // tenta popular o subtitle com o host
            try {
                String lowerUrl = url.toLowerCase();
                if (!lowerUrl.startsWith("http://") && !lowerUrl.startsWith("https://"))
                    url = "http://" + url;
                Uri parsed = Uri.parse(url);
                if (parsed.getHost() != null)
                    toolbar.setSubtitle(parsed.getHost().toLowerCase());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // False by default, which makes isWhitelistedHost reject every URL whenever the config is
        // in known rooms.
        forceOpenInWebView = getIntent().getBooleanExtra("FORCE_OPEN_IN_WEBVIEW_IF_WHITELISTED", false);

        // carrega whitelist de hosts (aceita curinga com prefixo "*")
        whitelistHosts = new HashSet<>(Arrays.asList(getResources().getStringArray(R.array.webview_whitelist_hosts)));

        webView = findViewById(R.id.web_view);
        webViewParent = findViewById(R.id.webview_parent);

        // Cookies
        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies are set per WebView, so this call has to come after the web view is
        // found.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        // configura WebSettings
        webSettings = webView.getSettings();

        // Zoom
        webSettings.setSupportZoom(true);
        // Pinch zoom works, but the on-screen zoom buttons stay hidden.
        webSettings.setBuiltInZoomControls(true); //Show the zooming controls
        webSettings.setDisplayZoomControls(false); //Hide the zoom controls

        // Permite viewport ampla
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true); //Enable Javascript ;)
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webView.setInitialScale(1);
        // Mantém acesso a arquivos locais/CORS se app precisar (cuidado em produção)
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // User agent de Chrome Android com os dados do aparelho;
        // URLs do Google Meet usam um user agent de desktop.
        String userAgent = "Mozilla/5.0 (Linux; Android {{VERSION.RELEASE}}; {{MODEL}} Build/{{ID}}) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3071.125 Mobile Safari/537.36"
                .replace("{{VERSION.RELEASE}}", Build.VERSION.RELEASE)
                .replace("{{MODEL}}", Build.MODEL)
                .replace("{{ID}}", Build.ID);
        // The mobile agent is filled from the device's Build values, for example "Android 13" from
        // the release.
        webSettings.setUserAgentString(userAgent);
        // A meet start URL gets the desktop agent from the start, so handleUrlLoading does not
        // need to reload it for the agent.
        if (isGoogleMeetUrl(url)) {
            webSettings.setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/84.0.4147.111 Safari/537.36");
        }

        // Permite tocar mídia sem gesto do usuário
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        // Depuração remota somente com log de debug ativo
        if (AppController.debugLogging) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // Pages over https may load subresources over http.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);

        // Client + Chrome configurados
        webView.setWebViewClient(new WebClient());
        chromeClient = new ChromeClient();
        webView.setWebChromeClient(chromeClient);

        // Barra de progresso
        Resources r = getResources();
        float density = r.getDisplayMetrics().density;
        int heightDp = 2;
        // The bar is 2 dp high; at density 3.0 that is 6 px, and the int cast truncates any
        // fraction.
        int height = (int) (density * heightDp);

        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        progressBar.setProgress(0);
        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar_webview, getTheme()));
        webViewParent.addView(progressBar);
        // The bar sits at the top of the web view's parent.
        progressBar.setY(0);

        // SwipeRefresh
        swipeRefresh = findViewById(R.id.swipeContainer);
        // Pull-to-refresh reloads the page, but the spinner stops at once rather than when the
        // reload finishes.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
                swipeRefresh.setRefreshing(false);
            }
        });

        // Downloads are not saved here: the URL and its MIME type go to the external-app chooser,
        // and the screen stays open.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String urlString, String userAgent,
                                        String contentDisposition, final String mimetype, long contentLength) {
                if (BaseWebViewActivity.this.isFinishing()) {
                    // não abrir em activity que já está sendo fechada
                    return;
                }

                if (AppController.debugLogging)
                    Log.d("WEBVIEWLOG", "onDownloadStart: " + mimetype + ", " + contentDisposition + ", " + userAgent + ", " + urlString);
                // abre o arquivo em app externo
                openInExternalApp(urlString, false, mimetype);
            }
        });

        // For a meet start URL, permissions are asked right away, and the start URL is loaded by
        // permissionListener once both are granted.
        if (isGoogleMeetUrl(url)) {
            pendingUrl = url;

            checkPermissions(
                    permissionListener,
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refresh is enabled only while the page is scrolled to the top, so pulling down inside a
        // scrolled page scrolls it instead of reloading.
        scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (webView.getScrollY() == 0)
                    swipeRefresh.setEnabled(true);
                else
                    swipeRefresh.setEnabled(false);
            }
        };

        swipeRefresh.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes the listener from onStart so it does not outlive the visible screen.
        swipeRefresh.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
    }

    public boolean isGoogleMeetUrl(String url) {
        if (url == null)
            return false;
        Uri uri = Uri.parse(url);
        if (uri.getHost() == null)
            return false;
        return uri.getHost().equalsIgnoreCase("meet.google.com");
    }

    /**
     * Cria arquivo temporário de imagem com prefixo timestamp para uso em chooser.
     */
    public static File createImageFile(BaseWebViewActivity activity) throws IOException {
        // Only the null check uses the activity; the file goes to the public Pictures directory.
        Objects.requireNonNull(activity);
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The stamp has second precision in the default locale and time zone, and createTempFile
        // adds random digits before ".jpg", so two calls in the same second still get different
        // names.
        String imageFileName = "img_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        return File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
    }
}
