/*
 * Launches InitActivity under Robolectric against the local backend and checks its first-run
 * effects: a FrameLayout as the content root, a start of MessagingUnityPlayerActivity, exactly one
 * config request, an install time written once, and one "New User" analytics log carrying the
 * country. A second launch in the same test checks that neither the install time nor the new-user
 * log is repeated.
 */
package app.free.download.game.balance.ball.zombie.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.firebase.MessagingUnityPlayerActivity;
import com.synelix.commonlib.LocalBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import host.AppHost;
import host.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class InitActivityTest {
    @Test
    public void launchRunsInitAndStartsThePlayerActivity() throws Exception {
        // serve resets CommonLib's per-process state and points requests at the stub, so it has to
        // run before the activity is built.
        BackendStub server = LocalBackend.serve("{}");
        ActivityController<InitActivity> controller = Robolectric.buildActivity(InitActivity.class).setup();
        InitActivity activity = controller.get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof FrameLayout);
        assertEquals(MessagingUnityPlayerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The config request arrives asynchronously, so the main looper is run until exactly one
        // has been received; the assert fails if idleUntil reports false.
        assertTrue(AppHost.idleUntil(() -> server.received("/prod/client/getconfig").size() == 1));

        // First run: the install time is stored once, and the new user is reported with the country.
        SharedPreferences pref = activity.getSharedPreferences("com.synelix.commonlib", Context.MODE_PRIVATE);
        long installedTime = pref.getLong("pref_key_Installed_Time", -1);
        assertTrue(installedTime > 0);
        // The second launch must keep the stored time and add no second "New User" log, which the
        // count of 1 below checks.
        Robolectric.buildActivity(InitActivity.class).setup();
        assertEquals(installedTime, pref.getLong("pref_key_Installed_Time", -1));
        assertEquals(1, ShadowLog.getLogsForTag("Answers").stream()
                .filter(log -> log.msg.equals("CommonLib New User {country=us}")).count());
    }
}
