/*
 * Tests how CommonLib fetches IAA entries: the request body it builds from the stored run count,
 * history, installed apps and setting IAA id, how each reply is reported to a callback, and what
 * it keeps in shared preferences for the next call. WEB and IMAGE are reply entries shared with
 * IaaShowTest, and the reported urls carry the backend origin where the data has "{server}". Told
 * records callback calls as strings in call order, so both order and arguments can be compared.
 */
package com.synelix.commonlib;

import static com.synelix.commonlib.LocalBackend.pref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import host.AppHost;
import host.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class IaaFetchTest {
    /**
     * WEB is a titled page with a url; IMAGE has an image url, button texts and colors and a
     * market url, but no url or title.
     */
    static final String WEB = "{id: 1, type: 'promotion', title: 'New game', url: '{server}/iaa.html'}";
    static final String IMAGE = "{id: 2, iaaName: 'promo', appFrom: 'a', appTo: 'b', imageUrl: '{server}/iaa.png', acceptBtnText: 'Install',"
            + " acceptBtnTextColor: '#FFFFFF', acceptBtnBgColor: '#2E7D32', cancelBtnTextColor: '#212121', cancelBtnBgColor: '#BDBDBD',"
            + " marketUrl: 'market://details?id=com.example.other'}";

    /** What the callback was told, one line a call. */
    static class Told extends CommonLib.CommonLibIAACallback {
        /**
         * Filled by callbacks run on the main looper and read only after idleUntil has run it.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public void onGetIAA(String url, String title) {
            calls.add("iaa " + url + " " + title);
        }

        @Override
        public void onGetSettingIAA(String url, String title) {
            calls.add("setting " + url + " " + title);
        }

        @Override
        public void onShowIaa(String url) {
            calls.add("show " + url);
        }
    }

    /**
     * Waits until exactly count requests to path have arrived and returns the last body; count
     * must be at least 1, since the body is taken at index count - 1.
     */
    static JSONObject lastBody(BackendStub server, String path, int count) throws Exception {
        assertTrue(AppHost.idleUntil(() -> server.received(path).size() == count));
        return server.received(path).get(count - 1).json();
    }

    @Test
    public void getIaaReportsWebThenImageIaaAndKeepsSettingIaaAndCheckList() throws Exception {
        // The first reply offers two entries, a list of apps to check as installed, and a setting
        // IAA with id 3.
        BackendStub server = LocalBackend.serve("{iaas: [" + WEB + ", " + IMAGE + "], need_check_install_apps: ['com.example.installed'],"
                + " settingIaa: {id: 3, title: 'More games', url: '{server}/more.html'}}");
        Activity game = LocalBackend.game();
        // A launcher activity whose process name is the package on the check list lets a later
        // request report that package as installed.
        ResolveInfo installed = new ResolveInfo();
        installed.activityInfo = new ActivityInfo();
        installed.activityInfo.processName = "com.example.installed";
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), installed);
        Told told = new Told();

        // First request: run count 1, empty history, no installed apps since no check list is
        // stored yet, the extra JSON sent as a string, and no settingIaaId.
        CommonLib.getIaa(game, false, new JSONObject("{level: 3}"), told);
        JSONObject first = lastBody(server, "/prod/client/getiaa", 1);
        assertEquals(1, first.getInt("runCount"));
        assertEquals("", first.getString("history"));
        assertEquals(0, first.getJSONArray("installedApps").length());
        assertEquals("{\"level\":3}", first.getString("extra"));
        assertFalse(first.has("settingIaaId"));
        // Two calls are expected, the web entry and then the setting IAA; the image entry is not
        // passed to onGetIAA.
        assertTrue(AppHost.idleUntil(() -> told.calls.size() == 2));
        String origin = System.getProperty("commonlib.server");
        assertEquals("[iaa " + origin + "/iaa.html New game, setting " + origin + "/more.html More games]", told.calls.toString());
        assertTrue(CommonLib.hasSettingIaa(game));
        assertEquals("More games", CommonLib.getSettingIaaTitle(game));
        assertEquals(origin + "/more.html", CommonLib.getSettingIaaUrl(game));
        // The check list is stored as a JSON array string for the next request to use.
        assertEquals("[\"com.example.installed\"]", pref().getString("need_check_app_ids", null));

        // The second reply has neither a setting IAA nor a check list.
        server.setData(new JSONObject("{iaas: [" + WEB + ", " + IMAGE + "]}"));
        CommonLib.getIaa(game, false, null, told);
        // Second request: run count 2, history "1" from the web entry reported before, the
        // installed app found through the stored check list, and the stored setting IAA id 3.
        JSONObject second = lastBody(server, "/prod/client/getiaa", 2);
        assertEquals(2, second.getInt("runCount"));
        assertEquals("1", second.getString("history"));
        assertEquals("com.example.installed", second.getJSONArray("installedApps").getString(0));
        assertEquals(3, second.getInt("settingIaaId"));
        assertTrue(AppHost.idleUntil(() -> told.calls.size() == 4));
        // Nulls mean no web entry was given this time, and the setting IAA is cleared because the
        // reply had none, as hasSettingIaa and getSettingIaaUrl then show.
        assertEquals("iaa null null", told.calls.get(2));
        assertEquals("setting null null", told.calls.get(3));
        assertFalse(CommonLib.hasSettingIaa(game));
        assertNull(CommonLib.getSettingIaaUrl(game));
        // History now holds both offered ids, comma separated.
        assertEquals("1,2", pref().getString("history", null));
    }

    @Test
    public void getIaaWithIdAsksForThatIaa() throws Exception {
        BackendStub server = LocalBackend.serve("{iaas: [" + WEB + ", {id: 7, title: 'Seven', url: 'https://example.com/7'}]}");
        Activity game = LocalBackend.game();
        Told told = new Told();
        // Entry 7 is reported though it is listed second, and the request path ends in the id with
        // uuid and appId query parameters; the uuid is the ANDROID_ID that serve sets.
        CommonLib.getIaaWithId(game, 7, told);
        assertTrue(AppHost.idleUntil(() -> told.calls.size() == 1));
        assertEquals("iaa https://example.com/7 Seven", told.calls.get(0));
        assertEquals("/prod/client/getiaa/7?uuid=test-device&appId=" + game.getPackageName(), server.received().get(0).path);
    }

    @Test
    public void webLinkIsFetchedOncePerInstall() throws Exception {
        BackendStub server = LocalBackend.serve("{}");
        Activity game = LocalBackend.game();
        // Both calls run before the looper does, and only one request is expected in total.
        CommonLib.pokeWebLinkAtFirstTime(game, server.origin() + "/first-open?src=game");
        CommonLib.pokeWebLinkAtFirstTime(game, server.origin() + "/first-open?src=game");
        assertTrue(AppHost.idleUntil(() -> server.received("/first-open").size() == 1));
        // Waiting 300 ms more gives a late second request the time to arrive before the total of 1
        // is checked.
        LocalBackend.idleFor(300);
        assertEquals(1, server.received().size());
    }
}
