package tv.ip.my;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import app.chat.client.db.ApiHelper;
import app.controller.AppConfig;
import app.controller.AppController;
import stubs.api.ApiServer;
import stubs.api.Json;
import tv.ip.aulaam.R;
import tv.ip.my.activities.CustomRegistrationActivity;
import tv.ip.my.activities.MyAcceptTerms;
import tv.ip.my.activities.MyMainActivity;

/**
 * The start command (not a test): does the host's part and no more. It starts the stand-in API
 * server on a loopback port with a user it knows, points the app's settings at it, sends the
 * launcher intent into the launcher activity under Robolectric and opens the screens the app
 * starts, on which the user signs in (-Dstart.login=CODE -Dstart.password=DD-MM-AAAA), then prints
 * the texts the main screen shows and writes a picture of it to target/start-screen.png.
 * <p>
 * mvn -q -B test -Dtest=StartApp [-Dstart.port=PORT]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        ApiServer server = new ApiServer(Integer.getInteger("start.port", 0)).start();
        try {
            pointSettingsAt(server);
            addUser(server);

            Context app = RuntimeEnvironment.getApplication();
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = signIn(open(launcher));
            settle();

            System.out.println("API server: " + server.url());
            System.out.println("Screen: " + activity.getClass().getName());
            printTexts(activity.getWindow().getDecorView());
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    System.out.println("Dialog over the screen:");
                    printTexts(dialog.getWindow().getDecorView());
                }
            }
            File png = new File(System.getProperty("basedir", "."), "target/start-screen.png");
            writePng(activity.getWindow().getDecorView(), png);
            System.out.println("Picture: " + png.getPath());
        } finally {
            server.stop();
        }
    }

    /** Starts the screen an intent names, as Android does (one that finishes in onCreate goes no further). */
    static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).create();
        return controller.get().isFinishing() ? controller.get() : controller.start().postCreate(null).resume().visible().get();
    }

    /** The app's server settings point at the stand-in server (the API, the content and the web tab's page). */
    static void pointSettingsAt(ApiServer server) {
        for (String key : new String[]{"mas_server", "content_server_key", "quiz_server"}) {
            ApiHelper.ChatSettings.setString(key, server.url());
        }
        AppConfig config = AppController.instance.config;
        config.masUrl = server.url();
        config.contentUrl = server.url();
        config.quizUrl = server.url();
    }

    /** The user the stand-in server knows: a student with a code, a birth date and a nick, two classes and a channel. */
    static void addUser(ApiServer server) {
        ApiServer.Account account = server.addAccount(LOGIN, BIRTH_DATE);
        account.nick = "ana-am";
        account.name = "Ana Souza";
        account.rooms.add(Json.object("id", "turma-7a", "title", "7º ano A - Matemática", "priority", 1));
        account.rooms.add(Json.object("id", "turma-8b", "title", "8º ano B - Ciências", "priority", 2));
        account.channels.add(Json.object("id", "aula-ao-vivo", "title", "Aula ao vivo"));
    }

    static final String LOGIN = System.getProperty("start.login", "2019001");
    static final String BIRTH_DATE = System.getProperty("start.password", "01-02-2003");

    /**
     * SIGN-IN: the app opens the screens it needs until the main screen (the login screen, the terms of
     * use); on them the user does what a person would: accepts the terms, chooses "student", types the
     * code and the birth date and logs in.
     */
    static Activity signIn(Activity activity) throws Exception {
        Activity requester = null;
        Intent request = null;
        for (int step = 0; step < 12 && !(activity instanceof MyMainActivity && !activity.isFinishing()); step++) {
            if (activity instanceof MyAcceptTerms) {
                activity.findViewById(R.id.terms_accept_btn).performClick();
                shadowOf(requester).receiveResult(request, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            } else if (activity instanceof CustomRegistrationActivity && ApiHelper.instance.getString("accepted_terms_version") != null) {
                activity.findViewById(R.id.btn_student).performClick();
                ((EditText) activity.findViewById(R.id.student_login_input)).setText(LOGIN);
                ((EditText) activity.findViewById(R.id.student_password_input)).setText(BIRTH_DATE.replace("-", ""));
                activity.findViewById(R.id.student_login_btn).performClick();
            }
            settle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                if (MyAcceptTerms.class.getName().equals(next.getComponent().getClassName())) {
                    requester = activity;
                    request = next;
                }
                activity = open(next);
            }
        }
        return activity;
    }

    /** Lets the screen take the server's replies and lay itself out. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println("  " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    static void writePng(View view, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
