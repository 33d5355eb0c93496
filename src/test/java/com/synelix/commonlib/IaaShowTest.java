/*
 * Tests how CommonLib shows a fetched IAA in its dialog: web entries in a FocusableWebView, image
 * entries with styled accept and cancel buttons, the setting IAA, and how links inside an IAA are
 * routed by scheme. Each test fetches through fetched, which resets the backend and waits for the
 * reply, then calls showIaa or showSettingIaa and inspects CommonLib.alertDialog and isShowingIaa.
 * Action logs posted to the backend are checked in arrival order through actions.
 */
package com.synelix.commonlib;

import static com.synelix.commonlib.IaaFetchTest.IMAGE;
import static com.synelix.commonlib.IaaFetchTest.WEB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import host.AppHost;
import host.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class IaaShowTest {
    /**
     * JUnit makes a new instance per test, so this list starts empty in each test but grows across
     * fetched calls within one, which is why fetched records its size first.
     */
    private final IaaFetchTest.Told told = new IaaFetchTest.Told();

    /**
     * Resets the backend with the given reply, builds a fresh game activity and fetches; the wait
     * ends on the first "setting" call after this fetch.
     */
    private Activity fetched(String data) throws Exception {
        LocalBackend.serve(data);
        Activity game = LocalBackend.game();
        int before = told.calls.size();
        CommonLib.getIaa(game, false, null, told);
        // The setting IAA is reported last, on every reply.
        assertTrue(AppHost.idleUntil(() -> told.calls.stream().skip(before).anyMatch(call -> call.startsWith("setting"))));
        return game;
    }

    private static FocusableWebView webView() {
        // Needs a dialog built by a show call, since serve sets alertDialog to null.
        return CommonLib.alertDialog.findViewById(R.id.iaaWebView);
    }

    private static void actions(BackendStub server, String expected) throws Exception {
        // Waits until as many action logs have arrived as there are names in expected, then joins
        // their "action" fields with commas; "loadIAA,showIAA", for example, waits for 2.
        assertTrue(AppHost.idleUntil(() -> server.received("/prod/iaastatistics/actionlog").size() == expected.split(",").length));
        StringBuilder actions = new StringBuilder();
        for (BackendStub.Received r : server.received("/prod/iaastatistics/actionlog")) {
            actions.append(actions.length() == 0 ? "" : ",").append(r.json().getString("action"));
        }
        assertEquals(expected, actions.toString());
    }

    @Test
    public void webIaaOpensAtOnceAndCloses() throws Exception {
        Activity game = fetched("{iaas: [" + WEB + "]}");
        String url = System.getProperty("commonlib.server") + "/iaa.html";
        // With true the dialog opens at once, before the page loads; the show call is at index 2
        // because the fetch gave an "iaa" and a "setting" call first.
        CommonLib.showIaa(game, told, true);
        assertTrue(CommonLib.isShowingIaa());
        assertEquals("show " + url, told.calls.get(2));
        assertEquals("New game", ((TextView) CommonLib.alertDialog.findViewById(R.id.iaaDialogHeaderTextView)).getText().toString());
        FocusableWebView webView = webView();
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        // Closing is expected to load the blank page into the web view and dismiss the dialog.
        CommonLib.alertDialog.findViewById(R.id.closeIaaDialogTextView).performClick();
        assertEquals(FocusableWebView.BLANK_PAGE_URL, shadowOf(webView).getLastLoadedUrl());
        assertFalse(CommonLib.isShowingIaa());
    }

    @Test
    public void webIaaOpensWhenThePageHasLoadedAndNotOnceTheGameFinished() throws Exception {
        Activity game = fetched("{iaas: [" + WEB + "]}");
        // With false nothing shows until the web view client reports the page finished;
        // Robolectric loads no page, so the test calls onPageFinished itself.
        CommonLib.showIaa(game, told, false);
        assertFalse(CommonLib.isShowingIaa());
        FocusableWebView webView = webView();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        assertTrue(CommonLib.isShowingIaa());
        CommonLib.dismissIaa();
        assertFalse(CommonLib.isShowingIaa());

        // Once the activity has finished, a finished page must open no dialog and instead log
        // "showIaaFailed" with the url; ShadowLog is cleared first so that log is at index 0.
        CommonLib.showIaa(game, told, false);
        game.finish();
        webView = webView();
        ShadowLog.clear();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        assertFalse(CommonLib.isShowingIaa());
        assertEquals("CommonLib showIaaFailed {url=" + shadowOf(webView).getLastLoadedUrl() + "}", ShadowLog.getLogsForTag("Answers").get(0).msg);
    }

    @Test
    public void emptyUrlIsReportedAsNoIaaAndShowsNothing() throws Exception {
        // A url of a single space counts as empty: onGetIAA gets nulls, the library logs "IAA url
        // is empty." under its TAG, and showIaa shows nothing even when asked to show at once.
        Activity game = fetched("{iaas: [{id: 4, title: 'Broken', url: ' '}]}");
        assertEquals("iaa null null", told.calls.get(0));
        assertTrue(ShadowLog.getLogsForTag(CommonLib.TAG).stream().anyMatch(log -> log.msg.equals("IAA url is empty.")));
        CommonLib.showIaa(game, told, true);
        assertFalse(CommonLib.isShowingIaa());
    }

    @Test
    public void imageIaaShowsOnceLoadedAndItsButtonsWork() throws Exception {
        // An image of its own, which Picasso hasn't cached yet.
        Activity game = fetched("{iaas: [" + IMAGE.replace("iaa.png", "iaa.png?show") + "]}");
        // Serving again clears the received requests after the fetch, so the image request and
        // action logs counted below come only from showIaa.
        BackendStub server = LocalBackend.serve("{}");
        // With false the image dialog opens only after the image loads, hence the wait; the image
        // is requested once, and loadIAA then showIAA reach the backend.
        CommonLib.showIaa(game, told, false);
        assertTrue(AppHost.idleUntil(CommonLib::isShowingIaa));
        assertEquals(1, server.received("/iaa.png").size());
        actions(server, "loadIAA,showIAA");
        TextView ok = CommonLib.alertDialog.findViewById(R.id.ok_button);
        assertEquals("Install", ok.getText().toString());
        // Colors come from the entry: text "#FFFFFF" as 0xFFFFFFFF, accept background "#2E7D32" as
        // 0xFF2E7D32 on a GradientDrawable, and the cancel frame's background "#BDBDBD".
        assertEquals(0xFFFFFFFF, ok.getCurrentTextColor());
        assertEquals(0xFF2E7D32, ((GradientDrawable) ok.getBackground()).getColor().getDefaultColor());
        assertEquals(0xFFBDBDBD, ((GradientDrawable) CommonLib.alertDialog.findViewById(R.id.cancel_button_fl).getBackground()).getColor().getDefaultColor());
        // Accept opens the entry's market url, dismisses the dialog and posts "pressButton".
        ok.performClick();
        assertEquals("market://details?id=com.example.other", shadowOf(game).getNextStartedActivity().getDataString());
        assertFalse(CommonLib.isShowingIaa());
        actions(server, "loadIAA,showIAA,pressButton");

        // The same entry can be shown again after dismissal; cancel closes it without starting any
        // activity.
        CommonLib.showIaa(game, told, false);
        assertTrue(AppHost.idleUntil(CommonLib::isShowingIaa));
        CommonLib.alertDialog.findViewById(R.id.cancel_button_fl).performClick();
        assertFalse(CommonLib.isShowingIaa());
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void settingIaaShowsImageOrWebAndNothingOnceCleared() throws Exception {
        Activity game = fetched("{settingIaa: " + IMAGE + "}");
        // IMAGE has no url or title, and the setting call reports url null and an empty title.
        assertEquals("setting null ", told.calls.get(told.calls.size() - 1));
        assertTrue(CommonLib.hasSettingIaa(game));
        // An image setting IAA may open only after its image loads, so the test idles until it
        // shows.
        CommonLib.showSettingIaa(game, told, true);
        assertTrue(AppHost.idleUntil(CommonLib::isShowingIaa));
        assertEquals("Install", ((TextView) CommonLib.alertDialog.findViewById(R.id.ok_button)).getText().toString());
        CommonLib.dismissIaa();

        // A later fetch replaces the setting IAA with a web entry, which opens at once with its
        // title and loads the stored setting url.
        fetched("{settingIaa: {id: 3, title: 'More games', url: '{server}/more.html'}}");
        CommonLib.showSettingIaa(game, told, true);
        assertTrue(CommonLib.isShowingIaa());
        assertEquals("More games", ((TextView) CommonLib.alertDialog.findViewById(R.id.iaaDialogHeaderTextView)).getText().toString());
        assertEquals(CommonLib.getSettingIaaUrl(game), shadowOf(webView()).getLastLoadedUrl());
        CommonLib.dismissIaa();

        // A reply without settingIaa clears it: no title, and showSettingIaa shows nothing.
        fetched("{}");
        assertFalse(CommonLib.hasSettingIaa(game));
        assertNull(CommonLib.getSettingIaaTitle(game));
        CommonLib.showSettingIaa(game, told, true);
        assertFalse(CommonLib.isShowingIaa());

        // A cleared image setting IAA shows nothing either.
        fetched("{settingIaa: " + IMAGE + "}");
        fetched("{}");
        CommonLib.showSettingIaa(game, told, true);
        // The 500 ms idle gives any image load the time to open a dialog before the check.
        LocalBackend.idleFor(500);
        assertFalse(CommonLib.isShowingIaa());
    }

    @Test
    public void linksAreRoutedByScheme() throws Exception {
        Activity game = LocalBackend.game();
        // A plain callback instance uses the library's own routing.
        CommonLib.CommonLibIAACallback callback = new CommonLib.CommonLibIAACallback();
        // An fb link is started as a view intent and consumed; a store web link becomes a market
        // uri; mailto becomes ACTION_SEND with the address in EXTRA_EMAIL; a plain https link
        // returns false and starts nothing, leaving the web view to load it.
        assertTrue(callback.shouldOverrideUrlLoading(game, null, "fb://page/42"));
        assertEquals("fb://page/42", shadowOf(game).getNextStartedActivity().getDataString());
        assertTrue(callback.shouldOverrideUrlLoading(game, null, "https://play.google.com/store/apps/details?id=com.example.other"));
        assertEquals("market://details?id=com.example.other", shadowOf(game).getNextStartedActivity().getDataString());
        assertTrue(callback.shouldOverrideUrlLoading(game, null, "mailto:help@example.com"));
        Intent mail = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("help@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertFalse(callback.shouldOverrideUrlLoading(game, null, "https://example.com/page"));
        assertNull(shadowOf(game).getNextStartedActivity());

        // With no market app, a market link falls back to the store's web page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With activity checking on, the market uri has no handler and only this http store url
        // resolves, so the callback must still return true and open it; openMarket in
        // CommonLibTest falls back to the https form instead.
        String web = "http://play.google.com/store/apps/details?id=com.example.other";
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());
        assertTrue(callback.shouldOverrideUrlLoading(game, null, "market://details?id=com.example.other"));
        assertEquals(web, shadowOf(game).getNextStartedActivity().getDataString());
    }
}
