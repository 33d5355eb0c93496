package com.synelix.commonlib;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * This follows the same store-then-register flow as ReferrerReceiver, but it reads the "utmString"
 * extra. IntentService runs it on a worker thread.
 */
public class UtmIntentService extends IntentService {

    private final String systemUrl = "https://api.service.example/prod/client/fillutminfo";

    public UtmIntentService() {
        super("UtmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.v("UtmIntentService", "onHandleIntent");
        if (intent != null) {
            String utmString = intent.getStringExtra("utmString");
            // A missing extra means nothing is stored and registration is skipped.
            if (null != utmString) {
                Log.v("UtmIntentService", "onHandleIntent utmString = " + utmString);
                Context context = getApplicationContext();
                SharedPreferences pref =
                        context.getSharedPreferences(context.getString(R.string.lib_shared_pref_name),
                                Context.MODE_PRIVATE);
                SharedPreferences.Editor sharedPreferencesEditor = pref.edit();
                // commit() blocks, which is acceptable here because this runs off the main thread.
                sharedPreferencesEditor.putString(context.getString(R.string.pref_key_UTM_String), utmString).commit();

                CommonLib.ProcessRegister(this, "service");
            }
        }

    }
}
