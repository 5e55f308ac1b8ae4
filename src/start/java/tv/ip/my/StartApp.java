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
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import app.chat.client.db.ApiHelper;
import app.controller.AppConfig;
import app.controller.AppController;
import stubs.api.ApiServer;
import stubs.api.Json;

/**
 * The start command (not a test): does the host's part and no more. It starts the stand-in API
 * server on a loopback port, points the app's settings at it, signs a user in, sends the launcher
 * intent into the launcher activity under Robolectric, prints the texts the screen shows and
 * writes a picture of it to target/start-screen.png.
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
            signIn(server);

            Context app = RuntimeEnvironment.getApplication();
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> screen = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();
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

    /** The app's server settings point at the stand-in server (the API, the content and the web tab's page). */
    static void pointSettingsAt(ApiServer server) {
        for (String key : new String[]{"mas_server", "content_server_key", "quiz_server"}) {
            ApiHelper.ChatSettings.setString(key, server.url());
        }
        AppConfig config = AppController.instance.config;
        config.sipUrl = server.url();
        config.contentUrl = server.url();
        config.quizUrl = server.url();
    }

    /**
     * SIGN-IN. For now the user is signed in as the login screen leaves it (AppTestSupport.signIn);
     * once the login screen is in, this is where the runner signs in through it instead.
     */
    static void signIn(ApiServer server) {
        ApiServer.Account account = AppTestSupport.signIn(server, "12345678909", "01-02-2003", "ana-am");
        account.name = "Ana Souza";
        account.rooms.add(Json.object("id", "turma-7a", "title", "7º ano A - Matemática", "priority", 1));
        account.rooms.add(Json.object("id", "turma-8b", "title", "8º ano B - Ciências", "priority", 2));
        account.channels.add(Json.object("id", "aula-ao-vivo", "title", "Aula ao vivo"));
    }

    /** Lets the screen take the server's replies and lay itself out. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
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
