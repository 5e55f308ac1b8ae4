/*
 * Exercises the main screen's extra tab, a WebViewFragment, under Robolectric against a local
 * ApiServer where a user is signed in with one room. setUp opens MyMainActivity, waits for the
 * rooms, taps the extra tab and runs the main looper so the fragment is in place. The tests then
 * call the WebView client, the chrome client and the download listener by hand. Results are read
 * through ShadowWebView and through the intents the activity starts. The WebView is also held by
 * AppController, which is why it survives when the tab's fragment is replaced.
 */
package app.chat.room;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import app.chat.client.db.ApiHelper;
import app.controller.AppController;
import stubs.api.ApiServer;
import stubs.api.Json;
import tv.ip.aulaam.R;
import tv.ip.my.AppTestSupport;
import tv.ip.my.activities.MyMainActivity;
import tv.ip.my.activities.MyWebViewActivity;

/** The main screen's "Outros" tab: its page, through the client callbacks a page would trigger. */
@RunWith(RobolectricTestRunner.class)
public class WebViewFragmentTest {

    ApiServer server;
    AppController c;
    MyMainActivity a;
    WebViewFragment tab;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        AppTestSupport.signIn(server, "12345678909", "01-02-2003", "ana-am").rooms.add(Json.object("id", "t7")); // the whitelist applies
        ApiHelper.ChatSettings.setString("DISABLE_PHONE_STATE_PERMISSION", "true");
        c = AppController.instance;
        // The chat setting is written before the activity is built, so it is already set when the
        // screen starts.
        a = Robolectric.buildActivity(MyMainActivity.class).setup().get();
        AppTestSupport.waitFor(() -> !c.contactsManager.rooms.isEmpty());
        // The looper is idled after the click so the tab switch completes before extraTabFragment
        // is read.
        a.extraNavButton.performClick();
        idle();
        tab = (WebViewFragment) a.extraTabFragment;
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stop(server);
    }

    /**
     * Runs the main looper's pending tasks. It is needed after clicks that post work, such as tab
     * switches and dialog buttons.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Always reads the first fragment's WebView. The first test shows that later fragments reuse
     * this same view.
     */
    ShadowWebView web() {
        return shadowOf(tab.webView);
    }

    /**
     * Takes the next started activity, checks that it is a chooser, and returns the intent wrapped
     * inside it, so callers can assert on the real target.
     */
    Intent chosen() {
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void tabKeepsItsPageAcrossTabSwitchesAndBackGoesBackInIt() {
        // The tab loads the configured URL into the WebView that the controller holds.
        assertEquals(c.config.getWebViewUrl(), web().getLastLoadedUrl());
        assertSame(tab.webView, c.webView);
        a.classesNavButton.performClick();
        idle();
        // Switching tabs only detaches the view from its parent; it does not reload it.
        assertNull(c.webView.getParent());
        a.extraNavButton.performClick();
        idle();
        WebViewFragment again = (WebViewFragment) a.extraTabFragment;
        assertNotSame(tab, again);
        assertSame(tab.webView, again.webView); // the same page, not loaded again
        assertEquals(0, web().getReloadInvocations());

        // Back goes to the page while it can go back, counted as one goBack. After that, back
        // shows the back-again toast and does not finish the activity.
        web().setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, web().getGoBackInvocations());
        web().setCanGoBack(false);
        a.onBackPressed();
        assertEquals(a.getString(R.string.back_again_to_close_app), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }

    @Test
    public void linksLeaveTheWhitelistOnlyWhenTheUserSaysSo() {
        WebViewClient client = web().getWebViewClient();
        // A whitelisted URL returns false, so it loads in place, and it is recorded as currentUrl.
        // Any other link returns true and is held until the dialog's positive button sends it out
        // through a chooser.
        assertFalse(client.shouldOverrideUrlLoading(tab.webView, "https://quiz.streaming.example/q2"));
        assertEquals("https://quiz.streaming.example/q2", tab.currentUrl);

        assertTrue(client.shouldOverrideUrlLoading(tab.webView, "https://outro.example/p"));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Uri.parse("https://outro.example/p"), chosen().getData());

        String fallback = "https://app.streaming.example/get";
        // With no app for the scheme in the test environment, the intent link loads its decoded
        // S.browser_fallback_url in the page.
        client.shouldOverrideUrlLoading(tab.webView, "intent://x/#Intent;scheme=zoomus;S.browser_fallback_url=" + Uri.encode(fallback) + ";end");
        assertEquals(fallback, web().getLastLoadedUrl());

        // Once the client has an email, a Google sign-in URL is taken over and loaded again with
        // &Email= and that address appended.
        c.apiClient.setEmail("ana@escola.example", false);
        String signIn = "https://accounts.google.com/signin?continue=https://classroom.google.com/";
        assertTrue(client.shouldOverrideUrlLoading(tab.webView, signIn));
        assertEquals(signIn + "&Email=ana@escola.example", web().getLastLoadedUrl());

        // A Meet link does not load in the tab. It starts MyWebViewActivity with the
        // FORCE_OPEN_IN_WEBVIEW_IF_WHITELISTED extra set to true.
        assertTrue(client.shouldOverrideUrlLoading(tab.webView, "https://meet.google.com/abc"));
        Intent meet = shadowOf(a).getNextStartedActivity();
        assertEquals(MyWebViewActivity.class.getName(), meet.getComponent().getClassName());
        assertTrue(meet.getBooleanExtra("FORCE_OPEN_IN_WEBVIEW_IF_WHITELISTED", false));
    }

    @Test
    public void uploadsDownloadsSslFullscreenAndRefresh() throws Exception {
        List<Uri[]> sent = new ArrayList<>();
        // onShowFileChooser returns true to take the request. It starts a chooser that wraps a
        // GET_CONTENT intent, and the picked data comes back to the callback as a one-element Uri
        // array.
        assertTrue(tab.chromeClient.onShowFileChooser(tab.webView, sent::add, null));
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(a).receiveResult(chooser, MyMainActivity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/a.pdf")));
        assertEquals("content://docs/a.pdf", sent.get(0)[0].toString());

        // A download goes out through a chooser typed with the reported MIME type.
        web().getDownloadListener().onDownloadStart("https://quiz.streaming.example/a.pdf", "ua", "", "application/pdf", 1);
        assertEquals("application/pdf", chosen().getType());

        boolean[] cancelled = {false};
        // An SSL error opens a dialog. Its negative button reaches handler.cancel.
        web().getWebViewClient().onReceivedSslError(tab.webView, new SslErrorHandler() {
            public void cancel() { cancelled[0] = true; }
        }, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, "https://x/"));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(cancelled[0]);

        // The custom view is attached to the window's decor view and the orientation is forced to
        // sensor landscape. Hiding it detaches the view and restores an unspecified orientation.
        View video = new View(a);
        tab.chromeClient.onShowCustomView(video, () -> { });
        assertSame(a.getWindow().getDecorView(), video.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        tab.chromeClient.onHideCustomView();
        assertNull(video.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.getRequestedOrientation());

        // SwipeRefreshLayout keeps its listener in the private field mListener. It is read by
        // reflection to fire onRefresh without a gesture, and the refresh reloads the WebView
        // once.
        java.lang.reflect.Field f = tab.swipeRefreshLayout.getClass().getDeclaredField("mListener");
        f.setAccessible(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) f.get(tab.swipeRefreshLayout)).onRefresh();
        assertEquals(1, web().getReloadInvocations());
    }

    /** OK on a certificate error does not open the page; an app link with no app and no fallback page leaves the page. */
    @Test
    public void certificateErrorsAreRefusedAndDeadAppLinksLeaveThePage() {
        // The handler keeps the last call it received. Reading cancel after the positive button
        // means the page ends cancelled, not proceeding.
        String[] answer = {null};
        web().getWebViewClient().onReceivedSslError(tab.webView, new SslErrorHandler() {
            public void proceed() { answer[0] = "proceed"; }
            public void cancel() { answer[0] = "cancel"; }
        }, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, "https://x/"));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("cancel", answer[0]);

        // The dialog count and the last URL are captured first. Comparing them afterwards shows
        // that the dead link opened no dialog and loaded nothing. Returning true keeps the WebView
        // from loading the intent URL itself.
        int dialogs = ShadowDialog.getShownDialogs().size();
        String page = web().getLastLoadedUrl();
        assertTrue(web().getWebViewClient().shouldOverrideUrlLoading(tab.webView, "intent://x/#Intent;scheme=zoomus;end"));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(page, web().getLastLoadedUrl());
    }
}
