/*
 * Tests CommonLib's stand-alone helpers under Robolectric: store links, analytics events as seen
 * through the "Answers" log tag, country detection, density conversions, url checks and
 * FocusableWebView touch handling. Each test sets up its Android state through Robolectric shadows
 * and restores any JVM-wide default it changes.
 */
package com.synelix.commonlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CommonLibTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void openMarketFallsBackToTheWebStore() throws Exception {
        Activity game = LocalBackend.game();
        CommonLib.openMarket(game);
        // With no package and with an empty package alike, the market url for the game's own
        // package is opened.
        assertEquals("market://details?id=" + game.getPackageName(), shadowOf(game).getNextStartedActivity().getDataString());
        CommonLib.openMarket(game, "");
        assertEquals("market://details?id=" + game.getPackageName(), shadowOf(game).getNextStartedActivity().getDataString());

        // With activity checking on, an intent that no activity resolves cannot be started, so the
        // market link for the other package fails and openMarket is expected to fall back to the
        // https store url, the only intent given a resolver here.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String web = "https://play.google.com/store/apps/details?id=com.example.other";
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());
        CommonLib.openMarket(game, "com.example.other");
        assertEquals(web, shadowOf(game).getNextStartedActivity().getDataString());
    }

    @Test
    public void eventsReachTheAnalyticsWithStringAndNumberAttributes() {
        CommonLib.logEvent("Level Start");
        Map<String, Object> params = new HashMap<>();
        params.put("level", "3");
        params.put("score", 120L);
        params.put("won", true);
        // The map mixes a string, a long and a boolean; the expected log keeps "level" and "score"
        // and drops "won", so only string and number values become attributes.
        CommonLib.logEvent("Level End", params);
        // A null map logs as empty braces, the same as the one-argument call.
        CommonLib.logEvent("Level Quit", null);
        assertEquals("Level Start {}", ShadowLog.getLogsForTag("Answers").get(0).msg);
        assertEquals("Level End {level=3, score=120}", ShadowLog.getLogsForTag("Answers").get(1).msg);
        assertEquals("Level Quit {}", ShadowLog.getLogsForTag("Answers").get(2).msg);
    }

    @Test
    public void countryComesFromNetworkSimTimeZoneThenLocale() {
        // The default time zone and locale are JVM-wide, so they are saved here and restored in
        // finally to keep later tests unaffected.
        TimeZone zone = TimeZone.getDefault();
        Locale locale = Locale.getDefault();
        try {
            ShadowTelephonyManager telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
            // Traced priority: with UTC and no SIM or network country, the French locale gives
            // "fr"; Asia/Taipei gives "tw", so the time zone beats the locale; SIM "JP" beats the
            // time zone; network "DE" beats the SIM. Results come back lower case though the ISO
            // values are set upper case.
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            Locale.setDefault(Locale.FRANCE);
            assertEquals("fr", CommonLib.getCountry(app));
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"));
            assertEquals("tw", CommonLib.getCountry(app));
            telephony.setSimCountryIso("JP");
            assertEquals("jp", CommonLib.getCountry(app));
            telephony.setNetworkCountryIso("DE");
            assertEquals("de", CommonLib.getCountry(app));
            // On a CDMA phone the network country is passed over, so the SIM's "jp" is returned
            // again.
            telephony.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
            assertEquals("jp", CommonLib.getCountry(app));
        } finally {
            TimeZone.setDefault(zone);
            Locale.setDefault(locale);
        }
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void unitsFollowTheDensityAndUrlsAreChecked() {
        // The xxhdpi qualifier gives density 3, so 50 dp is 150 px and 30 px is 10 dp.
        assertEquals(3f, CommonLib.getDensity(app), 0f);
        assertEquals(150f, CommonLib.convertDpToPixel(50, app), 0f);
        assertEquals(10f, CommonLib.convertPixelsToDp(30, app), 0f);
        // A url with scheme and host is accepted; plain text with no scheme is rejected.
        assertTrue(CommonLib.isValidUrl("https://api.service.example/prod"));
        assertFalse(CommonLib.isValidUrl("no scheme here"));
    }

    @Test
    public void focusableWebViewAsksForFocusOnTouch() {
        // Robolectric's WebView has no engine to grant focus, so the requests are counted instead.
        int[] requests = {0};
        // The subclass counts requestFocus calls while still calling through to the real method.
        FocusableWebView webView = new FocusableWebView(LocalBackend.game()) {
            @Override
            public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
                requests[0]++;
                return super.requestFocus(direction, previouslyFocusedRect);
            }
        };
        long now = SystemClock.uptimeMillis();
        // Down, move and up at (1, 1) are sent, yet two focus requests are expected, so one of
        // these three actions does not ask for focus.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            webView.onTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
        }
        assertEquals(2, requests[0]);
        // Reporting true makes the input method treat the view as a text editor.
        assertTrue(webView.onCheckIsTextEditor());
        // loadBlankPage is expected to load about:blank, which the shadow records as the last
        // loaded url.
        webView.loadBlankPage();
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
    }
}
