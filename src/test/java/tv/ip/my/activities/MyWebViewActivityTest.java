/*
 * Drives the in-app browser activity through the WebView client, chrome client and download
 * callbacks a page would fire, and checks what each one starts, shows, loads or finishes. Each
 * test builds the activity with the same extras through open, which also adds a class to the
 * shared controller so the host whitelist is in force. Robolectric shadows stand in for the
 * WebView, package manager and started activities. Dialog buttons post their clicks, so each press
 * is followed by idle() before the outcome is checked.
 */
package tv.ip.my.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import app.controller.AppController;
import app.model.ClassItem;

/** The in-app browser's jobs, through the client callbacks a page would trigger. */
@RunWith(RobolectricTestRunner.class)
public class MyWebViewActivityTest {

    /**
     * Builds a fully resumed activity for the given link, with chat off and whitelisted links
     * forced into the WebView. Each call adds one more empty class to the controller's room list,
     * so a second open in the same test leaves two entries.
     */
    static MyWebViewActivity open(String href) {
        // A non-empty room list is what turns the whitelist on: once the list is cleared, an
        // outside host is no longer intercepted.
        AppController.instance.contactsManager.rooms.add(new ClassItem()); // the whitelist applies
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MyWebViewActivity.class).putExtra("HREF", href)
                .putExtra("ENABLE_CHAT", false).putExtra("FORCE_OPEN_IN_WEBVIEW_IF_WHITELISTED", true);
        // setup() runs create through resume, so the first page load and the toolbar subtitle are
        // already done when this returns.
        return Robolectric.buildActivity(MyWebViewActivity.class, i).setup().get();
    }

    /**
     * Runs whatever the main looper has queued, such as a dialog button's posted click, before the
     * test checks the result.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ShadowWebView web(MyWebViewActivity a) {
        return shadowOf(a.webView);
    }

    /**
     * Takes the next started activity, asserts that it is a chooser and unwraps the intent inside
     * it. It throws if nothing was started.
     */
    static Intent chosen(MyWebViewActivity a) {
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Registers an activity of another package for the intent, so the package manager resolves it
     * and the activity under test sees an app able to handle it.
     */
    static void resolves(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "other.app";
        info.activityInfo.name = "other.app.Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void helpPageLoadsWithProgressBackCloseAndRotation() {
        MyWebViewActivity a = open("aulaam-static.streaming.example/faq");
        String page = "http://aulaam-static.streaming.example/faq";
        assertEquals(page, web(a).getLastLoadedUrl());
        assertEquals("aulaam-static.streaming.example", a.toolbar.getSubtitle().toString()); // before the page loads

        web(a).getWebChromeClient().onProgressChanged(a.webView, 40);
        assertEquals(View.VISIBLE, a.progressBar.getVisibility());
        assertEquals(40, a.progressBar.getProgress());
        web(a).getWebViewClient().onPageFinished(a.webView, page);
        assertEquals(View.GONE, a.progressBar.getVisibility());
        assertEquals("aulaam-static.streaming.example", a.toolbar.getSubtitle().toString());
        // Finishing a page clears the WebView history, so back cannot return to pages loaded
        // before it.
        assertTrue(web(a).wasClearHistoryCalled());

        // Turning to landscape sets the toolbar to 48 dp in pixels; at density 1.0 that is 48 px,
        // and at 2.0 it would be 96.
        Configuration land = new Configuration(a.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        a.onConfigurationChanged(land);
        assertEquals((int) (48 * a.getResources().getDisplayMetrics().density), a.toolbar.getLayoutParams().height);

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Back goes back a page while the WebView has history. It only finishes the activity once
        // the WebView has none.
        web(a).setCanGoBack(true);
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, web(a).getGoBackInvocations());
        assertFalse(a.isFinishing());
        web(a).setCanGoBack(false);
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(a.isFinishing());

        MyWebViewActivity b = open("https://x.streaming.example/");
        // Clicks every ImageButton in the toolbar; the close button is one of them, and any click
        // is enough to finish.
        for (int i = 0; i < b.toolbar.getChildCount(); i++) {
            if (b.toolbar.getChildAt(i) instanceof android.widget.ImageButton) b.toolbar.getChildAt(i).performClick(); // X
        }
        assertTrue(b.isFinishing());
    }

    @Test
    public void linksOutsideTheWhitelistAskBeforeOpeningOutside() {
        MyWebViewActivity a = open("https://aulas.streaming.example/");
        WebViewClient client = web(a).getWebViewClient();
        // Whitelisted hosts return false, so the WebView loads them itself with no dialog.
        assertFalse(client.shouldOverrideUrlLoading(a.webView, "https://video.streaming.example/a"));
        assertFalse(client.shouldOverrideUrlLoading(a.webView, "https://classroom.google.com/c"));

        // An outside host returns true and asks first, naming the full link in the dialog message.
        assertTrue(client.shouldOverrideUrlLoading(a.webView, "https://outro.example/p"));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(ask).getMessage().toString().contains("https://outro.example/p"));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming opens the link through a chooser instead of in the WebView, and the browser
        // stays open.
        assertEquals(Uri.parse("https://outro.example/p"), chosen(a).getData());
        assertFalse(ask.isShowing() || a.isFinishing());

        client.shouldOverrideUrlLoading(a.webView, "https://outro.example/q");
        // Cancelling starts nothing and keeps the page.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());

        AppController.instance.contactsManager.rooms.clear(); // no classes: every host opens inside
        assertFalse(client.shouldOverrideUrlLoading(a.webView, "https://outro.example/p"));
    }

    @Test
    public void intentLinksOpenTheirAppOrTheFallback() {
        MyWebViewActivity a = open("https://aulas.streaming.example/");
        WebViewClient client = web(a).getWebViewClient();
        // An intent link is always consumed. With no app to handle it and no fallback URL it shows
        // no dialog and does nothing.
        assertTrue(client.shouldOverrideUrlLoading(a.webView, "intent://x/#Intent;scheme=zoomus;end")); // no app, no fallback
        // Null here means no alert dialog has been shown so far in this test.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(a.isFinishing());
        String fallback = "https://app.streaming.example/get";
        // The fallback is URL-encoded inside the intent link. Its host is whitelisted, so it is
        // loaded in the WebView directly.
        assertTrue(client.shouldOverrideUrlLoading(a.webView, "intent://x/#Intent;scheme=zoomus;S.browser_fallback_url=" + Uri.encode(fallback) + ";end"));
        assertEquals(fallback, web(a).getLastLoadedUrl());

        // This fallback's host is outside the whitelist, so it goes through the same ask dialog as
        // any outside link.
        client.shouldOverrideUrlLoading(a.webView, "intent://x/#Intent;scheme=zoomus;S.browser_fallback_url=" + Uri.encode("https://loja.example/") + ";end");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(a.isFinishing()); // the page was only a way out

        MyWebViewActivity b = open("https://aulas.streaming.example/");
        resolves(new Intent(Intent.ACTION_VIEW, Uri.parse("zoomus://x/")).addCategory(Intent.CATEGORY_BROWSABLE));
        web(b).getWebViewClient().shouldOverrideUrlLoading(b.webView, "intent://x/#Intent;scheme=zoomus;end");
        assertEquals(Uri.parse("zoomus://x/"), shadowOf(b).getNextStartedActivity().getData());
        assertTrue(b.isFinishing());
        // The intent names a component of this app; the started intent has that component removed.
        web(b).getWebViewClient().shouldOverrideUrlLoading(b.webView, "intent://x/#Intent;scheme=zoomus;component=tv.ip.aulaam/tv.ip.my.activities.MyMainActivity;end");
        assertNull(shadowOf(b).getNextStartedActivity().getComponent()); // a page opens no screen of the app
    }

    @Test
    public void googleMeetGetsCameraMicrophoneAndADesktopAgent() {
        MyWebViewActivity a = open("https://meet.google.com/abc-defg-hij");
        // Meet pages get a desktop user agent.
        assertTrue(a.webSettings.getUserAgentString().contains("Windows NT"));
        // Nothing is loaded until camera and microphone are granted; the next started activity is
        // the permission request.
        assertNull(web(a).getLastLoadedUrl());
        Intent ask = shadowOf(a).getNextStartedActivity();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // The permissions are granted on the shadow app first. The result callback's arrays are
        // left empty, and the page still loads after it.
        Robolectric.buildActivity(PermissionActivity.class, ask).setup().get().onRequestPermissionsResult(1, new String[0], new int[0]);
        idle();
        assertEquals("https://meet.google.com/abc-defg-hij", web(a).getLastLoadedUrl());

        List<String> granted = new ArrayList<>();
        // The page's media request is granted in full only for the Meet origin; any other origin
        // gets deny().
        for (String origin : new String[]{"https://meet.google.com/", "https://outro.example/"}) { // another page is denied
            web(a).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() { return Uri.parse(origin); }
                public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
                public void grant(String[] r) { granted.addAll(java.util.Arrays.asList(r)); }
                public void deny() { granted.add("denied"); }
            });
        }
        assertEquals("[android.webkit.resource.VIDEO_CAPTURE, android.webkit.resource.AUDIO_CAPTURE, denied]", granted.toString());
        // Granting the media request also switches the speakerphone on.
        assertTrue(((android.media.AudioManager) a.getSystemService(android.content.Context.AUDIO_SERVICE)).isSpeakerphoneOn());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        MyWebViewActivity b = open("https://aulas.streaming.example/");
        // With the camera denied, a Meet link from another page is consumed both times it is
        // clicked. The permission screen it starts is then answered while the camera stays denied,
        // and the browser finishes.
        assertTrue(web(b).getWebViewClient().shouldOverrideUrlLoading(b.webView, "https://meet.google.com/x"));
        assertTrue(web(b).getWebViewClient().shouldOverrideUrlLoading(b.webView, "https://meet.google.com/x"));
        Robolectric.buildActivity(PermissionActivity.class, shadowOf(b).getNextStartedActivity()).setup().get()
                .onRequestPermissionsResult(1, new String[0], new int[0]);
        idle();
        assertTrue(b.isFinishing());
    }

    @Test
    public void pageUploadsAFileOrACameraPhoto() throws Exception {
        // Points external storage at a temp directory and creates its Pictures folder, so the
        // camera photo has somewhere to be written.
        java.nio.file.Path storage = java.nio.file.Files.createTempDirectory("sd");
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        // Resolving the capture intent makes the chooser offer the camera.
        resolves(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        MyWebViewActivity a = open("https://aulas.streaming.example/");
        List<Uri[]> sent = new ArrayList<>();
        WebChromeClient chrome = web(a).getWebChromeClient();
        assertTrue(chrome.onShowFileChooser(a.webView, sent::add, null));
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("*/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("tv.ip.aulaam.fileprovider", photo.getAuthority());
        assertTrue(photo.getLastPathSegment().startsWith("img_"));

        // Null result data means the camera wrote the photo, so the page gets the saved photo
        // path.
        shadowOf(a).receiveResult(chooser, MyWebViewActivity.RESULT_OK, null); // the photo was taken
        assertEquals(a.cameraPhotoPath, sent.get(0)[0].toString());
        chrome.onShowFileChooser(a.webView, sent::add, null);
        // A result with data sends the picked document's URI instead.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, MyWebViewActivity.RESULT_OK,
                new Intent().setData(Uri.parse("content://docs/trabalho.pdf")));
        assertEquals("content://docs/trabalho.pdf", sent.get(1)[0].toString());
        chrome.onShowFileChooser(a.webView, sent::add, null);
        // An empty intent with no data is treated like the camera case and sends the photo path.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, MyWebViewActivity.RESULT_OK, new Intent()); // a camera app's empty result
        assertEquals(a.cameraPhotoPath, sent.get(2)[0].toString());
    }

    @Test
    public void downloadsSslErrorsFullscreenVideoAndPullToRefresh() throws Exception {
        MyWebViewActivity a = open("https://aulas.streaming.example/");
        // A download is handed to another app through a chooser with the server's MIME type, and
        // the browser stays open.
        web(a).getDownloadListener().onDownloadStart("https://aulas.streaming.example/a.pdf", "ua", "", "application/pdf", 10);
        Intent view = chosen(a);
        assertEquals("application/pdf", view.getType());
        assertFalse(a.isFinishing());

        boolean[] proceeded = {false};
        web(a).getWebViewClient().onReceivedSslError(a.webView, new SslErrorHandler() {
            public void proceed() { proceeded[0] = true; }
        }, new SslError(SslError.SSL_EXPIRED, (android.net.http.SslCertificate) null, "https://x/"));
        // An SSL error shows a dialog; its positive button is what calls proceed() on the handler.
        androidx.appcompat.app.AlertDialog ssl = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ssl.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(proceeded[0]);

        View video = new View(a);
        boolean[] hidden = {false};
        // Fullscreen video is attached to the window's decor view and locks the sensor to
        // landscape.
        web(a).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        assertSame(a.getWindow().getDecorView(), video.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        // Back while the video is shown only closes the video. It calls the hide callback,
        // detaches the view and restores the user orientation, without finishing.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(hidden[0] && video.getParent() == null && !a.isFinishing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, a.getRequestedOrientation());

        // Reads SwipeRefreshLayout's private listener field to fire the activity's pull-to-refresh
        // handler, which reloads the page once.
        java.lang.reflect.Field f = a.swipeRefresh.getClass().getDeclaredField("mListener");
        f.setAccessible(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) f.get(a.swipeRefresh)).onRefresh();
        assertEquals(1, web(a).getReloadInvocations());
    }
}
