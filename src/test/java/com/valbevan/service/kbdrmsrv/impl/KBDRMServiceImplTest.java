/*
 * Runs the whole check as MainActivity starts it, under Robolectric, against a StubServer whose
 * data each test sets. Each test starts the activity or calls simpleCheck, waits in settle until
 * the server's answer count is reached, then runs the main looper and inspects the dialogs shown
 * and activities started. The KBDRMServiceImpl singleton is shared state across tests, so it is
 * disposed after each one; the answer counter is not reset within a test, so a second check waits
 * for 4, not 2.
 */
package com.valbevan.service.kbdrmsrv.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.valbevan.service.kbdrmsrv.R;

import jp.drarilin.tyranoplayerframework.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import webservices.StubServer;

/** The check as the app's main activity runs it, against the stand-in web services. */
@RunWith(RobolectricTestRunner.class)
public class KBDRMServiceImplTest {
    /**
     * Game id "1" expects store.app installed and forbids cheat.app; org.json's lenient parser
     * accepts the unquoted keys and single quotes.
     */
    private static final String GAME = "{games: {'1': {expected: ['store.app'], undesirable: ['cheat.app'],"
            + " malwaremsg: 'Remove the cheat', notinstallmsg: 'Get the game', gameurl: 'https://game.page/1'}}}";
    /**
     * MainActivity's own package, the bundle key the update data is looked up under.
     */
    private static final String APP = "jp.drarilin.tyranoplayerframework";

    private StubServer server;

    @Before
    public void startServer() throws Exception {
        // A fresh server for each test, so data and the answer count start over.
        server = new StubServer(new JSONObject(GAME));
    }

    @After
    public void stopServer() throws Exception {
        server.close();
        // Dispose after closing, so the next test's getInstance gives a new, uninitialized
        // service.
        KBDRMServiceImpl.getInstance().dispose();
    }

    /** Starts the main activity, which runs simpleCheck, with the stand-in serving data. */
    private MainActivity runCheck(String data, int answers) throws Exception {
        // Set before the activity is built, since its onCreate starts the check.
        server.data = new JSONObject(data);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(answers);
        return activity;
    }

    /** Waits until the stand-in has given that many answers (or, for none, until both requests are due). */
    private void settle(int answers) throws InterruptedException {
        // Polls for at most 10 s, so a check that never answers still lets the test go on and fail
        // on its asserts.
        long deadline = System.currentTimeMillis() + 10000;
        while (server.answered.get() < answers && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        // A short grace after the last answer, or 3 s when no answers are expected so that any
        // request that would be made has time to show up.
        Thread.sleep(answers == 0 ? 3000 : 500);
        // Runs the tasks waiting on the paused main looper, such as showing a dialog, before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void install(Context context, String packageName) {
        // A bare PackageInfo is enough for package lookups by name to find it.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    private static void setNetwork(Context context, boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes HttpHelper.IsNetworkConnected report false.
        shadowOf(manager).setActiveNetworkInfo(connected ? manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : null);
    }

    @Test
    public void withoutTheExpectedPackageADialogOpensTheGamePage() throws Exception {
        // Nothing is installed, so the expected store.app is absent and notinstallmsg is shown.
        MainActivity activity = runCheck(GAME, 2);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.kbdrmsrv_title), shadowOf(dialog).getTitle());
        assertEquals("Get the game", shadowOf(dialog).getMessage());

        // The click opens gameurl and the dialog stays up, as MaterialDialog's button listener
        // replaces the closing one.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://game.page/1"), opened.getData());
        assertTrue(dialog.isShowing());

        // With notinstallmsg empty, the message falls back to the kbdrmsrv_kb_desc string.
        server.data = new JSONObject(GAME.replace("Get the game", ""));
        KBDRMServiceImpl.getInstance().simpleCheck(activity);
        settle(4);
        assertEquals(activity.getString(R.string.kbdrmsrv_kb_desc), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void anUndesirablePackageBesideTheExpectedOneGivesTheMalwareDialogAndNoneGivesNoDialog() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The expected package and the undesirable one are both present.
        install(context, "store.app");
        install(context, "cheat.app");
        MainActivity activity = runCheck(GAME, 2);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("Remove the cheat", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // With cheat.app gone a second check adds no dialog, so the count stays at 1.
        shadowOf(context.getPackageManager()).removePackage("cheat.app");
        KBDRMServiceImpl.getInstance().simpleCheck(activity);
        settle(4);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void noNetworkOrAFinishingActivityLeavesTheCheckUndone() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        setNetwork(context, false);
        // No network: the check sends nothing, so settle waits for none.
        runCheck(GAME, 0);

        KBDRMServiceImpl.getInstance().dispose();
        setNetwork(context, true);
        Activity finishing = Robolectric.buildActivity(Activity.class).setup().get();
        finishing.finish();
        // Initialized with a finishing activity, the check sends nothing even with the network
        // back.
        KBDRMServiceImpl.getInstance().initialize(finishing, "1", "", "");
        KBDRMServiceImpl.getInstance().simpleCheck(Robolectric.buildActivity(Activity.class).setup().get());
        settle(0);
        assertEquals(0, server.answered.get());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void aForcedUpdateOffersOnlyTheUpdateButtonAndStaysUp() throws Exception {
        // force_update "1" with version "3" above the app's code 2 gives the forced dialog with
        // tiptxt as its message.
        MainActivity activity = runCheck("{games: {}, bundles: {'" + APP + "': {force_update: '1', last_client_version: '3', tiptxt: 'Version 3'}}}", 2);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Version 3", shadowOf(dialog).getMessage());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // No store app resolves, so the update button opens the web page.
        assertEquals(Uri.parse("https://m.3839.com"), shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void aNotifyUpdateOffersUpdateAndDismissWhichCloses() throws Exception {
        // force_update "2" gives the notify dialog, with update_desc as message and update_btn as
        // the update button's text.
        runCheck("{games: {}, bundles: {'" + APP + "': {force_update: '2', last_client_version: '3'}}}", 2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(dialog.getContext().getString(R.string.kbdrmsrv_update_desc), shadowOf(dialog).getMessage());
        assertEquals(dialog.getContext().getString(R.string.kbdrmsrv_update_btn), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // The negative button here closes the dialog, unlike the forced one.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void noUpdateDialogForTheSameVersionOrAnotherCode() throws Exception {
        // The app's version code is 2: "2" is no update, though above the "1.0" default.
        MainActivity activity = runCheck("{games: {}, bundles: {'" + APP + "': {force_update: '1', last_client_version: '2'}}}", 2);
        // Data only for another bundle key gives no update for this app either.
        server.data = new JSONObject("{games: {}, bundles: {other.app: {force_update: '1', last_client_version: '3'}}}");
        KBDRMServiceImpl.getInstance().simpleCheck(activity);
        settle(4);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void theUpdateButtonOpensTheStoreAppWhenItCanElseItsWebPage() {
        // Without the store app the web page opens: aForcedUpdateOffersOnlyTheUpdateButtonAndStaysUp.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The store package alone is not enough: with no activity resolving the link, the web page
        // still opens.
        install(activity, "com.xmcy.hykb");
        Uri link = Uri.parse("hykb://openTopic?type=gamedetail&gameId=7");
        KBDRMServiceImpl.getInstance().launchAppDetail(activity, "7");
        assertEquals(Uri.parse("https://m.3839.com"), shadowOf(activity).getNextStartedActivity().getData());

        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.xmcy.hykb";
        store.activityInfo.name = "Store";
        // Once an activity resolves the VIEW intent for the link, launchAppDetail opens that link
        // in a new task.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, link), store);
        KBDRMServiceImpl.getInstance().launchAppDetail(activity, "7");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(link, opened.getData());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void afterDisposeTheServiceIsFreshAndUninitialized() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        setNetwork(context, false);
        // No network, so the check setup starts sends nothing; destroy then runs onDestroy, which
        // disposes the singleton.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        KBDRMServiceImpl used = KBDRMServiceImpl.getInstance();
        main.destroy();

        setNetwork(context, true);
        assertNotSame(used, KBDRMServiceImpl.getInstance());
        // A fresh instance was never initialized, so its check sends no request.
        KBDRMServiceImpl.getInstance().simpleCheck(Robolectric.buildActivity(Activity.class).setup().get());
        settle(0);
        assertEquals(0, server.answered.get());
    }
}
