/*
 * Robolectric tests of the registration and login screen against a stub API server that is started
 * before each test and stopped after it. Small helpers type into fields, click views, and advance
 * the main looper's fake clock while polling. Other helpers read the message of the dialog that is
 * showing and check for the hand-off to the main screen. The tests cover student and employee
 * login, input and server errors, the hidden project login, back navigation, nick checks with
 * registration, and the terms screen. They also cover the progress timeout.
 */
package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.Permission;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.chat.client.db.ApiHelper;
import app.controller.ApiRequest;
import app.controller.AppController;
import app.util.ActivityEvent;
import stubs.api.ApiServer;
import tv.ip.aulaam.R;
import tv.ip.my.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class CustomRegistrationActivityTest {

    /**
     * Reassigned inside serverErrorsAndEmptyReplies after a restart, so tearDown always stops the
     * latest server.
     */
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        // Preset so that opening the screen does not ask for terms. The terms test sets this to
        // null, after which opening the screen starts MyAcceptTerms for a result.
        ApiHelper.instance.putString("accepted_terms_version", "1");
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stop(server);
    }

    static CustomRegistrationActivity open() {
        return Robolectric.buildActivity(CustomRegistrationActivity.class).setup().get();
    }

    /**
     * Empties the field before setting the text. The password fields are expected to end up
     * reformatted, for example typed 01022003 reads back as 01-02-2003.
     */
    static void type(Activity a, int id, String text) {
        EditText input = a.findViewById(id);
        input.setText("");
        input.setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** Lets the clock run (the 500 ms step after a login, the 1 s before a nick check) until the condition holds. */
    static void run(BooleanSupplier condition) throws InterruptedException {
        // Each poll first advances the main looper by 100 ms of fake time, so posted delays elapse
        // without real waiting. Only then is the condition checked.
        AppTestSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    static String dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed or missing dialog reads as null, so a stale dialog never matches an expected
        // message.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    static boolean startedMain(Activity a) {
        // peekNextStartedActivity does not consume the intent, so this check can be polled
        // repeatedly. It is true only when the next start is MyMainActivity by class name and the
        // screen is finishing.
        Intent next = shadowOf(a).peekNextStartedActivity();
        return next != null && "tv.ip.my.activities.MyMainActivity".equals(next.getComponent().getClassName()) && a.isFinishing();
    }

    static void waitDialog(Activity a, int message) throws InterruptedException {
        // Polls until the dialog that is showing has exactly the message of the given string
        // resource.
        run(() -> a.getString(message).equals(dialog()));
    }

    @Test
    public void studentAndEmployeeLogInAndReachTheMainScreen() throws Exception {
        // Accounts that already have a nick are existing users, so login should go straight to the
        // main screen.
        server.addAccount("2019001", "01-02-2003").nick = "ana-am";
        server.addAccount("52998224725", "15-08-1980").nick = "joao-am";

        CustomRegistrationActivity a = open();
        click(a, R.id.btn_student);
        // Child 1 of the animator is the student form.
        assertEquals(1, a.viewAnimator.getDisplayedChild());
        type(a, R.id.student_login_input, "2019001");
        type(a, R.id.student_password_input, "01022003");
        assertEquals("01-02-2003", ((TextView) a.findViewById(R.id.student_password_input)).getText().toString());
        click(a, R.id.student_login_btn);
        // Login completes asynchronously, so the clock must be advanced until the main screen is
        // started.
        run(() -> startedMain(a));
        AppController controller = AppController.instance;
        assertEquals("ana-am", controller.apiClient.nickname);
        assertEquals("2019001", ApiHelper.instance.getString("api_client_login"));
        assertTrue(controller.isReadyForChat());

        // Clears the student's session so that the employee login starts without it.
        controller.apiClient.clearSession();
        CustomRegistrationActivity b = open();
        click(b, R.id.btn_employee);
        type(b, R.id.employee_login_input, "52998224725");
        type(b, R.id.employee_password_input, "15081980");
        ((EditText) b.findViewById(R.id.employee_password_input)).onEditorAction(EditorInfo.IME_ACTION_SEND);
        run(() -> startedMain(b));
        assertEquals("joao-am", controller.apiClient.nickname);
        // The stored password is the formatted date, not the digits as typed.
        assertEquals("15-08-1980", controller.apiClient.password);
    }

    @Test
    public void invalidCpfWrongBirthDateAndUnknownCodeShowTheirErrors() throws Exception {
        server.addAccount("52998224725", "15-08-1980");
        CustomRegistrationActivity a = open();
        click(a, R.id.btn_employee);
        String badCpf = "CPF inválido! Por favor, verifique o seu CPF";
        // The cases are a 10-digit CPF, two that differ from the valid one only in the check
        // digits, and one made of repeated digits. The CPF is passed as the assertion message, so
        // a failure names the case.
        for (String cpf : new String[]{"5299822472", "52998224735", "52998224724", "11111111111"}) {
            type(a, R.id.employee_login_input, cpf);
            type(a, R.id.employee_password_input, "15081980");
            click(a, R.id.employee_login_btn);
            assertEquals(cpf, badCpf, dialog());
        }
        type(a, R.id.employee_login_input, "52998224725");
        // Month 13 is not a valid date, so the format hint shows right away with no request.
        type(a, R.id.employee_password_input, "15131980");
        click(a, R.id.employee_login_btn);
        assertEquals("Digite como senha sua data de nascimento no formato DD-MM-AAAA", dialog());

        // A valid date that does not match the account gives the 403 message. An unregistered CPF
        // then gives the 401 message.
        type(a, R.id.employee_password_input, "16081980");
        click(a, R.id.employee_login_btn);
        waitDialog(a, R.string.third_part_http_error_403);
        type(a, R.id.employee_login_input, "11144477735");
        click(a, R.id.employee_login_btn);
        waitDialog(a, R.string.third_part_http_error_401);

        // Going back and submitting an empty student code shows the field error before any
        // request.
        click(a, R.id.btn_back_reg_employee);
        click(a, R.id.btn_student);
        click(a, R.id.student_login_btn);
        assertEquals("Preencha corretamente o campo Código do SIGEAM", dialog());
        // After every failed attempt, no session may be ready.
        assertFalse(AppController.instance.isSessionReady());
    }

    @Test
    public void tenTapsOpenTheProjectLogin() throws Exception {
        server.addAccount("prof1", "segredo").nick = "prof_um";
        CustomRegistrationActivity a = open();
        View link = a.findViewById(R.id.btn_go_to_login);
        // Nine taps on the root view leave the project login link hidden, and the tenth reveals
        // it.
        for (int i = 0; i < 9; i++) {
            click(a, R.id.select_type_root_view);
        }
        assertEquals(View.GONE, link.getVisibility());
        click(a, R.id.select_type_root_view);
        assertEquals(View.VISIBLE, link.getVisibility());
        link.performClick();
        assertEquals(CustomRegistrationActivity.ScreenState.LOGIN, a.currentScreen);

        type(a, R.id.loginProjectInput, "prof_um");
        type(a, R.id.loginProjectPassword, "errada");
        click(a, R.id.loginProjectSubmit);
        // The submit button stays disabled while the request is in flight and is enabled again
        // once the failure dialog shows.
        assertFalse(a.projectSubmitButton.isEnabled());
        waitDialog(a, R.string.dialog_invalid_user);
        assertTrue(a.projectSubmitButton.isEnabled());

        type(a, R.id.loginProjectPassword, "segredo");
        click(a, R.id.loginProjectSubmit);
        run(() -> startedMain(a));
        // The session login is the account id, and the nickname is the account's nick.
        assertEquals("prof1", AppController.instance.apiClient.login);
        assertEquals("prof_um", AppController.instance.apiClient.nickname);
    }

    @Test
    public void backPressAndForgotLinks() {
        CustomRegistrationActivity a = open();
        // Back on the type selection screen neither finishes the activity nor changes the child.
        a.onBackPressed();
        assertEquals(0, a.viewAnimator.getDisplayedChild());
        assertFalse(a.isFinishing());

        click(a, R.id.btn_student);
        click(a, R.id.student_forgot_pwd_btn);
        // Each forgot link starts a chooser that wraps a view intent whose data is a URL string
        // resource.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent web = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(a.getString(R.string.url_third_part_forgot_password), web.getDataString());
        click(a, R.id.student_forgot_ra_btn);
        web = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(a.getString(R.string.url_third_part_forgot_user), web.getDataString());

        // Back from the student form returns to child 0, while back on CREATE_ACCOUNT stays on
        // child 3.
        a.onBackPressed();
        assertEquals(0, a.viewAnimator.getDisplayedChild());
        a.setScreen(CustomRegistrationActivity.ScreenState.CREATE_ACCOUNT);
        a.onBackPressed();
        assertEquals(3, a.viewAnimator.getDisplayedChild());
    }

    @Test
    public void aFreeAndATakenNickGiveTheirHintsAndRegistrationStoresTheNick() throws Exception {
        ApiServer.Account account = server.addAccount("2019002", "03-04-2005");
        // Another account holds tomado-am, so the nick "tomado" is taken; nicks are stored with
        // the -am suffix.
        server.addAccount("outro", "x").nick = "tomado-am";
        CustomRegistrationActivity a = open();
        click(a, R.id.btn_student);
        type(a, R.id.student_login_input, "2019002");
        type(a, R.id.student_password_input, "03042005");
        click(a, R.id.student_login_btn);
        // An account without a nick is sent to CREATE_ACCOUNT after login instead of the main
        // screen.
        run(() -> a.currentScreen == CustomRegistrationActivity.ScreenState.CREATE_ACCOUNT);

        type(a, R.id.registerNickThirdPart, "tom");
        // The too-short hint appears at once, but the availability hints come from the server and
        // need the clock to run.
        assertEquals(a.getString(R.string.nick_hint_too_short), a.nickErrorView.getText().toString());
        type(a, R.id.registerNickThirdPart, "tomado");
        run(() -> a.nickErrorView.getText().toString().equals(a.getString(R.string.nick_hint_unavailable)));
        type(a, R.id.registerNickThirdPart, "livre");
        run(() -> a.nickErrorView.getText().toString().equals(a.getString(R.string.nick_hint_available)));

        type(a, R.id.registerNameThirdPart, "Bea Silva");
        type(a, R.id.registerNickThirdPart, "tomado");
        // Submitting with a taken nick must bring up the duplicate dialog rather than register.
        click(a, R.id.registerSubmitThirdPart);
        waitDialog(a, R.string.nick_duplicate_message);

        type(a, R.id.registerNickThirdPart, "livre");
        click(a, R.id.registerSubmitThirdPart);
        run(() -> startedMain(a));
        // Registration stores the nick with the suffix on the server account and in ApiHelper.
        assertEquals("livre-am", account.nick);
        assertEquals("Bea Silva", account.name);
        assertEquals("livre-am", ApiHelper.instance.getString("api_client_nickname"));
    }

    @Test
    public void serverErrorsAndEmptyReplies() throws Exception {
        // Signing in with a null nick makes the screen open directly on child 3, the account
        // creation form.
        AppTestSupport.signIn(server, "2019004", "05-06-2007", null);
        CustomRegistrationActivity a = open();
        assertEquals(3, a.viewAnimator.getDisplayedChild());

        // Each field and cause pair maps to a dialog: an invalid nick, an expired token, or an
        // unrecognized cause on nick, which gives error 101. The later entry, which is not an
        // object, gives error 102.
        String[][] cases = {{"nick", "invalid"}, {"token", "expired"}, {"nick", "other"}};
        int[] messages = {R.string.invalid_nick_message, R.string.invitation_code_not_exist_message, R.string.unknow_error_101};
        for (int i = 0; i < cases.length; i++) {
            a.handleServerErrors(new JSONArray("[{\"field\":\"" + cases[i][0] + "\",\"cause\":\"" + cases[i][1] + "\"}]"));
            assertEquals(a.getString(messages[i]), dialog());
        }
        a.handleServerErrors(new JSONArray("[1]"));
        assertEquals(a.getString(R.string.unknow_error_102), dialog());

        // onErrorResponse chooses by errorMessage text: UnknownHostException gives the network
        // error, and ConnectException gives error 103.
        ApiRequest request = new ApiRequest("POST", "/", null);
        request.errorMessage = "java.net.UnknownHostException: mas";
        a.onErrorResponse(new ActivityEvent(), request);
        assertEquals(a.getString(R.string.networkError), dialog());
        request.errorMessage = "java.net.ConnectException: refused";
        a.onErrorResponse(new ActivityEvent(), request);
        assertEquals(a.getString(R.string.unknow_error_103), dialog());

        // an empty reply is a success: the nick it names is the user's
        request.errorMessage = "org.json.JSONException: End of input at character 0 of ";
        // The event carries the session token and, in userId, the nick that the empty reply is
        // taken to confirm.
        ActivityEvent params = new ActivityEvent();
        params.token = AppController.instance.apiClient.token;
        params.userId = "bia-am";
        a.onErrorResponse(params, request);
        assertTrue(startedMain(a));
        assertEquals("bia-am", AppController.instance.apiClient.nickname);

        // a server failure offers a retry, which asks for the user info again
        AppController.instance.apiClient.nickname = null;
        // The user info is gone and the server is stopped, so this registration fails with the
        // server error dialog.
        CustomRegistrationActivity b = open();
        AppTestSupport.stop(server);
        b.authService.registerUser("nova-am", "Nova", null, "05-06-2007", null, "05-06-2007");
        waitDialog(b, R.string.dialog_server_error);
        // The restart is reassigned to the field so that tearDown stops it, and the new session
        // token lets the retry succeed.
        server = AppTestSupport.startServer();
        ApiServer.Account account = server.addAccount("2019004", "05-06-2007");
        account.nick = "nova-am";
        AppController.instance.apiClient.token = server.openSession(account);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        run(() -> startedMain(b));
        assertEquals("nova-am", AppController.instance.apiClient.nickname);

        // the session is refused: the auth-failure dialog; wrong credentials: back to a new login screen
        AppController.instance.apiClient.token = "expired";
        AppController.instance.apiClient.nickname = null;
        CustomRegistrationActivity c = open();
        // An expired token makes the user info request fail, which must show the authentication
        // failure dialog.
        c.authService.api.fetchUserInfo("2019004", null, 0, 0);
        run(() -> "Falha na autenticação".equals(dialog()));
        // A wrong credentials error on password finishes the screen, starts a new
        // CustomRegistrationActivity and leaves no session ready.
        c.handleServerErrors(new JSONArray("[{\"field\":\"password\",\"cause\":\"wrong credentials\"}]"));
        assertTrue(c.isFinishing());
        assertEquals(CustomRegistrationActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
        assertFalse(AppController.instance.isSessionReady());
    }

    @Test
    public void termsAcceptedOpenTheMainScreenAndDeclinedExit() throws Exception {
        AppTestSupport.signIn(server, "2019005", "07-08-2009", "caio-am");
        // With no accepted terms version, opening the screen must start MyAcceptTerms for a
        // result.
        ApiHelper.instance.putString("accepted_terms_version", null);
        CustomRegistrationActivity a = Robolectric.buildActivity(CustomRegistrationActivity.class).setup().get();
        Intent terms = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MyAcceptTerms.class.getName(), terms.getComponent().getClassName());

        MyAcceptTerms accept = Robolectric.buildActivity(MyAcceptTerms.class, terms).setup().get();
        click(accept, R.id.terms_accept_btn);
        assertEquals(Activity.RESULT_OK, shadowOf(accept).getResultCode());
        assertEquals("1", ApiHelper.instance.getString("accepted_terms_version"));
        // Delivering RESULT_OK back to the registration screen must hand off to the main screen.
        shadowOf(a).receiveResult(terms, Activity.RESULT_OK, null);
        assertTrue(startedMain(a));

        MyAcceptTerms decline = Robolectric.buildActivity(MyAcceptTerms.class, terms).setup().get();
        click(decline, R.id.terms_decline_btn);
        // Declining returns MyAcceptTerms.RESULT_DECLINED, which the registration screen must
        // treat as a reason to exit.
        assertEquals(MyAcceptTerms.RESULT_DECLINED, shadowOf(decline).getResultCode());
        ApiHelper.instance.putString("accepted_terms_version", null);
        CustomRegistrationActivity b = open();
        // Turns System.exit into a SecurityException that carries the status, so the test can
        // assert exit 0 without the JVM stopping. The empty checkPermission lets every other check
        // pass, including the reset in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            shadowOf(b).receiveResult(terms, MyAcceptTerms.RESULT_DECLINED, null);
            fail("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        // The screen is expected to be finishing before it exits.
        assertTrue(b.isFinishing());
    }

    @Test
    public void theProgressDialogTimesOut() throws Exception {
        // A loopback socket with backlog 1 accepts connections but never answers, so the login
        // request hangs until the screen gives up.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ApiHelper.ChatSettings.setString("mas_server", "http://127.0.0.1:" + silent.getLocalPort());
            CustomRegistrationActivity a = open();
            a.setScreen(CustomRegistrationActivity.ScreenState.LOGIN);
            type(a, R.id.loginProjectInput, "prof_um");
            type(a, R.id.loginProjectPassword, "segredo");
            click(a, R.id.loginProjectSubmit);
            AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(progress instanceof ProgressDialog && progress.isShowing());
            // Advancing 61 s of fake time must close the progress dialog, show the server error
            // toast and enable the input again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            assertFalse(progress.isShowing());
            assertEquals(a.getString(R.string.dialog_server_error), ShadowToast.getTextOfLatestToast());
            assertTrue(a.projectInput.isEnabled());
        }
    }
}
