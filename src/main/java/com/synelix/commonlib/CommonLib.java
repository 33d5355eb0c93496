package com.synelix.commonlib;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonLib
{
    public static final String TAG = "CommonLib";
    public static final String Version = "0.27.3";
    /**
     * Sent as commonLibVersion in both request bodies built by getAppInfoCollectionQueryUrl and
     * getConfigCollectionQueryUrl, so the server can tell which library code made the request.
     */
    public static final int VersionToPYU = 7;

    /**
     * Both flags are set by updateRateAppCountdownOnStart, and activityIsRunning is cleared by
     * updateRateAppCountdownOnStop. The IAA show listeners add an isActivityRunning value only
     * once hasCallOnStart is true, so an app that never wires the lifecycle calls sends events
     * without that key.
     */
    private static boolean hasCallOnStart = false;
    private static boolean activityIsRunning = false;
    /**
     * Three minutes in milliseconds: 3 × 60 × 1000 = 180000. It is passed to
     * LastLeaveTimeSingleton.isDateLater in updateRateAppCountdownOnStart to decide whether a
     * start advances the rate countdown.
     */
    static final int THREE_MINUTES = 180000;

    /**
     * Created in init. It stays null if init was never called or if creating it threw; the
     * one-argument logEvent checks for null and the map overload catches the resulting exception.
     */
    private static AppEventsLogger logger;

    /**
     * Set by getIaa just before the request is sent, and subtracted in handleIaa to report fetch
     * time in the gotIaa event. Example: set at 10000 ms, response handled at 10750 ms, the logged
     * value is 750.
     */
    private static long fetchIaaTime = 0L;

    /**
     * Title and URL of the last web IAA that handleIaa accepted. showIaa reads them, so they stay
     * null until a fetch has produced a non-empty URL in this process.
     */
    public  static String iaaTitle;
    public  static String iaaUrl;
    /**
     * Set to true by handleIaa each time it accepts a web IAA. showIaaDialog attaches its logging
     * show and dismiss listeners only while this is true. Nothing in this class sets it back to
     * false.
     */
    public  static boolean isNotGetWithId = false;

    /**
     * Guards ProcessRegister so the request goes out at most once per process. It is set before
     * the request is sent and nothing here clears it, so a failed attempt waits for the next
     * process.
     */
    private static Boolean isThisTimeRegister = false;

    /**
     * Image-IAA fields filled by handleIaa from the latest IAA response and read by showIaa.
     * Because optString turns missing keys into empty strings, after handleIaa these are never
     * null, only possibly blank.
     */
    private static String imageUrl, acceptBtnText, acceptBtnTextColor, acceptBtnBgColor, cancelBtnTextColor, cancelBtnBgColor, marketUrl, iaaName, appFrom, appTo, variantName;
    /**
     * True only when handleIaa found all seven required image fields non-blank. showIaa uses it to
     * choose the image dialog over the web dialog.
     */
    private static boolean isImageIaa = false;

    private static int DEFAULT_RATE_DIALOG_FIRST_SHOW_COUNT = 6;
    private static int DEFAULT_RATE_DIALOG_RETRY_COUNT = 6;
    /**
     * Values stored under pref_key_RateAppStatus: START before any answer, CLICK_NO after the Not
     * now button, CLICK_YES after OK. updateRateAppCountdown uses the stored status to pick which
     * counter threshold applies.
     */
    private static int RATE_APP_STATUS_START = 1;
    private static int RATE_APP_STATUS_CLICK_NO = 2;
    private static int RATE_APP_STATUS_CLICK_YES = 3;

    public static void init(Activity activity, boolean processUpdate, boolean processRateApp, InitCallback callback)
    {
        try
        {
            // Logger creation is wrapped so a failure leaves logger null instead of stopping init;
            // the rest of init still runs.
            logger = AppEventsLogger.newLogger(activity);
        }
        catch (Exception ignored)
        {}

        //First Run Checking
        SharedPreferences sharedPref = activity.getSharedPreferences(activity.getString(R.string.lib_shared_pref_name), Context.MODE_PRIVATE);
        // A stored value of -1 marks a first run, because no install time has been written yet.
        long installedTime = sharedPref.getLong(activity.getString(R.string.pref_key_Installed_Time), -1);
        long now = System.currentTimeMillis();
        if (installedTime == -1)
        {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putLong(activity.getResources().getString(R.string.pref_key_Installed_Time), now);
            // commit writes the install time synchronously, unlike the apply calls used elsewhere
            // in this class.
            editor.commit();
            Map<String, Object> params = new HashMap<>();
            params.put("country", getCountry(activity));
            // Sent once per install, on the run that first stores the install time, with the
            // country from getCountry.
            CommonLib.logEvent("CommonLib New User", params);
        }

        // Registration is attempted on each init until a success response sets this flag in
        // ProcessRegister's callback.
        boolean isSuccessRegister = sharedPref.getBoolean(activity.getString(R.string.pref_key_IsSuccessRegister), false);
        if (!isSuccessRegister)
        {
            String utm = sharedPref.getString(activity.getString(R.string.pref_key_UTM_String), null);
            if (utm != null)
            {
                // A stored UTM string lets registration start at once, even on the first run.
                ProcessRegister(activity, "app");
            }
            else
            {
                // On a first run installedTime is still the -1 read above, since the write does
                // not update the local, so a first run without a UTM string never registers.
                // Example: installed at hour 0, an init at hour 23 does nothing, an init at hour
                // 25 registers.
                if (installedTime != -1)
                {
                    // Without a UTM string, registration waits until at least a day after the
                    // recorded install time.
                    if (now - installedTime > DateUtils.DAY_IN_MILLIS)
                    {
                        ProcessRegister(activity, "app");
                    }
                }
            }
        }

        // Config is requested on every init, whatever happened with registration.
        processConfig(activity, processUpdate, processRateApp, callback);
    }

    /**
     * Sends the registration request at most once per process and records success in preferences.
     * The body starts from getConfigCollectionQueryUrl and adds the install time, the UTM string
     * when one is stored, the caller's source label as utmFrom and the attempt count. init passes
     * "app" as the source.
     */
    public static void ProcessRegister(Context context, String from)
    {
        if (!isThisTimeRegister)
        {
            isThisTimeRegister = true;

            InternetHelper.Register.AsyncResponse responseRegister = new InternetHelper.Register.AsyncResponse()
            {
                @Override
                public void processCallBack(JSONObject result)
                {
                    // optBoolean gives false for a missing key, so only an explicit true marks
                    // success; anything else leaves the flag false and a later process tries
                    // again.
                    boolean success = result.optBoolean("success");
                    if (success)
                    {
                        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.lib_shared_pref_name), Context.MODE_PRIVATE);
                        sharedPref.edit().putBoolean(context.getString(R.string.pref_key_IsSuccessRegister), true).apply();
                    }
                }
            };

            JSONObject mJSONObjectRegister = getConfigCollectionQueryUrl(context);
            SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.lib_shared_pref_name), Context.MODE_PRIVATE);
            long installedTime = sharedPref.getLong(context.getString(R.string.pref_key_Installed_Time), -1);
            // Falls back to the current time when no install time was stored.
            if (installedTime == -1) installedTime = System.currentTimeMillis();
            // retryTime counts earlier attempts: 0 on the first send, then 1, 2 and so on, because
            // the stored value is bumped below before the request goes out.
            int retryTime = sharedPref.getInt(context.getString(R.string.pref_key_retryTime), 0);
            String utmString = sharedPref.getString(context.getString(R.string.pref_key_UTM_String), null);

            try
            {
                mJSONObjectRegister.put("installedTime", installedTime);
                if (utmString != null) mJSONObjectRegister.put("utmString", utmString);
                mJSONObjectRegister.put("utmFrom", from);
                mJSONObjectRegister.put("retryTime", retryTime);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            // Incremented before executing the request, so an attempt is counted even when its
            // response never arrives or reports failure.
            sharedPref.edit().putInt(context.getString(R.string.pref_key_retryTime), retryTime + 1).apply();

            new InternetHelper.Register(responseRegister).execute(context, mJSONObjectRegister);
        }
    }

    /**
     * Sends a request to link once per install through InternetHelper.UrlClickTask. The first-open
     * flag is cleared right after the task is started, not when it succeeds, so a failed request
     * is not retried on later calls.
     */
    public static void pokeWebLinkAtFirstTime(Context context, String link)
    {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.lib_shared_pref_name), Context.MODE_PRIVATE);
        boolean isFirstOpen = sharedPref.getBoolean(context.getResources().getString(R.string.pref_key_IsFirstOpen), true);
        if (isFirstOpen)
        {
            new InternetHelper.UrlClickTask(link).execute(context);

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(context.getResources().getString(R.string.pref_key_IsFirstOpen), false);
            editor.commit();
        }
    }

    /**
     * getIaa stores the setting IAA id: the server's id (optInt gives -1 if absent) when a setting
     * IAA arrives, and -1 when none does. Any stored value of 0 or more counts as present; a
     * never-written key reads as -1.
     */
    public static boolean hasSettingIaa(Context context)
    {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.lib_shared_pref_name), Context.MODE_PRIVATE);
        int has = sharedPref.getInt(context.getString(R.string.pref_key_setting_iaa_id), -1);
        return has >= 0;
    }

    /**
     * Shows the setting IAA that getIaa saved, choosing the image dialog or the web dialog by the
     * stored IsImageIaa flag. The image path returns silently if any of the seven required fields
     * is missing, and the web path returns if the URL is null or empty. preLoad is passed to
     * showIaaDialog as isOpenEveryTime. Both dialog paths cast context to Activity, so callers
     * pass an Activity.
     */
    public static void showSettingIaa(Context context, CommonLibIAACallback mCallback, boolean preLoad)
    {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.lib_shared_pref_name), Context.MODE_PRIVATE);
        boolean isImageIaa = sharedPref.getBoolean(context.getString(R.string.pref_key_IsImageIaa), false);
        if (isImageIaa)
        {
            String imageUrl = sharedPref.getString(context.getString(R.string.pref_key_imageUrl), null);
            String acceptBtnText = sharedPref.getString(context.getString(R.string.pref_key_acceptBtnText), null);
            String acceptBtnBgColor = sharedPref.getString(context.getString(R.string.pref_key_acceptBtnBgColor), null);
            String acceptBtnTextColor = sharedPref.getString(context.getString(R.string.pref_key_acceptBtnTextColor), null);
            String cancelBtnBgColor = sharedPref.getString(context.getString(R.string.pref_key_cancelBtnBgColor), null);
            String cancelBtnTextColor = sharedPref.getString(context.getString(R.string.pref_key_cancelBtnTextColor), null);
            String marketUrl = sharedPref.getString(context.getString(R.string.pref_key_marketUrl), null);
            String iaaName = sharedPref.getString(context.getString(R.string.pref_key_iaaName), null);
            String appFrom = sharedPref.getString(context.getString(R.string.pref_key_appFrom), null);
            String appTo = sharedPref.getString(context.getString(R.string.pref_key_appTo), null);
            String variantName = sharedPref.getString(context.getString(R.string.pref_key_variantName), null);
            // These seven are what the image dialog needs for the picture, button text and colors,
            // and the market link. iaaName, appFrom, appTo and variantName may be null; they are
            // only used for action logging.
            if (imageUrl == null || acceptBtnText == null || acceptBtnTextColor == null || acceptBtnBgColor == null || cancelBtnTextColor == null || cancelBtnBgColor == null || marketUrl == null)
            {
                return;
            }

            showCustomIaaDialog(context, imageUrl, acceptBtnText, acceptBtnTextColor, acceptBtnBgColor, cancelBtnTextColor, cancelBtnBgColor, marketUrl, iaaName, appFrom, appTo, variantName, mCallback);
        }
        else
        {
            String iaaTitle = sharedPref.getString(context.getString(R.string.pref_key_setting_iaa_title), null);
            String iaaUrl = sharedPref.getString(context.getString(R.string.pref_key_setting_iaa_url), null);
            if (iaaUrl == null || iaaUrl.isEmpty()) return;

            // preLoad true shows the dialog at once with the page loading inside it; false loads
            // the page first and shows the dialog on the first finished load.
            showIaaDialog((Activity)context, iaaUrl, iaaTitle, mCallback, preLoad);
        }
    }

    /**
     * Returns null when no setting IAA has been stored, or after getIaa cleared it because the
     * response had none. getSettingIaaUrl below behaves the same way for the URL.
     */
    public static String getSettingIaaTitle(Context context)
    {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.lib_shared_pref_name), Context.MODE_PRIVATE);
        String iaaTitle = sharedPref.getString(context.getString(R.string.pref_key_setting_iaa_title), null);
        return iaaTitle;
    }

    public static String getSettingIaaUrl(Context context)
    {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.lib_shared_pref_name), Context.MODE_PRIVATE);
        String url = sharedPref.getString(context.getString(R.string.pref_key_setting_iaa_url), null);
        return url;
    }

    /**
     * Shows the IAA last accepted by handleIaa in this process, reading the static fields rather
     * than preferences. onShowIaa is called before the dialog is built; in the image case the
     * dialog itself only appears once the image has loaded. Until handleIaa runs, isImageIaa is
     * false and iaaUrl is null, so the call does nothing.
     */
    public static void showIaa(Context context, CommonLibIAACallback callback, boolean isOpenEveryTime)
    {
        if (isImageIaa)
        {
            // imageUrl is non-null here because isImageIaa becomes true only in handleIaa, after
            // imageUrl has been assigned.
            if (!imageUrl.trim().isEmpty())
            {
                if (callback != null) callback.onShowIaa(imageUrl);
                showCustomIaaDialog(context, imageUrl, acceptBtnText, acceptBtnTextColor, acceptBtnBgColor, cancelBtnTextColor, cancelBtnBgColor, marketUrl, iaaName, appFrom, appTo, variantName, callback);
            }
        }
        else
        {
            if (iaaUrl != null && !iaaUrl.trim().isEmpty())
            {
                if (callback != null) callback.onShowIaa(iaaUrl);
                showIaaDialog((Activity)context, iaaUrl, iaaTitle, callback, isOpenEveryTime);
            }
        }
    }

    /**
     * Shared by getIaa and getIaaWithId to accept one IAA JSON object. It copies the image fields
     * into the statics, decides between image and web, stores the IAA id, records promotion
     * timing, then reports through onGetIAA: (null, null) for an image IAA or an empty URL, (url,
     * title) for a web IAA. mCallback is dereferenced without a check, so callers pass a non-null
     * callback.
     */
    private static void handleIaa(Activity activity, JSONObject response, CommonLibIAACallback mCallback)
    {
        // optInt and optString return -1 and an empty string for missing keys, so the non-blank
        // checks below treat an absent field the same as a blank one.
        int id = response.optInt(activity.getString(R.string.iaa_id), -1);
        String title = response.optString(activity.getString(R.string.iaa_title));
        String url = response.optString(activity.getString(R.string.iaa_url)).trim();
        String type = response.optString(activity.getString(R.string.iaa_type));
        imageUrl = response.optString(activity.getString(R.string.iaa_image_url));
        acceptBtnText = response.optString(activity.getString(R.string.iaa_acceptBtnText));
        acceptBtnTextColor = response.optString(activity.getString(R.string.iaa_acceptBtnTextColor));
        acceptBtnBgColor = response.optString(activity.getString(R.string.iaa_acceptBtnBgColor));
        cancelBtnTextColor = response.optString(activity.getString(R.string.iaa_cancelBtnTextColor));
        cancelBtnBgColor = response.optString(activity.getString(R.string.iaa_cancelBtnBgColor));
        marketUrl = response.optString(activity.getString(R.string.iaa_marketUrl));
        iaaName = response.optString(activity.getString(R.string.iaa_name));
        appFrom = response.optString(activity.getString(R.string.iaa_appFrom));
        appTo = response.optString(activity.getString(R.string.iaa_appTo));
        variantName = response.optString(activity.getString(R.string.iaa_variantName));
        // All seven must be non-blank after trimming. A single blank field, for example an empty
        // cancelBtnBgColor, makes this a web IAA even when imageUrl is set.
        if (!imageUrl.trim().isEmpty() &&
                !acceptBtnText.trim().isEmpty() &&
                !acceptBtnTextColor.trim().isEmpty() &&
                !acceptBtnBgColor.trim().isEmpty() &&
                !cancelBtnTextColor.trim().isEmpty() &&
                !cancelBtnBgColor.trim().isEmpty() &&
                !marketUrl.trim().isEmpty())
        {
            isImageIaa = true;
        }
        else
        {
            isImageIaa = false;
        }

        SharedPreferences sharedPref = activity.getSharedPreferences(activity.getString(R.string.lib_shared_pref_name), Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(activity.getString(R.string.pref_key_IAA_id), id);
        // For promotion-type IAAs the current run count and time are stored;
        // getAppInfoCollectionQueryUrl sends them as lastIAARunCount and lastIAATime. Example: a
        // getIaa call that raises the run count to 12 and gets a promotion stores 12; the next
        // getIaa sends runCount 13 and lastIAARunCount 12.
        if (activity.getString(R.string.iaa_type_promotion).equals(type))
        {
            int runCount = sharedPref.getInt(activity.getString(R.string.pref_key_Run_Count), 0);
            editor.putInt(activity.getString(R.string.pref_key_Last_IAA_Run_Count), runCount);
            editor.putLong(activity.getString(R.string.pref_key_Last_IAA_Time), now);
        }
        editor.apply();

        if (isImageIaa)
        {
            // An image IAA reports no URL or title; its details stay in the static fields for
            // showIaa.
            mCallback.onGetIAA(null, null);
        }
        else
        {
            if (url.isEmpty())
            {
                Log.e(TAG, "IAA url is empty.");
                mCallback.onGetIAA(null, null);
                return;
            }

            // Only reached for a non-empty URL, so an empty URL above leaves iaaTitle and iaaUrl
            // holding the previous web IAA, if any.
            iaaTitle = title;
            iaaUrl = url;

            isNotGetWithId = true;

            Map<String, Object> params = new HashMap<>();
            params.put("url", url);
            // Elapsed time since getIaa set fetchIaaTime; the Long value reaches Answers and
            // Facebook but not Flurry, which only takes strings.
            params.put("fetchIaaTime",System.currentTimeMillis() - fetchIaaTime);
            CommonLib.logEvent("CommonLib gotIaa", params);
            mCallback.onGetIAA(url, title);
        }
    }

    /**
     * The one IAA dialog shared by both show methods, dismissIaa and isShowingIaa. Each show
     * method calls dismissIaa before creating a new dialog here, so an older dialog is closed
     * before the field is replaced.
     */
    static Dialog alertDialog;

    public static void dismissIaa()
    {
        if (alertDialog != null && alertDialog.isShowing())
        {
            // Any exception from dismiss is swallowed so that closing the IAA never throws to the
            // caller.
            try { alertDialog.dismiss(); } catch (Exception ignored) {}
        }
    }

    public static boolean isShowingIaa()
    {
        return alertDialog != null && alertDialog.isShowing();
    }

    /**
     * Sends one action record built by getActionLogQueryUrl through InternetHelper.ActionLog. The
     * actions used in this class are loadIAA, showIAA and pressButton.
     */
    private static void logCustomIaaAction(Context context, String action, String iaaName, String appFrom, String appTo, String variantName)
    {
        JSONObject mJSONObject = getActionLogQueryUrl(context, action, iaaName, appFrom, appTo, variantName);
        new InternetHelper.ActionLog().execute(context, mJSONObject);
    }

    /**
     * Example: 50 dp on a screen with density 3.0 gives 150 px, the button row height used in
     * showCustomIaaDialog.
     */
    public static float convertDpToPixel(float dp, Context context)
    {
        return dp * getDensity(context);
    }

    public static float convertPixelsToDp(float px, Context context)
    {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi / DENSITY_DEFAULT (160) is the scale factor. At 480 dpi it is 3.0, so 30 px
        // is 10 dp.
        return px / ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * density is the dp-to-px scale factor used by convertDpToPixel, 1.0 on a 160 dpi screen.
     */
    public static float getDensity(Context context)
    {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return metrics.density;
    }

    /**
     * Builds the image IAA: an untitled, non-cancelable dialog with a transparent window, an image
     * at 90% of screen width with rounded top corners, an accept button opening marketUrl and a
     * cancel button. The dialog is shown only from Picasso's success callback, so if the image
     * fails to load it never appears, although loadIAA has already been logged. context must be an
     * Activity because the callbacks cast it.
     */
    private static void showCustomIaaDialog(Context context, String imageUrl, final String acceptBtnText, final String acceptBtnTextColor, final String acceptBtnBgColor, final String cancelBtnTextColor, final String cancelBtnBgColor, final String marketUrl, final String iaaName, final String appFrom, final String appTo, final String variantName, CommonLibIAACallback mCallback)
    {
        // Closes any IAA dialog already showing; alertDialog then holds the newly created one.
        dismissIaa();
        alertDialog = new Dialog(context);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.custom_iaa_dialog);
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Back and outside touches do not close it; the cancel button, the accept button and a tap
        // on the image are the ways out.
        alertDialog.setCancelable(false);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ImageView iaaImageView = alertDialog.findViewById(R.id.image);
        TextView okButton = alertDialog.findViewById(R.id.ok_button);
        TextView cancelButton = alertDialog.findViewById(R.id.cancel_button);
        LinearLayout llButton = alertDialog.findViewById(R.id.ll);
        FrameLayout cancelButtonFrameLayout = alertDialog.findViewById(R.id.cancel_button_fl);

        // Logged before the image request starts, so it counts attempts; showIAA in the success
        // callback counts actual displays.
        logCustomIaaAction(context, "loadIAA", iaaName, appFrom, appTo, variantName);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);

        // Example: a 1080 px wide display gives 1080 × 90 / 100 = 972 px for both the button row
        // and the image width. Integer division truncates, so 1081 px also gives 972.
        int width = size.x * 90 / 100;
        llButton.setLayoutParams(new LinearLayout.LayoutParams(width, (int)convertDpToPixel(50, context)));
        int radius = (int)convertDpToPixel(6, context);
        // resize(width, 0) lets Picasso derive the height from the image's aspect ratio. Rounded
        // corners are applied only to the top edge, with radius 6 dp, for example 18 px at density
        // 3.0.
        Picasso.with(context)
                .load(imageUrl)
                .transform(new RoundedCornersTransformation(radius, 0, RoundedCornersTransformation.CornerType.TOP))
                .resize(width, 0)
                .into(iaaImageView, new Callback()
                {
                    @Override
                    public void onSuccess()
                    {
                        // The image arrives after a delay, so the activity may have finished
                        // meanwhile; in that case the dialog is not shown and showIAA is not
                        // logged.
                        if (!((Activity) context).isFinishing())
                        {
                            alertDialog.show();
                            logCustomIaaAction(context, "showIAA", iaaName, appFrom, appTo, variantName);
                        }
                    }

                    @Override
                    public void onError() {}
                });

        // Tapping the image does the same as the accept button: log pressButton, route marketUrl
        // through the caller's callback or a default CommonLibIAACallback, then dismiss. A null
        // WebView is passed because there is no page here; ActivityNotFoundException from opening
        // the link is ignored so the dialog still closes.
        iaaImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                CommonLib.logEvent("CommonLib New Style Iaa Image");
                try
                {
                    logCustomIaaAction(context, "pressButton", iaaName, appFrom, appTo, variantName);
                    if (mCallback != null)
                        mCallback.shouldOverrideUrlLoading((Activity) context, null, marketUrl);
                    else
                        new CommonLibIAACallback().shouldOverrideUrlLoading((Activity) context, null, marketUrl);
                }
                catch (android.content.ActivityNotFoundException ignored) {}
                dismissIaa();
            }
        });

        okButton.setText(acceptBtnText);
        // Color.parseColor throws IllegalArgumentException for a string it cannot read, and that
        // exception leaves this method. The GradientDrawable casts require the layout's button
        // backgrounds to be shape drawables.
        okButton.setTextColor(Color.parseColor(acceptBtnTextColor));
        ((GradientDrawable)okButton.getBackground()).setColor(Color.parseColor(acceptBtnBgColor));
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                CommonLib.logEvent("CommonLib New Style Iaa OK");
                try
                {
                    logCustomIaaAction(context, "pressButton", iaaName, appFrom, appTo, variantName);
                    if (mCallback != null)
                        mCallback.shouldOverrideUrlLoading((Activity) context, null, marketUrl);
                    else
                        new CommonLibIAACallback().shouldOverrideUrlLoading((Activity) context, null, marketUrl);
                }
                catch (android.content.ActivityNotFoundException ignored) {}
                dismissIaa();
            }
        });

        cancelButton.setTextColor(Color.parseColor(cancelBtnTextColor));
        ((GradientDrawable)cancelButtonFrameLayout.getBackground()).setColor(Color.parseColor(cancelBtnBgColor));
        cancelButtonFrameLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                CommonLib.logEvent("CommonLib New Style Iaa Cancel");
                dismissIaa();
            }
        });

        // Logged each time the dialog appears. isActivityRunning is added only once
        // updateRateAppCountdownOnStart has run in this process; otherwise the event carries no
        // parameters.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                Map<String, Object> params = new HashMap<>();
                if (hasCallOnStart)
                {
                    if (activityIsRunning)
                    {
                        params.put("isActivityRunning", "true");
                    }
                    else
                    {
                        params.put("isActivityRunning", "false");
                    }
                }
                CommonLib.logEvent("CommonLib New Style Iaa Show", params);
            }
        });
    }

    /**
     * Set just before loadUrl in the load-first path; the show listener logs the difference as the
     * page's loading time.
     */
    private static long loadIaaTime = 0L;
    /**
     * Shows a web IAA in a full-screen dialog holding a FocusableWebView with JavaScript on and
     * caching off. With isOpenEveryTime true the dialog shows at once and the page loads inside
     * it; with false the page loads first and the dialog appears on the first finished load, or
     * not at all if the activity is finishing by then. In both modes link clicks go to mCallback
     * when given; otherwise market links dismiss the dialog and a default CommonLibIAACallback
     * opens the URL.
     */
    private static void showIaaDialog(final Activity presentingActivity, final String url, final String headerTitle, final CommonLibIAACallback mCallback, boolean isOpenEveryTime)
    {
        dismissIaa();

        alertDialog = new Dialog(presentingActivity);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.iaa_webview_dialog);
        alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final FocusableWebView focusableWebView = alertDialog.findViewById(R.id.iaaWebView);
        TextView closeButton = alertDialog.findViewById(R.id.closeIaaDialogTextView);
        TextView headerTextView = alertDialog.findViewById(R.id.iaaDialogHeaderTextView);
        headerTextView.setText(headerTitle);

        // LOAD_NO_CACHE makes each show fetch the page from the network rather than reuse a cached
        // copy.
        focusableWebView.getSettings().setJavaScriptEnabled(true);
        focusableWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        focusableWebView.setWebChromeClient(new WebChromeClient());

        // Remote debugging of web contents is enabled only for debuggable builds, and only from
        // KitKat on, where the call exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (presentingActivity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            WebView.setWebContentsDebuggingEnabled(true);

        // The back key (cancel) and the close button both call loadBlankPage on the web view
        // before the dialog goes away; the close button then dismisses it itself.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                focusableWebView.loadBlankPage();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                focusableWebView.loadBlankPage();
                alertDialog.dismiss();
            }
        });

        // In this mode the listeners are empty, so no showIaa or dismissIaa analytics events are
        // sent for dialogs opened this way.
        if (isOpenEveryTime)
        {
            // Open IAA right away
            if (isNotGetWithId)
            {
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener()
                {
                    @Override
                    public void onShow(DialogInterface dialog) {}
                });
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {}
                });
            }

            // If the activity is already finishing, nothing is loaded or shown; the dialog stays
            // created but unshown in alertDialog.
            if (!presentingActivity.isFinishing())
            {
                focusableWebView.setWebViewClient(new WebViewClient()
                {
                    @Override
                    public void onPageFinished(WebView view, String url)
                    {
                        if (url.equals(FocusableWebView.BLANK_PAGE_URL)) return;
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url)
                    {
                        // A caller's callback takes over the link completely, including whether
                        // the dialog closes; the market-link dismiss below runs only without one.
                        if (mCallback != null)
                            return mCallback.shouldOverrideUrlLoading(presentingActivity, view, url);

                        // Market links close the dialog before the default callback opens them;
                        // other links keep the dialog open.
                        if (url.contains(CommonLibIAACallback.GOOGLE_PLAY_MARKET_URL))
                        {
                            alertDialog.dismiss();
                        }

                        return new CommonLibIAACallback().shouldOverrideUrlLoading(presentingActivity, view, url);
                    }
                });

                // The dialog is handed to the web view before the load starts, and shown right
                // away while the page loads inside it.
                focusableWebView.myDialog = alertDialog;
                focusableWebView.loadUrl(url);
                alertDialog.show();
            }
        }
        else
        {
            // Open IAA when loaded success
            if (isNotGetWithId)
            {
                // Logs showIaa with the URL, the loading time since loadIaaTime and, when the
                // lifecycle is wired, whether the activity is running; dismissal logs dismissIaa
                // with the URL.
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener()
                {
                    @Override
                    public void onShow(DialogInterface dialog)
                    {
                        Map<String, Object> params = new HashMap<>();
                        params.put("url", url);
                        params.put("loading time", System.currentTimeMillis() - loadIaaTime);
                        if (hasCallOnStart)
                        {
                            if (activityIsRunning)
                            {
                                params.put("isActivityRunning", "true");
                            }
                            else
                            {
                                params.put("isActivityRunning", "false");
                            }
                        }
                        CommonLib.logEvent("CommonLib showIaa", params);
                    }
                });
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface)
                    {
                        Map<String, Object> params = new HashMap<>();
                        params.put("url", url);
                        CommonLib.logEvent("CommonLib dismissIaa", params);
                    }
                });
            }

            focusableWebView.myDialog = alertDialog;
            // Example of the logged loading time: loading starts at 5000 ms and the dialog appears
            // at 6200 ms, giving 1200.
            loadIaaTime = System.currentTimeMillis();
            focusableWebView.loadUrl(url);   // 在打開dialog前就loadUrl
            focusableWebView.setWebViewClient(new WebViewClient()
            {
                @Override
                public void onPageFinished(WebView view, String url)
                {
                    // show the dialog only on the first finished page load
                    if (!presentingActivity.isFinishing() && focusableWebView.isFristTime)
                    {
                        // isFristTime is cleared before show, so later finished loads, such as
                        // navigations inside the page or the blank page, do not show the dialog
                        // again. Any exception from show is swallowed.
                        focusableWebView.isFristTime = false;
                        try
                        {
                            alertDialog.show();
                        }
                        catch (Exception ignored) {}
                    }
                    else if (presentingActivity.isFinishing() && isNotGetWithId)
                    {
                        // Reached when the activity is finishing at page finish; the dialog is not
                        // shown and, while isNotGetWithId is true, the failure is logged with the
                        // URL.
                        Map<String, Object> params = new HashMap<>();
                        params.put("url", url);
                        CommonLib.logEvent("CommonLib showIaaFailed", params);
                    }

                    if (url.equals(FocusableWebView.BLANK_PAGE_URL)) return;
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    if (mCallback != null)
                        return mCallback.shouldOverrideUrlLoading(presentingActivity, view, url);

                    if (url.contains(CommonLibIAACallback.GOOGLE_PLAY_MARKET_URL))
                        alertDialog.dismiss();

                    return new CommonLibIAACallback().shouldOverrideUrlLoading(presentingActivity, view, url);
                }
            });
        }
    }

    /**
     * Returns true only when both rate counter keys exist. processConfig writes them on each
     * non-null config response, with -1 when rate-app handling is off.
     */
    private static boolean isDataSetup(Context context)
    {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.lib_shared_pref_name), Context.MODE_PRIVATE);
        // check whether First Rate App Counter was set up
        if (!sharedPref.contains(context.getString(R.string.pref_key_FirstRateAppCounter)))
        {
            Log.e(TAG, "Rate app counter were not set up, you should call registerRateApp(Context context) first.");
            return false;
        }
        // check whether Retry Rate App Number was set up
        if (!sharedPref.contains(context.getString(R.string.pref_key_RetryRateAppNumber)))
        {
            Log.e(TAG, "Rate app counter were not set up, you should call registerRateApp(Context context) first.");
            return false;
        }

        return true;
    }

    /**
     * Decides whether to show the rate dialog, then counts this start. The stored status selects
     * the threshold: START uses FirstRateAppCounter, CLICK_NO uses RetryRateAppCounterClickNo,
     * CLICK_YES uses RetryRateAppCounterClickYes and also needs a newer app version than the one
     * rated. A threshold of -1 never shows. Example: with threshold 6 and a count starting at 0,
     * six calls read 0 to 5 without showing and the seventh reads 6 and shows.
     */
    private static void updateRateAppCountdown(final Activity activity, final RateCallback callback)
    {
        String pref_name = activity.getString(R.string.lib_shared_pref_name);
        SharedPreferences sharedPref = activity.getSharedPreferences(pref_name, Context.MODE_PRIVATE);
        final int rateAppStatus = sharedPref.getInt(activity.getString(R.string.pref_key_RateAppStatus), RATE_APP_STATUS_START);
        int retryRateAppNumber = sharedPref.getInt(activity.getString(R.string.pref_key_RetryRateAppNumber), 0);
        final int rateAppYesVersion = sharedPref.getInt(activity.getString(R.string.pref_key_RateAppYesVersion), 0);
        if (rateAppStatus == RATE_APP_STATUS_START)
        {
            int firstRateAppCounter = sharedPref.getInt(activity.getString(R.string.pref_key_FirstRateAppCounter), -1);
            if (firstRateAppCounter != -1)
            {
                if (retryRateAppNumber >= firstRateAppCounter)
                {
                    showRateDialog(activity, callback);
                }
            }
        }
        else if (rateAppStatus == RATE_APP_STATUS_CLICK_NO)
        {
            int retryRateAppCounterClickNo = sharedPref.getInt(activity.getString(R.string.pref_key_RetryRateAppCounterClickNo), -1);
            if (retryRateAppCounterClickNo != -1)
            {
                if (retryRateAppNumber >= retryRateAppCounterClickNo)
                {
                    showRateDialog(activity, callback);
                }
            }
        }
        else if (rateAppStatus == RATE_APP_STATUS_CLICK_YES)
        {
            int retryRateAppCounterClickYes = sharedPref.getInt(activity.getString(R.string.pref_key_RetryRateAppCounterClickYes), -1);
            if (retryRateAppCounterClickYes != -1)
            {
                // get app's version code
                int versionCode = 0;
                try
                {
                    PackageManager manager = activity.getPackageManager();
                    PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
                    versionCode = info.versionCode;
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    e.printStackTrace();
                }

                // After a yes, the prompt returns only in a newer build: rated at versionCode 20,
                // reaching the threshold at 20 does nothing, at 21 it shows. If the version lookup
                // fails, versionCode stays 0, which is never greater than a stored version of 0 or
                // more.
                if (retryRateAppNumber >= retryRateAppCounterClickYes && versionCode > rateAppYesVersion)
                {
                    showRateDialog(activity, callback);
                }
            }
        }
        // The count is bumped on every call, even right after showing. The dialog's buttons later
        // reset it to 0 with apply; since a click happens after this commit, their 0 is what
        // stays. If neither button is pressed, the count keeps rising and the next qualifying
        // start shows the prompt again.
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(activity.getString(R.string.pref_key_RetryRateAppNumber), retryRateAppNumber + 1);
        editor.commit();
    }

    /**
     * Put it on activity's onStart() method, making sure there are no repeated popup of rate app.
     *
     * @param  activity   A current-alive activity.
     */
    public static void updateRateAppCountdownOnStart(final Activity activity, final RateCallback callback)
    {
        // Marks the lifecycle as wired and the activity as running, for the IAA show events. The
        // countdown advances only while rating is not finished and
        // LastLeaveTimeSingleton.isDateLater returns true for now and THREE_MINUTES, which keeps
        // the prompt from repeating on starts that come soon after the last recorded leave.
        hasCallOnStart = true;
        activityIsRunning = true;
        SharedPreferences sharedPref = activity.getSharedPreferences(activity.getString(R.string.lib_shared_pref_name), Context.MODE_PRIVATE);
        boolean is_rate_finished = sharedPref.getBoolean(activity.getString(R.string.pref_key_RateFinished), false);
        if (!is_rate_finished)
        {
            Date now = new Date();
            if (LastLeaveTimeSingleton.getInstance().isDateLater(now, THREE_MINUTES))
            {
                Log.d("last time", "is later");
                updateRateAppCountdown(activity, callback);
            }
        }
    }

    /**
     * Put it on activity's onStop() method, making sure there are no repeated popup of rate app.
     *
     * @param  context   A current-alive context.
     */
    public static void updateRateAppCountdownOnStop(Context context)
    {
        // Clears activityIsRunning and, while rating is not finished, records the current time as
        // the leave time that the next onStart compares against.
        activityIsRunning = false;
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.lib_shared_pref_name), Context.MODE_PRIVATE);
        boolean is_rate_finished = sharedPref.getBoolean(context.getString(R.string.pref_key_RateFinished), false);
        if (!is_rate_finished)
        {
            LastLeaveTimeSingleton.getInstance().updateCurrentTimeAsLeaveTime();
        }
    }

    private static void updateRateAppCountdownOnStopWithPreferences(Context context)
    {
        if (!isDataSetup(context))
        {   // check Data Setup
            return;
        }
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.lib_shared_pref_name), Context.MODE_PRIVATE);
        boolean is_rate_finished = sharedPref.getBoolean(context.getString(R.string.pref_key_RateFinished), false);
        if (!is_rate_finished)
        {
            Date now = new Date();
            String last_left_time_string = DateFormat.getDateTimeInstance().format(now); // put in shared preferences
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(context.getString(R.string.pref_key_LastLeaveTime), last_left_time_string);
            editor.commit();
        }
    }

    /**
     * Implemented by the app; showRateDialog calls onShowRate right after the rate dialog is
     * shown.
     */
    public interface RateCallback
    {
        void onShowRate();
    }

    /**
     * Implemented by the app; processConfig calls one of these after showing the forced or
     * optional update dialog, and skips the call when init was given a null callback.
     */
    public interface InitCallback
    {
        void onShowForceUpdate();

        void onShowOptionalUpdate();
    }

    /**
     * Shows the rate prompt unless the activity is finishing. OK stores CLICK_YES, resets the
     * count and saves the current versionCode, then opens this app's store page; Not now stores
     * CLICK_NO and resets the count. callback is dereferenced without a check, so callers of the
     * countdown pass a non-null RateCallback.
     */
    private static void showRateDialog(final Activity activity, final RateCallback callback)
    {
        if (!activity.isFinishing())
        {   // check activity is finishing or is destroyed
            final SharedPreferences sharedPref = activity.getSharedPreferences(activity.getString(R.string.lib_shared_pref_name), Context.MODE_PRIVATE);
            new MaterialStyledDialog.Builder(activity)
                    .setIcon(R.drawable.common_lib_google_play)
                    .setHeaderColor(R.color.green_header)
                    .setDescription(activity.getString(R.string.commonlib_rate_app_text))
                    .setPositiveText("   " + activity.getString(R.string.commonlib_ok) + "   ")
                    .onPositive(new MaterialDialog.SingleButtonCallback()
                    {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                        {
                            int versionCode = 0;
                            try
                            {
                                PackageManager manager = activity.getPackageManager();
                                PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
                                versionCode = info.versionCode;
                            }
                            catch (PackageManager.NameNotFoundException e)
                            {
                                e.printStackTrace();
                            }
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putInt(activity.getString(R.string.pref_key_RateAppStatus), RATE_APP_STATUS_CLICK_YES);
                            editor.putInt(activity.getString(R.string.pref_key_RetryRateAppNumber), 0);
                            editor.putInt(activity.getString(R.string.pref_key_RateAppYesVersion), versionCode);
                            editor.apply();
                            openMarket(activity);
                        }
                    })
                    .setNegativeText(activity.getString(R.string.commonlib_not_now))
                    .onNegative(new MaterialDialog.SingleButtonCallback()
                    {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                        {
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putInt(activity.getString(R.string.pref_key_RateAppStatus), RATE_APP_STATUS_CLICK_NO);
                            editor.putInt(activity.getString(R.string.pref_key_RetryRateAppNumber), 0);
                            editor.apply();
                        }
                    })
                    .show();
            // callback
            callback.onShowRate();
        }
    }

    /**
     * Jump to the market of the context.
     *
     * @param  context   A current-alive context.
     */
    public static void openMarket(Context context)
    {
        openMarket(context, context.getPackageName());
    }

    /**
     * Jump to the market specified by packageName.
     *
     * @param  context     A current-alive context.
     * @param  packageName A package name of a target app.
     */
    public static void openMarket(Context context, String packageName)
    {
        // A null or empty target falls back to this app's own package.
        if (packageName == null || packageName.isEmpty())
        {
            packageName = context.getPackageName();
        }
        String market_uri = String.format("market://details?id=%s", packageName); // start market app for google play
        try
        {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(market_uri)));
        }
        catch(ActivityNotFoundException e)
        {
            String market_web_uri = String.format("https://play.google.com/store/apps/details?id=%s", packageName); // start from browser
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(market_web_uri)));
        }
    }

    /**
     * Checks only that java.net.URL accepts the string, which needs a protocol it knows, such as
     * http, https or file; a string with no scheme is rejected. Any other Throwable also yields
     * false.
     */
    public static boolean isValidUrl(@NonNull String url)
    {
        if (url == null) return false;
        try
        {
            new URL(url);
            return true;
        }
        catch (MalformedURLException e)
        {
            Log.d(TAG, "The URL is not valid: " + url);
            return false;
        }
        catch (Throwable ignored)
        {}
        return false;
    }

    /**
     * Sends the config request built by getConfigCollectionQueryUrl and handles its JSON response.
     * When processUpdate is set it compares this app's versionCode with the server's forced and
     * optional versions and shows at most one update dialog; then it writes the three rate
     * counters, taken from the response when processRateApp is set and -1 otherwise. A null
     * response returns before both steps, leaving stored counters as they were.
     */
    private static void processConfig(final Activity activity, final boolean processUpdate, final boolean processRateApp, final InitCallback callback)
    {
        InternetHelper.GetConfig.AsyncResponse responseIaaConfig = new InternetHelper.GetConfig.AsyncResponse()
        {
            @Override
            public void processConfig(JSONObject response)
            {
                if (response == null)
                {
                    Log.e("processConfig", "Returned JSON is null, process error.");
                    return;
                }
                Log.v("processConfig", "response = " + response.toString());
                if (processUpdate)
                {
                    int forcedUpdateVersion = 0;
                    int optionalUpdateVersion = 0;
                    String forcedUpdateAppId = null;
                    String optionalUpdateAppId = null;
                    if (response != null)
                    {
                        // Missing keys read as 0 and null, so a response without update fields
                        // shows no dialog for any versionCode above 0.
                        forcedUpdateVersion = response.optInt(activity.getString(R.string.sys_info_forcedUpdateVersion), 0);
                        optionalUpdateVersion = response.optInt(activity.getString(R.string.sys_info_optionalUpdateVersion), 0);
                        forcedUpdateAppId = response.optString(activity.getString(R.string.sys_info_forcedUpdateAppId), null);
                        optionalUpdateAppId = response.optString(activity.getString(R.string.sys_info_optionalUpdateAppId), null);
                    }

                    // get app's version code
                    int versionCode = Integer.MAX_VALUE; // To avoid occurring force/optional update dialog
                    try
                    {
                        PackageManager manager = activity.getPackageManager();
                        PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
                        versionCode = info.versionCode;
                    }
                    catch (PackageManager.NameNotFoundException e)
                    {
                        e.printStackTrace();
                    }

                    // The forced check comes first: with versionCode 40, forced 40 and optional 45
                    // give the forced dialog; forced 39 and optional 45 give the optional one;
                    // both below 40 give neither.
                    if (versionCode <= forcedUpdateVersion)
                    {
                        // A forced update.
                        if (!activity.isFinishing())
                        {   // check activity is finishing or is destroyed
                            final String forcedUpdateAppIdCopy = forcedUpdateAppId;
                            // Not cancelable and with no negative button, so OK is the only action
                            // offered in the forced dialog.
                            new MaterialStyledDialog.Builder(activity)
                                    .setCancelable(false)
                                    .setIcon(R.drawable.common_lib_google_play)
                                    .setHeaderColor(R.color.green_header)
                                    .setDescription(activity.getString(R.string.commonlib_forced_update_text))
                                    .setPositiveText(activity.getString(R.string.commonlib_ok))
                                    .onPositive(new MaterialDialog.SingleButtonCallback()
                                    {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                                        {
                                            String packageName = activity.getPackageName();
                                            // A non-empty app id from the server sends the user to
                                            // that package's store page; otherwise this app's own
                                            // page opens.
                                            if (forcedUpdateAppIdCopy != null && !forcedUpdateAppIdCopy.isEmpty())
                                            {
                                                packageName = forcedUpdateAppIdCopy;
                                            }
                                            openMarket(activity, packageName);
                                        }
                                    })
                                    .show();
                            // callback
                            if (callback != null) callback.onShowForceUpdate();
                        }
                        else
                        {
                            Log.e(TAG, "Show upgrade dialog failed, because activity is finished.");
                        }
                    }
                    else if (versionCode <= optionalUpdateVersion)
                    {
                        // An optional update.
                        if (!activity.isFinishing())
                        {   // check activity is finishing or is destroyed
                            final String optionalUpdateAppIdCopy = optionalUpdateAppId;
                            // Same as the forced dialog apart from its text and the Not now
                            // button, which only closes it.
                            new MaterialStyledDialog.Builder(activity)
                                    .setCancelable(false)
                                    .setIcon(R.drawable.common_lib_google_play)
                                    .setHeaderColor(R.color.green_header)
                                    .setDescription(activity.getString(R.string.commonlib_optional_update_text))
                                    .setPositiveText(activity.getString(R.string.commonlib_ok))
                                    .onPositive(new MaterialDialog.SingleButtonCallback()
                                    {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                                        {
                                            String packageName = activity.getPackageName();
                                            if (optionalUpdateAppIdCopy != null && !optionalUpdateAppIdCopy.isEmpty())
                                            {
                                                packageName = optionalUpdateAppIdCopy;
                                            }
                                            openMarket(activity, packageName);
                                        }
                                    })
                                    .setNegativeText(activity.getString(R.string.commonlib_not_now))
                                    .show();
                            // callback
                            if (callback != null) callback.onShowOptionalUpdate();

                        }
                        else
                        {
                            Log.e(TAG, "Show upgrade dialog failed, because activity is finished.");
                        }
                    }
                }

                if (processRateApp)
                {
                    // Missing counters default to -1, which updateRateAppCountdown treats as off
                    // for that stage.
                    int firstCounter = response.optInt(activity.getString(R.string.sys_info_firstRateAppCount), -1);
                    int clickNoCounter = response.optInt(activity.getString(R.string.sys_info_clickNoRateAppCount), -1);
                    int clickYesCounter = response.optInt(activity.getString(R.string.sys_info_clickYesRateAppCount), -1);

                    SharedPreferences sharedPref = activity.getSharedPreferences(activity.getString(R.string.lib_shared_pref_name), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putInt(activity.getString(R.string.pref_key_FirstRateAppCounter), firstCounter);
                    editor.putInt(activity.getString(R.string.pref_key_RetryRateAppCounterClickNo), clickNoCounter);
                    editor.putInt(activity.getString(R.string.pref_key_RetryRateAppCounterClickYes), clickYesCounter);
                    editor.apply();
                }
                else
                {
                    SharedPreferences sharedPref = activity.getSharedPreferences(activity.getString(R.string.lib_shared_pref_name), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putInt(activity.getString(R.string.pref_key_FirstRateAppCounter), -1);
                    editor.putInt(activity.getString(R.string.pref_key_RetryRateAppCounterClickNo), -1);
                    editor.putInt(activity.getString(R.string.pref_key_RetryRateAppCounterClickYes), -1);
                    editor.apply();
                }
            }
        };

        // The same body is used by ProcessRegister, which adds its registration fields on top.
        JSONObject mJSONObject = getConfigCollectionQueryUrl(activity);
        new InternetHelper.GetConfig(responseIaaConfig).execute(activity, mJSONObject);
    }

    /**
     * Requests the main IAA and the setting IAA for this run. Each call counts a run before
     * sending and, on the first call per install, seeds the package ids to check from
     * R.array.need_check_app_ids. The response handler saves the history, hands the main IAA to
     * handleIaa, stores or clears the setting IAA and replaces the id list with the server's.
     * mCallback must be non-null; onGetIAA is not called when the response has no IAA object.
     */
    public static void getIaa(final Activity activity, final boolean fewIaa, JSONObject extra, final CommonLibIAACallback mCallback)
    {
        SharedPreferences sharedPref = activity.getSharedPreferences(activity.getString(R.string.lib_shared_pref_name), Context.MODE_PRIVATE);

        int runCount = sharedPref.getInt(activity.getResources().getString(R.string.pref_key_Run_Count), 0);
        // apply updates the in-memory preferences at once, so the request body built below already
        // carries the new run count.
        sharedPref.edit().putInt(activity.getResources().getString(R.string.pref_key_Run_Count), runCount + 1).apply();

        //Save check install apps at once.
        boolean isProcessInstallApps = sharedPref.getBoolean(activity.getResources().getString(R.string.pref_key_IsProcessInstallApps), false);
        if (!isProcessInstallApps)
        {
            // Runs once per install because the flag is set in the same edit; after that only the
            // server's need_check_install_apps value replaces the stored ids.
            String[] ids = activity.getResources().getStringArray(R.array.need_check_app_ids);
            JSONArray idsArray = new JSONArray();
            for (int i = 0; i < ids.length; i++)
            {
                idsArray.put(ids[i]);
            }
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(activity.getResources().getString(R.string.pref_key_IsProcessInstallApps), true);
            editor.putString(activity.getResources().getString(R.string.iaa_app_ids), idsArray.toString());
            editor.apply();
        }

        InternetHelper.GetIaaInfoTask.AsyncResponse responseIaaInfo = new InternetHelper.GetIaaInfoTask.AsyncResponse()
        {
            @Override
            public void processIaaInfo(JSONObject response)
            {
                if (response == null)
                {
                    mCallback.onGetIAA(null, null);
                    Log.e("processIaaInfo", "Returned JSON is null, process error.");
                    return;
                }
                Log.v("processIaaInfo", "response = " + response.toString());

                // Handle IAA
                JSONObject iaaJson = response.optJSONObject(activity.getString(R.string.iaa_json_name));
                if (iaaJson != null)
                {
                    // The history string is stored as returned and sent back unchanged under the
                    // same key by getAppInfoCollectionQueryUrl on the next request.
                    String history = iaaJson.optString(activity.getString(R.string.iaa_history_json_name));
                    SharedPreferences history_pref = activity.getSharedPreferences(activity.getString(R.string.lib_shared_pref_name), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = history_pref.edit();
                    editor.putString(activity.getString(R.string.iaa_history_json_name), history);
                    editor.apply();

                    handleIaa(activity, iaaJson, mCallback);
                }

                // Handle setting IAA
                JSONObject iaaJsonForSetting = response.optJSONObject(activity.getString(R.string.setting_iaa_json_name));
                if (iaaJsonForSetting != null)
                {
                    int id = iaaJsonForSetting.optInt(activity.getString(R.string.iaa_id), -1);
                    String title = iaaJsonForSetting.optString(activity.getString(R.string.iaa_title));
                    // The setting IAA's image is read from the iaa_image_url key. Only when all
                    // seven image fields are non-blank is it stored as an image IAA; otherwise the
                    // iaa_url field is read instead and stored as a web IAA.
                    String url = iaaJsonForSetting.optString(activity.getString(R.string.iaa_image_url));
                    String acceptBtnText = iaaJsonForSetting.optString(activity.getString(R.string.iaa_acceptBtnText));
                    String acceptBtnTextColor = iaaJsonForSetting.optString(activity.getString(R.string.iaa_acceptBtnTextColor));
                    String acceptBtnBgColor = iaaJsonForSetting.optString(activity.getString(R.string.iaa_acceptBtnBgColor));
                    String cancelBtnTextColor = iaaJsonForSetting.optString(activity.getString(R.string.iaa_cancelBtnTextColor));
                    String cancelBtnBgColor = iaaJsonForSetting.optString(activity.getString(R.string.iaa_cancelBtnBgColor));
                    String marketUrl = iaaJsonForSetting.optString(activity.getString(R.string.iaa_marketUrl));
                    String iaaName = iaaJsonForSetting.optString(activity.getString(R.string.iaa_name));
                    String appFrom = iaaJsonForSetting.optString(activity.getString(R.string.iaa_appFrom));
                    String appTo = iaaJsonForSetting.optString(activity.getString(R.string.iaa_appTo));
                    String variantName = iaaJsonForSetting.optString(activity.getString(R.string.iaa_variantName));
                    if (!url.trim().isEmpty() &&
                            !acceptBtnText.trim().isEmpty() &&
                            !acceptBtnTextColor.trim().isEmpty() &&
                            !acceptBtnBgColor.trim().isEmpty() &&
                            !cancelBtnTextColor.trim().isEmpty() &&
                            !cancelBtnBgColor.trim().isEmpty() &&
                            !marketUrl.trim().isEmpty())
                    {
                        // The image fields and IsImageIaa true are written in one edit so
                        // showSettingIaa finds a complete image IAA. onGetSettingIAA gets a null
                        // URL because an image IAA has no page to load.
                        sharedPref.edit()
                                .putInt(activity.getString(R.string.pref_key_setting_iaa_id), id)
                                .putBoolean(activity.getString(R.string.pref_key_IsImageIaa), true)
                                .putString(activity.getString(R.string.pref_key_imageUrl), url)
                                .putString(activity.getString(R.string.pref_key_acceptBtnText), acceptBtnText)
                                .putString(activity.getString(R.string.pref_key_acceptBtnBgColor), acceptBtnBgColor)
                                .putString(activity.getString(R.string.pref_key_acceptBtnTextColor), acceptBtnTextColor)
                                .putString(activity.getString(R.string.pref_key_cancelBtnTextColor), cancelBtnTextColor)
                                .putString(activity.getString(R.string.pref_key_cancelBtnBgColor), cancelBtnBgColor)
                                .putString(activity.getString(R.string.pref_key_marketUrl), marketUrl)
                                .putString(activity.getString(R.string.pref_key_setting_iaa_title), title)
                                .putString(activity.getString(R.string.pref_key_iaaName), iaaName)
                                .putString(activity.getString(R.string.pref_key_appFrom), appFrom)
                                .putString(activity.getString(R.string.pref_key_appTo), appTo)
                                .putString(activity.getString(R.string.pref_key_variantName), variantName)
                                .apply();
                        mCallback.onGetSettingIAA(null, title);
                    }
                    else
                    {
                        // Web setting IAA: only the id, trimmed URL and title are written. Image
                        // keys from an earlier image IAA stay stored, but IsImageIaa false makes
                        // showSettingIaa ignore them.
                        url = iaaJsonForSetting.optString(activity.getString(R.string.iaa_url)).trim();
                        SharedPreferences sharedPref_call_back = activity.getSharedPreferences(activity.getString(R.string.lib_shared_pref_name), Context.MODE_PRIVATE);
                        sharedPref_call_back.edit()
                                .putInt(activity.getString(R.string.pref_key_setting_iaa_id), id)
                                .putBoolean(activity.getString(R.string.pref_key_IsImageIaa), false)
                                .putString(activity.getString(R.string.pref_key_setting_iaa_url), url)
                                .putString(activity.getString(R.string.pref_key_setting_iaa_title), title)
                                .apply();
                        mCallback.onGetSettingIAA(url, title);
                    }
                }
                else
                {
                    // No setting IAA in the response: id -1 makes hasSettingIaa false, and
                    // putString with null removes the URL and title keys, so the getters return
                    // null.
                    sharedPref.edit()
                            .putInt(activity.getString(R.string.pref_key_setting_iaa_id), -1)
                            .putBoolean(activity.getString(R.string.pref_key_IsImageIaa), false)
                            .putString(activity.getString(R.string.pref_key_setting_iaa_url), null)
                            .putString(activity.getString(R.string.pref_key_setting_iaa_title), null)
                            .apply();
                    mCallback.onGetSettingIAA(null, null);
                }

                //Save check install apps next time.
                SharedPreferences sharedPref = activity.getSharedPreferences(activity.getString(R.string.lib_shared_pref_name), Context.MODE_PRIVATE);
                // Replaces the stored list only when the key is present.
                // getAppInfoCollectionQueryUrl parses it as a JSON array; a value that does not
                // parse leaves installedApps empty in the next request.
                String needCheckAppIds = response.optString(activity.getString(R.string.need_check_install_apps), null);
                if(needCheckAppIds != null)
                {
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString(activity.getResources().getString(R.string.iaa_app_ids), needCheckAppIds);
                    editor.apply();
                }
            }
        };

        fetchIaaTime = System.currentTimeMillis();

        JSONObject mJSONObject = getAppInfoCollectionQueryUrl(activity, fewIaa, extra);
        new InternetHelper.GetIaaInfoTask(responseIaaInfo).execute(activity, mJSONObject);
    }

    /**
     * Fetches one IAA by id and runs it through handleIaa like getIaa's main IAA. It does not
     * touch the run count, history, setting IAA or fetchIaaTime. A null response reports
     * onGetIAA(null, null), so mCallback must be non-null.
     */
    public static void getIaaWithId(final Activity activity, int id, final CommonLibIAACallback mCallback)
    {
        InternetHelper.GetIAAWithIdTask.AsyncResponse responseIaaId = new InternetHelper.GetIAAWithIdTask.AsyncResponse()
        {
            @Override
            public void processIaa(JSONObject response)
            {
                if (response == null)
                {
                    mCallback.onGetIAA(null, null);
                    Log.e("processIaa", "Returned JSON is null, process error.");
                    return;
                }
                handleIaa(activity, response, mCallback);
            }
        };

        new InternetHelper.GetIAAWithIdTask(responseIaaId).execute(activity, id);
    }

    /**
     * Callback and URL router for IAA links. The three on-hooks do nothing, so apps override only
     * what they need. shouldOverrideUrlLoading(Activity, WebView, String) is the default link
     * handling used by both dialogs when no callback is given; a subclass passed as mCallback
     * receives every link instead.
     */
    public static class CommonLibIAACallback extends WebViewClient
    {
        /**
         * The first three patterns are matched with contains, so they can appear anywhere in the
         * URL. GOOGLE_PLAY_WEB_URL leaves out the scheme so it matches both http and https store
         * links.
         */
        public static final String FACEBOOK_WEB_URL_PREFIX = "fb://";
        public static final String GOOGLE_PLAY_MARKET_URL = "market://";
        public static final String GOOGLE_PLAY_WEB_FULL_URL = "http://play.google.com/store/apps/details?id=";
        public static final String GOOGLE_PLAY_WEB_URL = "://play.google.com/store/apps/details?id=";

        public void onGetIAA(String url, String title) {}

        public void onGetSettingIAA(String url, String title) {}

        public void onShowIaa(String url) {}

        public boolean shouldOverrideUrlLoading(Activity activity, WebView view, String url)
        {
            if (url.contains(FACEBOOK_WEB_URL_PREFIX))
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                activity.startActivity(intent);
                return true;
            }
            else if (url.contains(GOOGLE_PLAY_WEB_URL))
            {
                try
                {
                    // Everything after the first "id=" is used as the market link's id. A url
                    // ending in "id=" with nothing after it splits into one element, the index
                    // throws, and the catch opens the original url instead. The catch also covers
                    // a device with no market handler.
                    String[] stringArray = url.split("id=");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(GOOGLE_PLAY_MARKET_URL + "details?id=" + stringArray[1]));
                    activity.startActivity(intent);
                }
                catch (Exception ignored)
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    activity.startActivity(intent);
                }
                return true;
            }
            else if(url.contains(GOOGLE_PLAY_MARKET_URL))
            {
                // Opens the market link directly; if that throws, the text after "id=" is appended
                // to the http store page prefix and opened instead.
                try
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    activity.startActivity(intent);
                }
                catch (Exception ignored)
                {
                    String[] stringArray = url.split("id=");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(GOOGLE_PLAY_WEB_FULL_URL + stringArray[1]));
                    activity.startActivity(intent);
                }
                return true;
            }
            else if(url.startsWith("mailto:"))
            {
                // A mailto: link becomes an ACTION_SEND with the recipient taken from MailTo and
                // the message/rfc822 type; subject and body in the link are not carried over.
                MailTo mt = MailTo.parse(url);
                Intent i = new Intent(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
                i.setType("message/rfc822");
                activity.startActivity(i);
                return true;
            }
            // Any other URL gets WebViewClient's default answer, which leaves the WebView to load
            // it itself.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * Builds the action-log body: ANDROID_ID, country, action and the IAA's name and app fields,
     * with variantName added only when non-empty. If anything throws while filling, the map built
     * so far is still returned.
     */
    private static JSONObject getActionLogQueryUrl(Context context, String action, String iaaName, String appFrom, String appTo, String variantName)
    {
        Map<String, Object> params = new HashMap<>();
        try
        {
            String deviceUuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            params.put("uuid", deviceUuid);
            params.put("country", getCountry(context));
            params.put("action", action);
            params.put("iaaName", iaaName);
            params.put("appFrom", appFrom);
            params.put("appTo", appTo);
            if (variantName != null && !variantName.isEmpty())
            {
                params.put("variantName", variantName);
            }
        }
        catch (Exception ignored)
        {}
        Log.d(TAG, params.toString());
        return new JSONObject(params);
    }

    /**
     * Builds the getIaa request body from package info, locale, stored preferences and the
     * installed subset of the checked package ids. If the package lookup fails, versionName stays
     * "" and versionCode -1; versionCode is sent as a string. Example locale: language "en" and
     * country "US" give "en-US".
     */
    @NonNull
    private static JSONObject getAppInfoCollectionQueryUrl(Context context, boolean fewIaa, JSONObject extra)
    {
        final String appPackage = context.getPackageName();
        final String language = Locale.getDefault().getLanguage();
        final String locale = language + "-" + Locale.getDefault().getCountry();
        String version = "";
        int versionCode = -1;
        try
        {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;

        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.lib_shared_pref_name), Context.MODE_PRIVATE);
        String history = sharedPref.getString(context.getString(R.string.iaa_history_json_name), "");
        long lastDate = sharedPref.getLong(context.getString(R.string.pref_key_Last_IAA_Time), 0L); //指定app上次收到IAA的時間
        int iaaId = sharedPref.getInt(context.getString(R.string.pref_key_setting_iaa_id), -1); //接收設定IAA的id
        JSONArray installedApps = new JSONArray();
        String iaaAppIdsJson = sharedPref.getString(context.getString(R.string.iaa_app_ids), "[]");
        long installedTime = sharedPref.getLong(context.getString(R.string.pref_key_Installed_Time), -1);

        // Launcher activities are listed once, and each stored id is compared with their process
        // names; the break adds an id at most once per entry in the stored array. Example: stored
        // ["a.b", "c.d"] with only a.b installed gives installedApps ["a.b"] and
        // needCheckInstallAppsSize 2.
        Intent main = new Intent(Intent.ACTION_MAIN, null);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        JSONArray needCheckInstallAppsJSON = null;
        try
        {
            needCheckInstallAppsJSON = new JSONArray(iaaAppIdsJson);
            List<ResolveInfo> launchables = context.getPackageManager().queryIntentActivities(main, 0);
            for (int i = 0; i < needCheckInstallAppsJSON.length(); i++)
            {
                for (ResolveInfo app : launchables)
                {
                    String installedAppId = app.activityInfo.processName;
                    if (needCheckInstallAppsJSON.getString(i).equals(installedAppId))
                    {
                        installedApps.put(installedAppId);
                        break;
                    }
                }
            }
        }
        catch (Exception ignored) {}

        int runCount = sharedPref.getInt(context.getString(R.string.pref_key_Run_Count), 0);
        int lastIAARunCount = sharedPref.getInt(context.getString(R.string.pref_key_Last_IAA_Run_Count), 0);

        Map<String, Object> params = new HashMap<>();
        params.put("platform", "android");
        params.put("platformVersion", Build.VERSION.SDK_INT);
        params.put("appId", appPackage);
        params.put("country", getCountry(context));
        params.put("language", language);
        params.put("locale", locale);
        params.put("versionName", version);
        params.put("versionCode", Integer.toString(versionCode));
        params.put("lastIAATime", lastDate);
        params.put("fewIAA", fewIaa);

        params.put("installedApps", installedApps);
        params.put("installedTime", installedTime);
        // If the stored string was not a JSON array, needCheckInstallAppsJSON is still null and
        // the size is left out.
        if (needCheckInstallAppsJSON != null) params.put("needCheckInstallAppsSize", needCheckInstallAppsJSON.length());

        params.put(context.getString(R.string.iaa_history_json_name), history);
        String deviceUuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        params.put("uuid", deviceUuid);

        params.put("runCount", runCount);
        params.put("lastIAARunCount", lastIAARunCount);
        if (extra != null) params.put("extra", extra.toString());

        // settingIaaId is sent only once a setting IAA has been stored, with an id of 0 or more.
        if (iaaId >= 0) params.put("settingIaaId", iaaId);

        params.put("commonLibVersion", VersionToPYU);   //PYU_COMMON_LIB_CODE

        Log.d(TAG, params.toString());
        return new JSONObject(params);
    }

    /**
     * Smaller body shared by the config request and registration: platform, SDK level, package,
     * ANDROID_ID, language, locale, country, versionName, versionCode as a string and the library
     * code.
     */
    @NonNull
    private static JSONObject getConfigCollectionQueryUrl(Context context)
    {
        final String appPackage = context.getPackageName();
        final String language = Locale.getDefault().getLanguage();
        final String locale = language + "-" + Locale.getDefault().getCountry();
        String version = "";
        int versionCode = -1;
        try
        {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        Map<String, Object> params = new HashMap<>();
        params.put("platform", "android");
        params.put("platformVersion", Build.VERSION.SDK_INT);
        params.put("appId", appPackage);

        String deviceUuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        params.put("uuid", deviceUuid);

        params.put("language", language);
        params.put("locale", locale);
        params.put("country", getCountry(context));
        params.put("versionName", version);
        params.put("versionCode", Integer.toString(versionCode));
        params.put("commonLibVersion", VersionToPYU);   //PYU_COMMON_LIB_CODE

        Log.d(TAG, params.toString());
        return new JSONObject(params);
    }

    /**
     * Sends the bare event to up to three backends: Flurry while a session is active, Answers when
     * its instance exists, and Facebook when init created the logger. Failures from Answers and
     * Facebook are caught separately, so one throwing does not stop the other.
     */
    public static void logEvent(String eventName)
    {
        //Flurry Analytics
        if (FlurryAgent.isSessionActive()) FlurryAgent.logEvent(eventName);

        //Fabric
        try
        {
            if (Answers.getInstance() != null)
            {
                CustomEvent myLogEvent = new CustomEvent(eventName);
                Answers.getInstance().logCustom(myLogEvent);
            }
        }
        catch (Exception ignored) {}

        //Facebook
        if (logger != null)
            try
            {
                logger.logEvent(eventName);
            }
            catch (Exception ignored) {}
    }

    /**
     * Sends to the same three backends with parameter types filtered for each: Flurry takes only
     * String values, Answers String and Number, Facebook String, Integer, Long and Double; others,
     * such as Boolean, are dropped. Example: {"url": "x", "fetchIaaTime": 750L} reaches Flurry
     * with url only and the other two with both. A null map sends the event without parameters.
     */
    public static void logEvent(String eventName, Map<String, Object> params)
    {
        Map<String, String> newParams = new HashMap<>();
        if (params != null)
        {
            for (String key : params.keySet())
            {
                if (params.get(key) instanceof String)
                {
                    newParams.put(key, (String) params.get(key));
                }
            }
        }

        // Flurry Analytics
        if (FlurryAgent.isSessionActive()) FlurryAgent.logEvent(eventName, newParams);

        //Fabric
        try
        {
            if (Answers.getInstance() != null)
            {
                CustomEvent myLogEvent = new CustomEvent(eventName);
                if (params != null)
                {
                    for (String key : params.keySet())
                    {
                        if (params.get(key) instanceof String)
                            myLogEvent.putCustomAttribute(key, (String) params.get(key));
                        else if (params.get(key) instanceof Number)
                            myLogEvent.putCustomAttribute(key, (Number) params.get(key));
                    }
                }
                Answers.getInstance().logCustom(myLogEvent);
            }
        }
        catch (Exception ignored) {}

        //Facebook
        try
        {
            Bundle parameters = new Bundle();
            if (params != null)
            {
                for (String key : params.keySet())
                {
                    if (params.get(key) instanceof String)
                        parameters.putString(key, (String) params.get(key));
                    else if (params.get(key) instanceof Integer)
                        parameters.putInt(key, (Integer) params.get(key));
                    else if (params.get(key) instanceof Long)
                        parameters.putLong(key, (Long) params.get(key));
                    else if (params.get(key) instanceof Double)
                        parameters.putDouble(key, (Double) params.get(key));
                }
            }
            // Unlike the one-argument overload there is no null check here; with no logger the
            // call throws inside this try and only the Facebook event is skipped.
            logger.logEvent(eventName, parameters);
        }
        catch (Exception ignored) {}
    }

    /**
     * Returns a lower-case two-letter country guess, trying in order the mobile network's country,
     * the SIM's country, the default time zone looked up in the table below, and finally the
     * default locale's country, which may be empty. Example: a device with no SIM and no network
     * in time zone Asia/Tokyo gives "jp".
     */
    public static String getCountry(Context context)
    {
        /* get MCC by network */
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            // On CDMA phones the network country is skipped and the SIM country is tried directly.
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA)
            {
                String network = tm.getNetworkCountryIso();
                if (network != null && !network.isEmpty())
                    return network.toLowerCase();
            }
            String sim = tm.getSimCountryIso();
            if (sim != null && !sim.isEmpty())
                return sim.toLowerCase();
        }

        /* By time zone*/
        String timeZone = TimeZone.getDefault().getID();
        if (timeZone != null)
        {
            String country = initTimezoneToCountryHashMap().get(timeZone);
            if (country != null) return country.toLowerCase();
        }

        /* By locale as last priority */
        return Locale.getDefault().getCountry().toLowerCase();
    }

    /**
     * Builds a new map on each call from IANA time zone IDs, as TimeZone.getID returns them, to
     * upper-case two-letter ISO 3166 codes; getCountry lowers the result. IDs not listed, such as
     * "UTC" or "Etc/GMT+3", give null, and getCountry falls back to the locale.
     */
    private static HashMap<String, String> initTimezoneToCountryHashMap()
    {
        HashMap<String, String> myHashMap = new HashMap<>();

        myHashMap.put("Europe/Andorra", "AD");
        myHashMap.put("Asia/Dubai", "AE");
        myHashMap.put("Asia/Kabul", "AF");
        myHashMap.put("America/Antigua", "AG");
        myHashMap.put("America/Anguilla", "AI");
        myHashMap.put("Europe/Tirane", "AL");
        myHashMap.put("Asia/Yerevan", "AM");
        myHashMap.put("Africa/Luanda", "AO");
        // Several IDs share a code: every Antarctic station listed here maps to AQ, while
        // Antarctica/Macquarie further down maps to AU.
        myHashMap.put("Antarctica/McMurdo", "AQ");
        myHashMap.put("Antarctica/Rothera", "AQ");
        myHashMap.put("Antarctica/Palmer", "AQ");
        myHashMap.put("Antarctica/Mawson", "AQ");
        myHashMap.put("Antarctica/Davis", "AQ");
        myHashMap.put("Antarctica/Casey", "AQ");
        myHashMap.put("Antarctica/Vostok", "AQ");
        myHashMap.put("Antarctica/DumontDUrville", "AQ");
        myHashMap.put("Antarctica/Syowa", "AQ");
        myHashMap.put("Antarctica/Troll", "AQ");
        myHashMap.put("America/Argentina/Buenos_Aires", "AR");
        myHashMap.put("America/Argentina/Cordoba", "AR");
        myHashMap.put("America/Argentina/Salta", "AR");
        myHashMap.put("America/Argentina/Jujuy", "AR");
        myHashMap.put("America/Argentina/Tucuman", "AR");
        myHashMap.put("America/Argentina/Catamarca", "AR");
        myHashMap.put("America/Argentina/La_Rioja", "AR");
        myHashMap.put("America/Argentina/San_Juan", "AR");
        myHashMap.put("America/Argentina/Mendoza", "AR");
        myHashMap.put("America/Argentina/San_Luis", "AR");
        myHashMap.put("America/Argentina/Rio_Gallegos", "AR");
        myHashMap.put("America/Argentina/Ushuaia", "AR");
        myHashMap.put("Pacific/Pago_Pago", "AS");
        myHashMap.put("Europe/Vienna", "AT");
        myHashMap.put("Australia/Lord_Howe", "AU");
        myHashMap.put("Antarctica/Macquarie", "AU");
        myHashMap.put("Australia/Hobart", "AU");
        myHashMap.put("Australia/Currie", "AU");
        myHashMap.put("Australia/Melbourne", "AU");
        myHashMap.put("Australia/Sydney", "AU");
        myHashMap.put("Australia/Broken_Hill", "AU");
        myHashMap.put("Australia/Brisbane", "AU");
        myHashMap.put("Australia/Lindeman", "AU");
        myHashMap.put("Australia/Adelaide", "AU");
        myHashMap.put("Australia/Darwin", "AU");
        myHashMap.put("Australia/Perth", "AU");
        myHashMap.put("Australia/Eucla", "AU");
        myHashMap.put("America/Aruba", "AW");
        myHashMap.put("Europe/Mariehamn", "AX");
        myHashMap.put("Asia/Baku", "AZ");
        myHashMap.put("Europe/Sarajevo", "BA");
        myHashMap.put("America/Barbados", "BB");
        myHashMap.put("Asia/Dhaka", "BD");
        myHashMap.put("Europe/Brussels", "BE");
        myHashMap.put("Africa/Ouagadougou", "BF");
        myHashMap.put("Europe/Sofia", "BG");
        myHashMap.put("Asia/Bahrain", "BH");
        myHashMap.put("Africa/Bujumbura", "BI");
        myHashMap.put("Africa/Porto-Novo", "BJ");
        myHashMap.put("America/St_Barthelemy", "BL");
        myHashMap.put("Atlantic/Bermuda", "BM");
        myHashMap.put("Asia/Brunei", "BN");
        myHashMap.put("America/La_Paz", "BO");
        myHashMap.put("America/Kralendijk", "BQ");
        // Countries spanning several zones list each zone separately; all sixteen Brazilian IDs
        // here map to BR.
        myHashMap.put("America/Noronha", "BR");
        myHashMap.put("America/Belem", "BR");
        myHashMap.put("America/Fortaleza", "BR");
        myHashMap.put("America/Recife", "BR");
        myHashMap.put("America/Araguaina", "BR");
        myHashMap.put("America/Maceio", "BR");
        myHashMap.put("America/Bahia", "BR");
        myHashMap.put("America/Sao_Paulo", "BR");
        myHashMap.put("America/Campo_Grande", "BR");
        myHashMap.put("America/Cuiaba", "BR");
        myHashMap.put("America/Santarem", "BR");
        myHashMap.put("America/Porto_Velho", "BR");
        myHashMap.put("America/Boa_Vista", "BR");
        myHashMap.put("America/Manaus", "BR");
        myHashMap.put("America/Eirunepe", "BR");
        myHashMap.put("America/Rio_Branco", "BR");
        myHashMap.put("America/Nassau", "BS");
        myHashMap.put("Asia/Thimphu", "BT");
        myHashMap.put("Africa/Gaborone", "BW");
        myHashMap.put("Europe/Minsk", "BY");
        myHashMap.put("America/Belize", "BZ");
        myHashMap.put("America/St_Johns", "CA");
        myHashMap.put("America/Halifax", "CA");
        myHashMap.put("America/Glace_Bay", "CA");
        myHashMap.put("America/Moncton", "CA");
        myHashMap.put("America/Goose_Bay", "CA");
        myHashMap.put("America/Blanc-Sablon", "CA");
        myHashMap.put("America/Toronto", "CA");
        myHashMap.put("America/Nipigon", "CA");
        myHashMap.put("America/Thunder_Bay", "CA");
        myHashMap.put("America/Iqaluit", "CA");
        myHashMap.put("America/Pangnirtung", "CA");
        myHashMap.put("America/Resolute", "CA");
        myHashMap.put("America/Atikokan", "CA");
        myHashMap.put("America/Rankin_Inlet", "CA");
        myHashMap.put("America/Winnipeg", "CA");
        myHashMap.put("America/Rainy_River", "CA");
        myHashMap.put("America/Regina", "CA");
        myHashMap.put("America/Swift_Current", "CA");
        myHashMap.put("America/Edmonton", "CA");
        myHashMap.put("America/Cambridge_Bay", "CA");
        myHashMap.put("America/Yellowknife", "CA");
        myHashMap.put("America/Inuvik", "CA");
        myHashMap.put("America/Creston", "CA");
        myHashMap.put("America/Dawson_Creek", "CA");
        myHashMap.put("America/Vancouver", "CA");
        myHashMap.put("America/Whitehorse", "CA");
        myHashMap.put("America/Dawson", "CA");
        myHashMap.put("Indian/Cocos", "CC");
        myHashMap.put("Africa/Kinshasa", "CD");
        myHashMap.put("Africa/Lubumbashi", "CD");
        myHashMap.put("Africa/Bangui", "CF");
        myHashMap.put("Africa/Brazzaville", "CG");
        myHashMap.put("Europe/Zurich", "CH");
        myHashMap.put("Africa/Abidjan", "CI");
        myHashMap.put("Pacific/Rarotonga", "CK");
        myHashMap.put("America/Santiago", "CL");
        myHashMap.put("Pacific/Easter", "CL");
        myHashMap.put("Africa/Douala", "CM");
        myHashMap.put("Asia/Shanghai", "CN");
        myHashMap.put("Asia/Harbin", "CN");
        myHashMap.put("Asia/Chongqing", "CN");
        myHashMap.put("Asia/Urumqi", "CN");
        myHashMap.put("Asia/Kashgar", "CN");
        myHashMap.put("America/Bogota", "CO");
        myHashMap.put("America/Costa_Rica", "CR");
        myHashMap.put("America/Havana", "CU");
        myHashMap.put("Atlantic/Cape_Verde", "CV");
        myHashMap.put("America/Curacao", "CW");
        myHashMap.put("Indian/Christmas", "CX");
        myHashMap.put("Asia/Nicosia", "CY");
        myHashMap.put("Europe/Prague", "CZ");
        myHashMap.put("Europe/Berlin", "DE");
        myHashMap.put("Europe/Busingen", "DE");
        myHashMap.put("Africa/Djibouti", "DJ");
        myHashMap.put("Europe/Copenhagen", "DK");
        myHashMap.put("America/Dominica", "DM");
        myHashMap.put("America/Santo_Domingo", "DO");
        myHashMap.put("Africa/Algiers", "DZ");
        myHashMap.put("America/Guayaquil", "EC");
        myHashMap.put("Pacific/Galapagos", "EC");
        myHashMap.put("Europe/Tallinn", "EE");
        myHashMap.put("Africa/Cairo", "EG");
        myHashMap.put("Africa/El_Aaiun", "EH");
        myHashMap.put("Africa/Asmara", "ER");
        myHashMap.put("Europe/Madrid", "ES");
        myHashMap.put("Africa/Ceuta", "ES");
        myHashMap.put("Atlantic/Canary", "ES");
        myHashMap.put("Africa/Addis_Ababa", "ET");
        myHashMap.put("Europe/Helsinki", "FI");
        myHashMap.put("Pacific/Fiji", "FJ");
        myHashMap.put("Atlantic/Stanley", "FK");
        myHashMap.put("Pacific/Chuuk", "FM");
        myHashMap.put("Pacific/Pohnpei", "FM");
        myHashMap.put("Pacific/Kosrae", "FM");
        myHashMap.put("Atlantic/Faroe", "FO");
        myHashMap.put("Europe/Paris", "FR");
        myHashMap.put("Africa/Libreville", "GA");
        myHashMap.put("Europe/London", "GB");
        myHashMap.put("America/Grenada", "GD");
        myHashMap.put("Asia/Tbilisi", "GE");
        myHashMap.put("America/Cayenne", "GF");
        myHashMap.put("Europe/Guernsey", "GG");
        myHashMap.put("Africa/Accra", "GH");
        myHashMap.put("Europe/Gibraltar", "GI");
        myHashMap.put("America/Godthab", "GL");
        myHashMap.put("America/Danmarkshavn", "GL");
        myHashMap.put("America/Scoresbysund", "GL");
        myHashMap.put("America/Thule", "GL");
        myHashMap.put("Africa/Banjul", "GM");
        myHashMap.put("Africa/Conakry", "GN");
        myHashMap.put("America/Guadeloupe", "GP");
        myHashMap.put("Africa/Malabo", "GQ");
        myHashMap.put("Europe/Athens", "GR");
        myHashMap.put("Atlantic/South_Georgia", "GS");
        myHashMap.put("America/Guatemala", "GT");
        myHashMap.put("Pacific/Guam", "GU");
        myHashMap.put("Africa/Bissau", "GW");
        myHashMap.put("America/Guyana", "GY");
        myHashMap.put("Asia/Hong_Kong", "HK");
        myHashMap.put("America/Tegucigalpa", "HN");
        myHashMap.put("Europe/Zagreb", "HR");
        myHashMap.put("America/Port-au-Prince", "HT");
        myHashMap.put("Europe/Budapest", "HU");
        myHashMap.put("Asia/Jakarta", "ID");
        myHashMap.put("Asia/Pontianak", "ID");
        myHashMap.put("Asia/Makassar", "ID");
        myHashMap.put("Asia/Jayapura", "ID");
        myHashMap.put("Europe/Dublin", "IE");
        myHashMap.put("Asia/Jerusalem", "IL");
        myHashMap.put("Europe/Isle_of_Man", "IM");
        // Keys match exactly and case-sensitively, so an alias ID that is not listed, such as
        // "Asia/Calcutta" instead of "Asia/Kolkata", finds nothing.
        myHashMap.put("Asia/Kolkata", "IN");
        myHashMap.put("Indian/Chagos", "IO");
        myHashMap.put("Asia/Baghdad", "IQ");
        myHashMap.put("Asia/Tehran", "IR");
        myHashMap.put("Atlantic/Reykjavik", "IS");
        myHashMap.put("Europe/Rome", "IT");
        myHashMap.put("Europe/Jersey", "JE");
        myHashMap.put("America/Jamaica", "JM");
        myHashMap.put("Asia/Amman", "JO");
        myHashMap.put("Asia/Tokyo", "JP");
        myHashMap.put("Africa/Nairobi", "KE");
        myHashMap.put("Asia/Bishkek", "KG");
        myHashMap.put("Asia/Phnom_Penh", "KH");
        myHashMap.put("Pacific/Tarawa", "KI");
        myHashMap.put("Pacific/Enderbury", "KI");
        myHashMap.put("Pacific/Kiritimati", "KI");
        myHashMap.put("Indian/Comoro", "KM");
        myHashMap.put("America/St_Kitts", "KN");
        myHashMap.put("Asia/Pyongyang", "KP");
        myHashMap.put("Asia/Seoul", "KR");
        myHashMap.put("Asia/Kuwait", "KW");
        myHashMap.put("America/Cayman", "KY");
        myHashMap.put("Asia/Almaty", "KZ");
        myHashMap.put("Asia/Qyzylorda", "KZ");
        myHashMap.put("Asia/Aqtobe", "KZ");
        myHashMap.put("Asia/Aqtau", "KZ");
        myHashMap.put("Asia/Oral", "KZ");
        myHashMap.put("Asia/Vientiane", "LA");
        myHashMap.put("Asia/Beirut", "LB");
        myHashMap.put("America/St_Lucia", "LC");
        myHashMap.put("Europe/Vaduz", "LI");
        myHashMap.put("Asia/Colombo", "LK");
        myHashMap.put("Africa/Monrovia", "LR");
        myHashMap.put("Africa/Maseru", "LS");
        myHashMap.put("Europe/Vilnius", "LT");
        myHashMap.put("Europe/Luxembourg", "LU");
        myHashMap.put("Europe/Riga", "LV");
        myHashMap.put("Africa/Tripoli", "LY");
        myHashMap.put("Africa/Casablanca", "MA");
        myHashMap.put("Europe/Monaco", "MC");
        myHashMap.put("Europe/Chisinau", "MD");
        myHashMap.put("Europe/Podgorica", "ME");
        myHashMap.put("America/Marigot", "MF");
        myHashMap.put("Indian/Antananarivo", "MG");
        myHashMap.put("Pacific/Majuro", "MH");
        myHashMap.put("Pacific/Kwajalein", "MH");
        myHashMap.put("Europe/Skopje", "MK");
        myHashMap.put("Africa/Bamako", "ML");
        myHashMap.put("Asia/Rangoon", "MM");
        myHashMap.put("Asia/Ulaanbaatar", "MN");
        myHashMap.put("Asia/Hovd", "MN");
        myHashMap.put("Asia/Choibalsan", "MN");
        myHashMap.put("Asia/Macau", "MO");
        myHashMap.put("Pacific/Saipan", "MP");
        myHashMap.put("America/Martinique", "MQ");
        myHashMap.put("Africa/Nouakchott", "MR");
        myHashMap.put("America/Montserrat", "MS");
        myHashMap.put("Europe/Malta", "MT");
        myHashMap.put("Indian/Mauritius", "MU");
        myHashMap.put("Indian/Maldives", "MV");
        myHashMap.put("Africa/Blantyre", "MW");
        myHashMap.put("America/Mexico_City", "MX");
        myHashMap.put("America/Cancun", "MX");
        myHashMap.put("America/Merida", "MX");
        myHashMap.put("America/Monterrey", "MX");
        myHashMap.put("America/Matamoros", "MX");
        myHashMap.put("America/Mazatlan", "MX");
        myHashMap.put("America/Chihuahua", "MX");
        myHashMap.put("America/Ojinaga", "MX");
        myHashMap.put("America/Hermosillo", "MX");
        myHashMap.put("America/Tijuana", "MX");
        myHashMap.put("America/Santa_Isabel", "MX");
        myHashMap.put("America/Bahia_Banderas", "MX");
        myHashMap.put("Asia/Kuala_Lumpur", "MY");
        myHashMap.put("Asia/Kuching", "MY");
        myHashMap.put("Africa/Maputo", "MZ");
        myHashMap.put("Africa/Windhoek", "NA");
        myHashMap.put("Pacific/Noumea", "NC");
        myHashMap.put("Africa/Niamey", "NE");
        myHashMap.put("Pacific/Norfolk", "NF");
        myHashMap.put("Africa/Lagos", "NG");
        myHashMap.put("America/Managua", "NI");
        myHashMap.put("Europe/Amsterdam", "NL");
        myHashMap.put("Europe/Oslo", "NO");
        myHashMap.put("Asia/Kathmandu", "NP");
        myHashMap.put("Pacific/Nauru", "NR");
        myHashMap.put("Pacific/Niue", "NU");
        myHashMap.put("Pacific/Auckland", "NZ");
        myHashMap.put("Pacific/Chatham", "NZ");
        myHashMap.put("Asia/Muscat", "OM");
        myHashMap.put("America/Panama", "PA");
        myHashMap.put("America/Lima", "PE");
        myHashMap.put("Pacific/Tahiti", "PF");
        myHashMap.put("Pacific/Marquesas", "PF");
        myHashMap.put("Pacific/Gambier", "PF");
        myHashMap.put("Pacific/Port_Moresby", "PG");
        myHashMap.put("Asia/Manila", "PH");
        myHashMap.put("Asia/Karachi", "PK");
        myHashMap.put("Europe/Warsaw", "PL");
        myHashMap.put("America/Miquelon", "PM");
        myHashMap.put("Pacific/Pitcairn", "PN");
        myHashMap.put("America/Puerto_Rico", "PR");
        myHashMap.put("Asia/Gaza", "PS");
        myHashMap.put("Asia/Hebron", "PS");
        myHashMap.put("Europe/Lisbon", "PT");
        myHashMap.put("Atlantic/Madeira", "PT");
        myHashMap.put("Atlantic/Azores", "PT");
        myHashMap.put("Pacific/Palau", "PW");
        myHashMap.put("America/Asuncion", "PY");
        myHashMap.put("Asia/Qatar", "QA");
        myHashMap.put("Indian/Reunion", "RE");
        myHashMap.put("Europe/Bucharest", "RO");
        myHashMap.put("Europe/Belgrade", "RS");
        myHashMap.put("Europe/Kaliningrad", "RU");
        myHashMap.put("Europe/Moscow", "RU");
        myHashMap.put("Europe/Volgograd", "RU");
        myHashMap.put("Europe/Samara", "RU");
        myHashMap.put("Europe/Simferopol", "RU");
        myHashMap.put("Asia/Yekaterinburg", "RU");
        myHashMap.put("Asia/Omsk", "RU");
        myHashMap.put("Asia/Novosibirsk", "RU");
        myHashMap.put("Asia/Novokuznetsk", "RU");
        myHashMap.put("Asia/Krasnoyarsk", "RU");
        myHashMap.put("Asia/Irkutsk", "RU");
        myHashMap.put("Asia/Yakutsk", "RU");
        myHashMap.put("Asia/Khandyga", "RU");
        myHashMap.put("Asia/Vladivostok", "RU");
        myHashMap.put("Asia/Sakhalin", "RU");
        myHashMap.put("Asia/Ust-Nera", "RU");
        myHashMap.put("Asia/Magadan", "RU");
        myHashMap.put("Asia/Kamchatka", "RU");
        myHashMap.put("Asia/Anadyr", "RU");
        myHashMap.put("Africa/Kigali", "RW");
        myHashMap.put("Asia/Riyadh", "SA");
        myHashMap.put("Pacific/Guadalcanal", "SB");
        myHashMap.put("Indian/Mahe", "SC");
        myHashMap.put("Africa/Khartoum", "SD");
        myHashMap.put("Europe/Stockholm", "SE");
        myHashMap.put("Asia/Singapore", "SG");
        myHashMap.put("Atlantic/St_Helena", "SH");
        myHashMap.put("Europe/Ljubljana", "SI");
        myHashMap.put("Arctic/Longyearbyen", "SJ");
        myHashMap.put("Europe/Bratislava", "SK");
        myHashMap.put("Africa/Freetown", "SL");
        myHashMap.put("Europe/San_Marino", "SM");
        myHashMap.put("Africa/Dakar", "SN");
        myHashMap.put("Africa/Mogadishu", "SO");
        myHashMap.put("America/Paramaribo", "SR");
        myHashMap.put("Africa/Juba", "SS");
        myHashMap.put("Africa/Sao_Tome", "ST");
        myHashMap.put("America/El_Salvador", "SV");
        myHashMap.put("America/Lower_Princes", "SX");
        myHashMap.put("Asia/Damascus", "SY");
        myHashMap.put("Africa/Mbabane", "SZ");
        myHashMap.put("America/Grand_Turk", "TC");
        myHashMap.put("Africa/Ndjamena", "TD");
        myHashMap.put("Indian/Kerguelen", "TF");
        myHashMap.put("Africa/Lome", "TG");
        myHashMap.put("Asia/Bangkok", "TH");
        myHashMap.put("Asia/Dushanbe", "TJ");
        myHashMap.put("Pacific/Fakaofo", "TK");
        myHashMap.put("Asia/Dili", "TL");
        myHashMap.put("Asia/Ashgabat", "TM");
        myHashMap.put("Africa/Tunis", "TN");
        myHashMap.put("Pacific/Tongatapu", "TO");
        myHashMap.put("Europe/Istanbul", "TR");
        myHashMap.put("America/Port_of_Spain", "TT");
        myHashMap.put("Pacific/Funafuti", "TV");
        myHashMap.put("Asia/Taipei", "TW");
        myHashMap.put("Africa/Dar_es_Salaam", "TZ");
        myHashMap.put("Europe/Kiev", "UA");
        myHashMap.put("Europe/Uzhgorod", "UA");
        myHashMap.put("Europe/Zaporozhye", "UA");
        myHashMap.put("Africa/Kampala", "UG");
        myHashMap.put("Pacific/Johnston", "UM");
        myHashMap.put("Pacific/Midway", "UM");
        myHashMap.put("Pacific/Wake", "UM");
        // US has the most entries in the table, twenty-nine, covering each listed mainland, Alaska
        // and Hawaii zone.
        myHashMap.put("America/New_York", "US");
        myHashMap.put("America/Detroit", "US");
        myHashMap.put("America/Kentucky/Louisville", "US");
        myHashMap.put("America/Kentucky/Monticello", "US");
        myHashMap.put("America/Indiana/Indianapolis", "US");
        myHashMap.put("America/Indiana/Vincennes", "US");
        myHashMap.put("America/Indiana/Winamac", "US");
        myHashMap.put("America/Indiana/Marengo", "US");
        myHashMap.put("America/Indiana/Petersburg", "US");
        myHashMap.put("America/Indiana/Vevay", "US");
        myHashMap.put("America/Chicago", "US");
        myHashMap.put("America/Indiana/Tell_City", "US");
        myHashMap.put("America/Indiana/Knox", "US");
        myHashMap.put("America/Menominee", "US");
        myHashMap.put("America/North_Dakota/Center", "US");
        myHashMap.put("America/North_Dakota/New_Salem", "US");
        myHashMap.put("America/North_Dakota/Beulah", "US");
        myHashMap.put("America/Denver", "US");
        myHashMap.put("America/Boise", "US");
        myHashMap.put("America/Phoenix", "US");
        myHashMap.put("America/Los_Angeles", "US");
        myHashMap.put("America/Anchorage", "US");
        myHashMap.put("America/Juneau", "US");
        myHashMap.put("America/Sitka", "US");
        myHashMap.put("America/Yakutat", "US");
        myHashMap.put("America/Nome", "US");
        myHashMap.put("America/Adak", "US");
        myHashMap.put("America/Metlakatla", "US");
        myHashMap.put("Pacific/Honolulu", "US");
        myHashMap.put("America/Montevideo", "UY");
        myHashMap.put("Asia/Samarkand", "UZ");
        myHashMap.put("Asia/Tashkent", "UZ");
        myHashMap.put("Europe/Vatican", "VA");
        myHashMap.put("America/St_Vincent", "VC");
        myHashMap.put("America/Caracas", "VE");
        myHashMap.put("America/Tortola", "VG");
        myHashMap.put("America/St_Thomas", "VI");
        myHashMap.put("Asia/Ho_Chi_Minh", "VN");
        myHashMap.put("Pacific/Efate", "VU");
        myHashMap.put("Pacific/Wallis", "WF");
        myHashMap.put("Pacific/Apia", "WS");
        myHashMap.put("Asia/Aden", "YE");
        myHashMap.put("Indian/Mayotte", "YT");
        myHashMap.put("Africa/Johannesburg", "ZA");
        myHashMap.put("Africa/Lusaka", "ZM");
        myHashMap.put("Africa/Harare", "ZW");

        // Returned fresh, so every getCountry call that reaches the time-zone step rebuilds the
        // whole table.
        return myHashMap;
    }
}
