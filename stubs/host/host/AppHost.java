/*
 * The host's part of the start, standing in for the device: runs InitActivity in Robolectric against
 * the backend's stand-in (BackendStub, with the sample data in stubs/host/backend.json), printing the
 * app's log lines, the requests the server received, the dialog the app showed and the activity it
 * started. Started by `mvn -q test -Dtest=AppHost`; the test run doesn't pick it up.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import app.free.download.game.balance.ball.zombie.crash.InitActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    /** Runs the main looper until the condition holds, for ten seconds at the most. */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        return true;
    }

    /** Starts the backend's stand-in with stubs/host/backend.json and points the app at it. */
    public static BackendStub startBackend() throws Exception {
        File data = new File("stubs/host/backend.json");
        BackendStub server = new BackendStub(new JSONObject(new String(Files.readAllBytes(data.toPath()))), data.getParentFile());
        System.setProperty("commonlib.server", server.origin());
        System.out.println("== backend stand-in at " + server.origin());

        // A device has an id of its own; Robolectric's has none.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "host-device-1");
        return server;
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        BackendStub server = startBackend();
        InitActivity activity = Robolectric.buildActivity(InitActivity.class).setup().get();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);

        System.out.println("== requests the server received:");
        for (BackendStub.Received r : server.received()) System.out.println("  " + r);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof MaterialDialog) {
            TextView content = ((MaterialDialog) dialog).getContentView();
            System.out.println("== dialog shown: \"" + content.getText() + "\" ["
                    + ((MaterialDialog) dialog).getActionButton(DialogAction.POSITIVE).getText() + "] ["
                    + ((MaterialDialog) dialog).getActionButton(DialogAction.NEGATIVE).getText() + "]");
        } else {
            System.out.println("== no dialog shown");
        }
        Intent started = shadowOf(activity).getNextStartedActivity();
        System.out.println("== InitActivity started: " + (started == null ? "nothing" : started.getComponent().getClassName()));
        server.stop();
    }
}
