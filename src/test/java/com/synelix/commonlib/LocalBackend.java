package com.synelix.commonlib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.google.firebase.MessagingUnityPlayerActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;

import host.AppHost;
import host.BackendStub;

/**
 * The backend's stand-in for the tests: started once, with the app's requests pointed at it, given
 * each test's own data. Also clears the per-process state that a real process starts without.
 */
public final class LocalBackend {
    private static BackendStub server;

    public static BackendStub serve(String json) throws Exception {
        if (server == null) {
            server = new BackendStub(new JSONObject(), new File("stubs/host"));
            System.setProperty("commonlib.server", server.origin());
        }
        server.setData(new JSONObject(json));
        server.clear();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        set(CommonLib.class, null, "isThisTimeRegister", false);
        set(LastLeaveTimeSingleton.class, LastLeaveTimeSingleton.getInstance(), "lastLeaveTime", null);
        CommonLib.alertDialog = null;
        CommonLib.iaaUrl = null;
        return server;
    }

    /** The game's activity, which calls the library's public methods. */
    public static Activity game() {
        return Robolectric.buildActivity(MessagingUnityPlayerActivity.class).setup().get();
    }

    public static SharedPreferences pref() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.synelix.commonlib", Context.MODE_PRIVATE);
    }

    /** Runs the main looper for the given time, so that replies that may come have come. */
    public static void idleFor(long millis) throws Exception {
        long until = System.currentTimeMillis() + millis;
        AppHost.idleUntil(() -> System.currentTimeMillis() > until);
    }

    private static void set(Class<?> type, Object owner, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
}
