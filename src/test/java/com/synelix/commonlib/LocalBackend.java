package com.synelix.commonlib;

import android.provider.Settings;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;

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
        setStatic(CommonLib.class, "isThisTimeRegister", false);
        setStatic(LastLeaveTimeSingleton.class, "lastLeaveTime", null);
        return server;
    }

    static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(name.equals("lastLeaveTime") ? LastLeaveTimeSingleton.getInstance() : null, value);
    }
}
