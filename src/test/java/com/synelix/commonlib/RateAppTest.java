/*
 * Tests the rate-app countdown kept in shared preferences: each counted start raises a retry
 * number, and when it reaches the current stage's limit the dialog shows and RateCallback runs.
 * The limits are preset small (2 for the first prompt, 1 after "no", 1 after "yes") so few starts
 * reach them. A start soon after leaving, as judged by LastLeaveTimeSingleton, is not counted.
 */
package com.synelix.commonlib;

import static com.synelix.commonlib.LocalBackend.pref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class RateAppTest {
    private int shown;
    /**
     * Counts how many times the library asked for the dialog.
     */
    private final CommonLib.RateCallback callback = () -> shown++;

    /**
     * Asserts that no dialog exists before each call, so a dialog can appear only on the last
     * start; returns it, or null if none came.
     */
    private MaterialDialog startUntilDialog(Activity game, int starts) {
        for (int i = 0; i < starts; i++) {
            assertNull("start " + i, ShadowDialog.getLatestDialog());
            CommonLib.updateRateAppCountdownOnStart(game, callback);
        }
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void rateDialogFollowsTheCountersOfEachStage() throws Exception {
        LocalBackend.serve("{}");
        // serve clears the leave time and no stop is recorded between starts, so each start here
        // is counted.
        pref().edit().putInt("pref_key_FirstRateAppCounter", 2).putInt("pref_key_RetryRateAppCounterClickNo", 1)
                .putInt("pref_key_RetryRateAppCounterClickYes", 1).commit();
        Activity game = LocalBackend.game();

        // Starts 0 and 1 are counted; the start that finds 2 shows the dialog.
        MaterialDialog dialog = startUntilDialog(game, 3);
        assertEquals(1, shown);
        assertEquals(3, pref().getInt("pref_key_RetryRateAppNumber", 0));
        // "No" sets status 2 and resets the number to 0; with the after-no limit of 1, the second
        // start below shows the dialog again.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals(2, pref().getInt("pref_key_RateAppStatus", 0));
        assertEquals(0, pref().getInt("pref_key_RetryRateAppNumber", -1));

        ShadowDialog.reset();
        dialog = startUntilDialog(game, 2);
        // "Yes" sets status 3, stores the current version code 1 and opens the market page.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(3, pref().getInt("pref_key_RateAppStatus", 0));
        assertEquals(1, pref().getInt("pref_key_RateAppYesVersion", 0));
        assertEquals("market://details?id=" + game.getPackageName(), shadowOf(game).getNextStartedActivity().getDataString());

        // Having said yes, the dialog comes back only for a higher version code.
        ShadowDialog.reset();
        // Three starts at version 1 show nothing; with versionCode raised to 2 the next start
        // shows it, the third time overall.
        assertNull(startUntilDialog(game, 3));
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).versionCode = 2;
        CommonLib.updateRateAppCountdownOnStart(game, callback);
        assertEquals(3, shown);
    }

    @Test
    public void aStartWithinThreeMinutesOfLeavingIsNotCounted() throws Exception {
        LocalBackend.serve("{}");
        Activity game = LocalBackend.game();
        // The stop records the leave time, so the start right after it falls within three minutes
        // and the number stays 1.
        CommonLib.updateRateAppCountdownOnStart(game, callback);
        CommonLib.updateRateAppCountdownOnStop(game);
        CommonLib.updateRateAppCountdownOnStart(game, callback);
        assertEquals(1, pref().getInt("pref_key_RetryRateAppNumber", 0));

        LastLeaveTimeSingleton leave = LastLeaveTimeSingleton.getInstance();
        long now = System.currentTimeMillis();
        // The difference is compared strictly with the limit: one second short of three minutes
        // after the recorded leave gives false, one second past gives true.
        assertFalse(leave.isDateLater(new Date(now + CommonLib.THREE_MINUTES - 1000), CommonLib.THREE_MINUTES));
        assertTrue(leave.isDateLater(new Date(now + CommonLib.THREE_MINUTES + 1000), CommonLib.THREE_MINUTES));
    }
}
