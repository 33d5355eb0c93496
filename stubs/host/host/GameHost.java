/*
 * The game's part: the calls that the engine's scripts make on the library from the player activity,
 * each printed with what came back, against the backend's stand-in once InitActivity has run init.
 * Started by `mvn -q test -Dtest=GameHost`; the test run doesn't pick it up.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.TextView;

import app.free.download.game.balance.ball.zombie.crash.InitActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.MessagingUnityPlayerActivity;
import com.synelix.commonlib.CommonLib;
import com.synelix.commonlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GameHost {
    private boolean gotSetting, rated;

    private final CommonLib.CommonLibIAACallback callback = new CommonLib.CommonLibIAACallback() {
        @Override
        public void onGetIAA(String url, String title) {
            System.out.println("  onGetIAA: url " + url + ", title " + title);
        }
        @Override
        public void onGetSettingIAA(String url, String title) {
            System.out.println("  onGetSettingIAA: url " + url + ", title " + title);
            gotSetting = true;
        }
    };

    private void getIaa(Activity game) throws InterruptedException {
        System.out.println("== getIaa");
        gotSetting = false;
        CommonLib.getIaa(game, false, null, callback);
        AppHost.idleUntil(() -> gotSetting);
    }

    private static void printWebDialog() {
        System.out.println("  dialog shown: " + CommonLib.isShowingIaa() + ", header \""
                + ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.iaaDialogHeaderTextView)).getText() + "\", page "
                + shadowOf((WebView) ShadowDialog.getLatestDialog().findViewById(R.id.iaaWebView)).getLastLoadedUrl());
    }

    @Test
    public void run() throws Exception {
        BackendStub server = AppHost.startBackend();
        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().dismiss();
        Activity game = Robolectric.buildActivity(MessagingUnityPlayerActivity.class, shadowOf(init).getNextStartedActivity()).setup().get();

        getIaa(game);
        System.out.println("== showIaa (web, at once)");
        CommonLib.showIaa(game, callback, true);
        printWebDialog();
        CommonLib.dismissIaa();
        getIaa(game);
        System.out.println("  history sent: " + server.received("/prod/client/getiaa").get(1).json().optString("history"));
        System.out.println("== showIaa (image, once loaded)");
        CommonLib.showIaa(game, callback, false);
        AppHost.idleUntil(CommonLib::isShowingIaa);
        TextView ok = ShadowDialog.getLatestDialog().findViewById(R.id.ok_button);
        System.out.println("  dialog shown: " + CommonLib.isShowingIaa() + ", OK \"" + ok.getText() + "\"");
        ok.performClick();
        System.out.println("  OK opened " + shadowOf(game).getNextStartedActivity().getDataString());
        System.out.println("== setting IAA: hasSettingIaa " + CommonLib.hasSettingIaa(game) + ", title "
                + CommonLib.getSettingIaaTitle(game) + ", url " + CommonLib.getSettingIaaUrl(game));
        CommonLib.showSettingIaa(game, callback, true);
        printWebDialog();
        CommonLib.dismissIaa();
        System.out.println("== updateRateAppCountdownOnStart");
        for (int start = 1; !rated && start <= 20; start++) {
            CommonLib.updateRateAppCountdownOnStart(game, () -> rated = true);
            System.out.println("  start " + start + ": rate dialog " + (rated ? "shown" : "not yet"));
        }
        System.out.println("  \"" + ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText() + "\"");
        System.out.println("== logEvent");
        ShadowLog.clear();
        CommonLib.logEvent("Level End", Map.<String, Object>of("level", "3", "score", 120L));
        System.out.println("  Answers: " + ShadowLog.getLogsForTag("Answers").get(0).msg);
        System.out.println("== requests the server received:");
        for (BackendStub.Received r : server.received()) System.out.println("  " + r);
        server.stop();
    }
}
