package com.synelix.commonlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

/**
 * Receives the install intent, stores its referrer string in
 * SharedPreferences and then triggers registration.
 * <p>
 * This receiver must be declared in the AndroidManifest to receive the intent.
 */
public class ReferrerReceiver extends BroadcastReceiver {

    // UTM parameter names.

    public static final String UTM_SOURCE = "utm_source";
    public static final String UTM_MEDIUM = "utm_medium";
    public static final String UTM_TERM = "utm_term";
    public static final String UTM_CONTENT = "utm_content";
    public static final String UTM_CAMPAIGN = "utm_campaign";
    private final String[] sources =
            {UTM_CAMPAIGN, UTM_SOURCE, UTM_MEDIUM, UTM_TERM, UTM_CONTENT};

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Stores the referrer string in SharedPreferences if the intent
        // contains one.

        Log.v("ReferrerReceiver", "onReceive");
        // Both the extras and the "referrer" string must be present. Otherwise preferences are
        // left unchanged and registration is not started.
        Bundle extras = intent.getExtras();
        if (null != extras) {
            String utmString = extras.getString("referrer");
            if (null != utmString) {
                Log.v("ReferrerReceiver", "onReceive utmString = " + utmString);
                SharedPreferences pref =
                        context.getSharedPreferences(context.getString(R.string.lib_shared_pref_name),
                                Context.MODE_PRIVATE);
                SharedPreferences.Editor sharedPreferencesEditor = pref.edit();
                // commit() writes synchronously, so the referrer is saved before registration
                // starts.
                sharedPreferencesEditor.putString(context.getString(R.string.pref_key_UTM_String), utmString).commit();

                // Registration runs each time a referrer arrives, including repeated broadcasts.
                CommonLib.ProcessRegister(context, "service");
            }
        }
    }

}
