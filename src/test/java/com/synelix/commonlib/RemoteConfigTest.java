/*
 * Tests how CommonLib acts on the remote config it fetches at start. Each test hands LocalBackend
 * a config keyed by the app's package name, starts the library through InitActivity or through
 * CommonLib.init on LocalBackend.game(), and then runs the main looper through AppHost.idleUntil
 * until a dialog or a stored value appears. The tests then check the dialog's text, the store link
 * that its positive button opens, the callback calls recorded in told, and the rate counters read
 * back through pref().
 */
package com.synelix.commonlib;

import static com.synelix.commonlib.LocalBackend.pref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import app.free.download.game.balance.ball.zombie.crash.InitActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import host.AppHost;
import host.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
    private static final String APP = "app.free.download.game.balance.ball.zombie.crash";
    /**
     * Records each callback call in order, so exactly one optional call prints as "[optional]";
     * JUnit builds a new instance for each test, so the list starts empty.
     */
    private final List<String> told = new ArrayList<>();
    private final CommonLib.InitCallback callback = new CommonLib.InitCallback() {
        @Override
        public void onShowForceUpdate() {
            told.add("forced");
        }

        @Override
        public void onShowOptionalUpdate() {
            told.add("optional");
        }
    };

    /**
     * Fails the test if no dialog appears within idleUntil's ten-second bound; a dialog of any
     * other class gives a ClassCastException here.
     */
    private static MaterialDialog dialog() throws Exception {
        assertTrue(AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null));
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void forcedUpdateFromInitActivityOpensTheGivenApp() throws Exception {
        LocalBackend.serve("{config: {'" + APP + "': {forcedUpdateVersion: 1, forcedUpdateAppId: 'com.example.newer', firstRateAppCount: 6}}}");
        // InitActivity passes no callback: the dialog shows all the same.
        InitActivity activity = Robolectric.buildActivity(InitActivity.class).setup().get();
        MaterialDialog dialog = dialog();
        assertEquals(activity.getString(R.string.commonlib_forced_update_text), dialog.getContentView().getText().toString());
        shadowOf(activity).getNextStartedActivity();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("market://details?id=com.example.newer", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(6, pref().getInt("pref_key_FirstRateAppCounter", 0));
        assertEquals(-1, pref().getInt("pref_key_RetryRateAppCounterClickNo", 0));
    }

    @Test
    public void optionalUpdateOpensItsOwnAppIdAndStoresRateCounters() throws Exception {
        // Both app ids are present, but forcedUpdateVersion is 0, so the optional dialog is
        // expected and its positive button must open optionalUpdateAppId, not forcedUpdateAppId.
        LocalBackend.serve("{config: {'" + APP + "': {forcedUpdateVersion: 0, forcedUpdateAppId: 'com.example.newer', optionalUpdateVersion: 1,"
                + " optionalUpdateAppId: 'com.example.other', firstRateAppCount: 6, clickNoRateAppCount: 4, clickYesRateAppCount: 20}}}");
        Activity game = LocalBackend.game();
        CommonLib.init(game, true, true, callback);
        MaterialDialog dialog = dialog();
        assertEquals(game.getString(R.string.commonlib_optional_update_text), dialog.getContentView().getText().toString());
        // Exactly one optional call and no forced call.
        assertEquals("[optional]", told.toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("market://details?id=com.example.other", shadowOf(game).getNextStartedActivity().getDataString());
        assertEquals(6, pref().getInt("pref_key_FirstRateAppCounter", 0));
        assertEquals(4, pref().getInt("pref_key_RetryRateAppCounterClickNo", 0));
        assertEquals(20, pref().getInt("pref_key_RetryRateAppCounterClickYes", 0));
    }

    @Test
    public void withoutProcessingNoDialogShowsAndRateCountersAreOff() throws Exception {
        BackendStub server = LocalBackend.serve("{config: {'" + APP + "': {forcedUpdateVersion: 1, firstRateAppCount: 6, clickNoRateAppCount: 4}}}");
        CommonLib.init(LocalBackend.game(), false, false, callback);
        // The config arrives asynchronously, so the test waits for the first counter to turn -1 as
        // the sign that it was handled, and the 6 in the config is not stored.
        assertTrue(AppHost.idleUntil(() -> pref().getInt("pref_key_FirstRateAppCounter", 0) == -1));
        assertEquals(-1, pref().getInt("pref_key_RetryRateAppCounterClickNo", 0));
        assertEquals(-1, pref().getInt("pref_key_RetryRateAppCounterClickYes", 0));
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(told.isEmpty());
        // The config is still fetched exactly once, even though neither a dialog nor the counters
        // come from it.
        assertEquals(1, server.received("/prod/client/getconfig").size());
    }
}
