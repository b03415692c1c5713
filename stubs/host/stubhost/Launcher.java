/*
 * Stand-in for the Android host and its user, for README's start command. It starts the stub
 * update server on stubs/data, runs LaunchActivity under Robolectric with an invite link, does the
 * user's part (agree, grant, confirm) and prints what each screen shows until MainActivity shows
 * the game page. Its static helpers drive the app for the tests too.
 */
package stubhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.briratix.ball8game.LaunchActivity;
import com.briratix.ball8game.MainActivity;
import com.briratix.ball8game.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        UpdateServer server = new UpdateServer(new File("stubs/data"));
        System.setProperty("ball8game.server", server.url());
        try {
            // A device has an ANDROID_ID; the host gives this one.
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "8ba11d3v1ce0001");
            Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("ball8game://invite?room=8"));
            LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class, launch).setup().get();
            String[] shown = {""};
            Intent[] game = {null};
            idleUntil(() -> {
                String screen = "screen: " + texts(activity.getWindow().getDecorView()) + dialogText();
                if (!screen.equals(shown[0])) System.out.println(shown[0] = screen);
                // Every showing dialog is confirmed at once, where a real user could also cancel
                // or decline it.
                if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
                    clickOk();
                }
                grantRequested(activity);
                game[0] = startedActivity(activity, MainActivity.class);
                return game[0] != null || activity.isFinishing();
            }, 60);
            if (game[0] == null) throw new AssertionError("MainActivity was not started");
            System.out.println("game folder: " + Arrays.toString(new File(activity.getFilesDir(), "game").list()));
            System.out.println("started MainActivity with " + game[0].getData()
                    + " isHasUpdate=" + game[0].getBooleanExtra("isHasUpdate", false));
            MainActivity main = Robolectric.buildActivity(MainActivity.class, game[0]).setup().get();
            ViewGroup content = main.findViewById(android.R.id.content);
            System.out.println("MainActivity shows " + shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
        } finally {
            server.stop();
        }
    }

    /** The next started activity's intent if it is for target; other intents are passed over. */
    public static Intent startedActivity(Activity activity, Class<?> target) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(target.getName())) return intent;
        }
        return null;
    }

    /** Runs the main looper, letting background threads work, until done holds or time runs out. */
    public static boolean idleUntil(BooleanSupplier done, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        return true;
    }

    /** The texts of the visible text views below view, joined with " | ". */
    public static String texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return String.join(" | ", texts);
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The texts of the showing dialog, or "". */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return "";
        return "  [dialog] " + texts(dialog.getWindow().getDecorView());
    }

    /** Taps the showing dialog's OK button (btn_alert_update_ok, or an AlertDialog's positive). */
    public static void clickOk() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View ok = dialog.findViewById(R.id.btn_alert_update_ok);
        if (ok == null) ok = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
        ok.performClick();
    }

    /** Grants what the activity last asked for and delivers the answer. */
    public static void grantRequested(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || activity.checkSelfPermission(request.requestedPermissions[0]) == PackageManager.PERMISSION_GRANTED) return;
        System.out.println("granting " + Arrays.toString(request.requestedPermissions));
        // Every requested permission is granted without a prompt, where Android shows its own
        // permission dialog and the user may deny.
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        // A new int array holds only zeros, and PERMISSION_GRANTED is 0, so every entry reads as
        // granted. On a device Android delivers this result after the user answers; here it is
        // passed to the activity directly.
        int[] granted = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
    }
}
