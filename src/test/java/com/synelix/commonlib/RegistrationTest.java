/*
 * Tests client registration against the local backend: what ProcessRegister sends, when a reply
 * counts as success, and which entry points trigger it, namely InitActivity on launch,
 * ReferrerReceiver and UtmIntentService. utmFrom is "app" for the activity and direct calls here
 * and "service" for the referrer receiver. registered waits for exactly one register request and
 * returns its body.
 */
package com.synelix.commonlib;

import static com.synelix.commonlib.LocalBackend.pref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import app.free.download.game.balance.ball.zombie.crash.InitActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.AppHost;
import host.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private JSONObject registered(BackendStub server) throws Exception {
        assertTrue(AppHost.idleUntil(() -> server.received("/prod/client/register").size() == 1));
        return server.received("/prod/client/register").get(0).json();
    }

    @Test
    public void successReplyMarksRegisteredAndRetryTimeCountsAttempts() throws Exception {
        BackendStub server = LocalBackend.serve("{}");
        // Without a device id the server answers no success: registration stays pending.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        // Two calls in a row must produce a single request, which the 500 ms idle below leaves
        // time to disprove.
        CommonLib.ProcessRegister(app, "app");
        CommonLib.ProcessRegister(app, "app");
        JSONObject first = registered(server);
        assertEquals("app", first.getString("utmFrom"));
        // The first attempt has retryTime 0 and no utmString, since none is stored.
        assertEquals(0, first.getInt("retryTime"));
        assertTrue(first.getLong("installedTime") > 0);
        assertFalse(first.has("utmString"));
        LocalBackend.idleFor(500);
        assertEquals(1, server.received("/prod/client/register").size());
        assertFalse(pref().getBoolean("pref_key_IsSuccessRegister", false));

        // Serving again restores the device id and resets per-process state; retryTime 1 shows the
        // failed attempt was counted in preferences, which serve leaves as they are.
        server = LocalBackend.serve("{}");
        CommonLib.ProcessRegister(app, "app");
        JSONObject second = registered(server);
        assertEquals(1, second.getInt("retryTime"));
        assertEquals(app.getPackageName(), second.getString("appId"));
        assertTrue(AppHost.idleUntil(() -> pref().getBoolean("pref_key_IsSuccessRegister", false)));
        // The backend stub keeps registered clients keyed by uuid.
        assertTrue(server.clients.containsKey("test-device"));
    }

    @Test
    public void initRegistersAtOnceWithUtmAndOnlyADayAfterInstallWithout() throws Exception {
        BackendStub server = LocalBackend.serve("{}");
        // Installed one hour ago with no UTM string: the launch fetches config but sends no
        // registration, even after 300 ms.
        pref().edit().putLong("pref_key_Installed_Time", System.currentTimeMillis() - 3600000).commit();
        Robolectric.buildActivity(InitActivity.class).setup();
        assertTrue(AppHost.idleUntil(() -> server.received("/prod/client/getconfig").size() == 1));
        LocalBackend.idleFor(300);
        assertEquals(0, server.received("/prod/client/register").size());

        BackendStub dayLater = LocalBackend.serve("{}");
        // 86400001 ms is one day plus 1 ms, and a further minute puts the install past a day, so
        // the launch registers with utmFrom "app".
        pref().edit().putLong("pref_key_Installed_Time", System.currentTimeMillis() - 86400001 - 60000).commit();
        Robolectric.buildActivity(InitActivity.class).setup();
        assertEquals("app", registered(dayLater).getString("utmFrom"));

        BackendStub withUtm = LocalBackend.serve("{}");
        // Clearing preferences drops the install time, and a stored UTM string makes the launch
        // register at once, carrying that string.
        pref().edit().clear().putString("pref_key_UTM_String", "utm_source=ad").commit();
        Robolectric.buildActivity(InitActivity.class).setup();
        assertEquals("utm_source=ad", registered(withUtm).getString("utmString"));
    }

    @Test
    public void referrerIsStoredAndRegistered() throws Exception {
        BackendStub server = LocalBackend.serve("{}");
        // The install referrer broadcast stores its "referrer" extra as the UTM string and
        // registers with utmFrom "service".
        new ReferrerReceiver().onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=store"));
        assertEquals("utm_source=store", pref().getString("pref_key_UTM_String", null));
        JSONObject body = registered(server);
        assertEquals("utm_source=store", body.getString("utmString"));
        assertEquals("service", body.getString("utmFrom"));
    }

    @Test
    public void utmServiceStoresTheStringAndRegisters() throws Exception {
        BackendStub server = LocalBackend.serve("{}");
        // onHandleIntent is called directly on the created service; it stores the "utmString"
        // extra and registers with it.
        UtmIntentService service = Robolectric.buildService(UtmIntentService.class).create().get();
        service.onHandleIntent(new Intent().putExtra("utmString", "utm_source=web"));
        assertEquals("utm_source=web", pref().getString("pref_key_UTM_String", null));
        assertEquals("utm_source=web", registered(server).getString("utmString"));
    }
}
