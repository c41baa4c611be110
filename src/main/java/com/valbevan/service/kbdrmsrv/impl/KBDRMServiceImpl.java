/*
 * Checks the device and the app version against two remote JSON services and shows blocking or
 * optional dialogs based on the answers. A caller runs initialize once, then simpleCheck, which
 * schedules two delayed HTTP GETs on background timers. Each response is parsed into a
 * RespInstallAppData or RespChannelUpdate held on the shared singleton, and fastCheck is then
 * called to decide on the UI thread which dialog to show. The isInstallDialogShown and
 * isUpdateDialogShown flags make sure each kind of dialog is shown at most once per simpleCheck
 * run, however often fastCheck is called.
 */
package com.valbevan.service.kbdrmsrv.impl;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.moogle.gwjniutils.gwcoreutils.apk.GWApkUtils;
import com.moogle.gwjniutils.gwcoreutils.ui.MaterialDialog;
import com.valbevan.service.kbdrmsrv.KBDRMService;
import com.valbevan.service.kbdrmsrv.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class KBDRMServiceImpl {
    /**
     * Lazily created by getInstance and cleared by dispose, so the next getInstance call after
     * dispose returns a fresh instance with default fields.
     */
    private static KBDRMServiceImpl mInstance;

    private String m_GameId = "0";
    private String m_BundleName = "";
    /**
     * Stays "1.0" if initialize gets no versionId and reading the version code throws;
     * checkVersionUpdate compares the server version against this value.
     */
    private String m_VersionId = "1.0";

    /**
     * Set only at the end of a successful initialize; simpleCheck does nothing until it is true.
     */
    private boolean isInitialized = false;
    /**
     * Set only by quitApp; once true, fastCheck returns at once and shows no more dialogs.
     */
    private boolean isQuitRequested = false;
    /**
     * Set before the dialog is posted to the UI thread, so a second fastCheck call that comes
     * before the post runs cannot queue a second dialog.
     */
    private boolean isInstallDialogShown = false;
    private boolean isUpdateDialogShown = false;

    private RespInstallAppData m_RespInstallAppData;
    private RespChannelUpdate m_RespChannelUpdate;

    //静态常量定义
    public static final int CHANNEL_DISABLE_UPDATE = -1;
    /**
     * Compared with RespChannelUpdate.force_update: 1 gives a dialog with only an update button, 2
     * gives an update button plus a dismiss button, any other value shows nothing.
     */
    public static final int CHANNEL_FORCE_UPDATE = 1;
    public static final int CHANNEL_NOTIFY_UPDATE_ONLY = 2;

    /**
     * The only code checkVersionUpdate accepts as success; with any other parsed code the server's
     * result block is ignored.
     */
    public static final int RESP_CODE_OK = 100;
    public static final int RESP_CODE_ERROR_QUERY = 97;
    public static final int RESP_CODE_ERROR_QUERY_NOT_FOUND = 96;
    public static final int RESP_CODE_ERROR_TOKENERR = 98;
    public static final int RESP_CODE_ERROR_PARAMS = 99;

    public static KBDRMServiceImpl getInstance() {
        if (mInstance == null) {
            mInstance = new KBDRMServiceImpl();
        }
        return mInstance;
    }

    /**
     * An empty bundleName falls back to the activity's package name, and an empty versionId falls
     * back to the installed version code. A destroyed or finishing activity leaves the object
     * uninitialized.
     */
    public void initialize(Activity activity, String gameId, String bundleName, String versionId) {
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
            return;
        }
        m_GameId = gameId;
        m_BundleName = bundleName;
        if (TextUtils.isEmpty(m_BundleName)) {
            m_BundleName = activity.getPackageName();
        }
        if (TextUtils.isEmpty(versionId)){
            // If this throws, m_VersionId keeps its earlier value, which is "1.0" on a fresh
            // instance.
            try {
                m_VersionId = KBDRMService.getVersionCode(activity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            m_VersionId = versionId;
        }

        Log.w("KBDRM", String.format("[Current Version] %s",m_VersionId));
        Log.w("KBDRM", String.format("[Current BundleId] %s",m_BundleName));
        Log.w("KBDRM", String.format("[Current GameId] %s",m_GameId));

        isInitialized = true;
    }

    public void dispose() {
        m_RespInstallAppData = null;
        m_RespChannelUpdate = null;
        mInstance = null;
    }

    /**
     * Returns after an error log when there is no network or initialize has not run, although the
     * message only mentions the network.
     */
    public void simpleCheck(final Activity activity) {
        if (HttpHelper.IsNetworkConnected(activity) == false || isInitialized == false) {
            Log.e("KBDRM", "[Error]App IsNetworkConnected = false");
            return;
        }

        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
            return;
        }

        // Resets both flags and both results, so each call starts a new round in which each dialog
        // can show again.
        isInstallDialogShown = false;
        isUpdateDialogShown = false;
        m_RespInstallAppData = null;
        m_RespChannelUpdate = null;

        // The install check runs after 500 ms and the version check after 2000 ms, each on its own
        // timer thread. Whichever answers first calls fastCheck with only its own result set; the
        // later answer calls fastCheck again, and the flags keep the first dialog from showing
        // twice.
        startCoroutine(new TimerTask() {
            public void run() {
                Map<String, String> get = new HashMap<String, String>();
                get.put("gid", m_GameId);

                HttpHelper.getUrlRequest("https://huodong3.3839.com/qudao/kuaibao/api.php", get, new INetworkEventCallback() {
                    @Override
                    public void OnSuccess(Map<String, String> data) {
                        // The response body is read from the "result" key of the callback map.
                        String resp = data.get("result");
                        m_RespInstallAppData = checkDRM(activity, resp);
                        fastCheck(activity);
                    }

                    // A failed request leaves m_RespInstallAppData null, so fastCheck shows no
                    // install dialog this round.
                    @Override
                    public void OnFail(Map<String, String> params) {
                    }
                });
            }
        }, 500);
        startCoroutine(new TimerTask() {
            public void run() {
                Map<String, String> get = new HashMap<String, String>();
                get.put("p", "android");
                get.put("b", m_BundleName);
                get.put("f", "json");

                HttpHelper.getUrlRequest("https://www.pujia8.com/ads/", get, new INetworkEventCallback() {
                    @Override
                    public void OnSuccess(Map<String, String> data) {
                        String resp = data.get("result");
                        m_RespChannelUpdate = checkVersionUpdate(activity, resp);
                        fastCheck(activity);
                    }

                    // A failed request leaves m_RespChannelUpdate null, so no update dialog is
                    // shown this round.
                    @Override
                    public void OnFail(Map<String, String> params) {
                    }
                });
            }
        }, 2000);
    }

    /**
     * Public and safe to call repeatedly: it reads only the stored results and flags and does
     * nothing for a result that is still null or a dialog already shown. Success and None statuses
     * show no install dialog.
     */
    public void fastCheck(final Activity activity) {
        if (isQuitRequested) {
            return;
        }
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
            return;
        }
        if(isInstallDialogShown==false && m_RespInstallAppData !=null){
            if (m_RespInstallAppData.status == Status.NotInstallError){
                isInstallDialogShown = true;
                final String openUrl = m_RespInstallAppData.gameurl;

                // Dialogs must be built on the UI thread because fastCheck is reached from timer
                // and network callback threads.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final String title = activity.getString(R.string.kbdrmsrv_title);
                        // Uses the server's notinstallmsg when it is not empty, otherwise the
                        // packaged default text.
                        final String desc = TextUtils.isEmpty(m_RespInstallAppData.notinstallmsg) ? activity.getString(R.string.kbdrmsrv_kb_desc) : m_RespInstallAppData.notinstallmsg;
                        final String btn_left_name = activity.getString(R.string.kbdrmsrv_kb_btn);

                        // The only button opens gameurl and touching outside does not close the
                        // dialog, so this dialog gives no dismiss button.
                        MaterialDialog dlg = new MaterialDialog(activity);
                        dlg.setTitle(title).setMessage(desc).setNegativeButton(btn_left_name, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openUrl(activity, openUrl);
                            }
                        });
                        dlg.setCanceledOnTouchOutside(false);

                        // The activity may have started finishing between the post and this run,
                        // so the dialog is shown only while it is still alive.
                        if (!activity.isFinishing()) {
                            dlg.show();
                        }
                    }
                });
            }else if (m_RespInstallAppData.status == Status.UnExpected) {
                isInstallDialogShown = true;
                final String openUrl = m_RespInstallAppData.gameurl;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final String title = activity.getString(R.string.kbdrmsrv_title);
                        // Same as the not-installed dialog, but the text comes from malwaremsg.
                        final String desc = TextUtils.isEmpty(m_RespInstallAppData.malwaremsg) ? activity.getString(R.string.kbdrmsrv_kb_desc) : m_RespInstallAppData.malwaremsg;
                        final String btn_left_name = activity.getString(R.string.kbdrmsrv_kb_btn);

                        MaterialDialog dlg = new MaterialDialog(activity);
                        dlg.setTitle(title).setMessage(desc).setNegativeButton(btn_left_name, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openUrl(activity, openUrl);
                            }
                        });
                        dlg.setCanceledOnTouchOutside(false);

                        if (!activity.isFinishing()) {
                            dlg.show();
                        }
                    }
                });
            }
        }
        if(isUpdateDialogShown == false && m_RespChannelUpdate!=null){
            // Needs both the force flag and outdate; for example, force_update 1 with a server
            // version that is not newer shows nothing.
            if (m_RespChannelUpdate.force_update == CHANNEL_FORCE_UPDATE && m_RespChannelUpdate.outdate) {
                isUpdateDialogShown = true;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final String title = activity.getString(R.string.kbdrmsrv_title);
                        final String desc = TextUtils.isEmpty(m_RespChannelUpdate.tiptxt) ? activity.getString(R.string.kbdrmsrv_update_desc) : m_RespChannelUpdate.tiptxt;
                        final String btn_left_name = activity.getString(R.string.kbdrmsrv_update_btn);

                        MaterialDialog dlg = new MaterialDialog(activity);
                        dlg.setTitle(title).setMessage(desc).setNegativeButton(btn_left_name, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Reads m_GameId at click time, not when the dialog was built.
                                launchAppDetail(activity, m_GameId);
                            }
                        });
                        dlg.setCanceledOnTouchOutside(false);

                        if (!activity.isFinishing()) {
                            dlg.show();
                        }
                    }
                });
            } else if (m_RespChannelUpdate.force_update == CHANNEL_NOTIFY_UPDATE_ONLY && m_RespChannelUpdate.outdate) {
                isUpdateDialogShown = true;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final String title = activity.getString(R.string.kbdrmsrv_title);
                        final String desc = TextUtils.isEmpty(m_RespChannelUpdate.tiptxt) ? activity.getString(R.string.kbdrmsrv_update_desc) : m_RespChannelUpdate.tiptxt;
                        final String btn_left_name = activity.getString(R.string.kbdrmsrv_update_btn);
                        final String btn_right_name = activity.getString(R.string.kbdrmsrv_dismiss_btn);

                        MaterialDialog dlg = new MaterialDialog(activity);
                        dlg.setTitle(title).setMessage(desc).setPositiveButton(btn_left_name, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                launchAppDetail(activity, m_GameId);
                            }
                        }).setNegativeButton(btn_right_name, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dlg.dismiss();
                            }
                        });
                        dlg.setCanceledOnTouchOutside(false);
                        if (!activity.isFinishing()) {
                            dlg.show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Sends an ACTION_VIEW intent for the given string parsed as a URI, so any app that handles
     * that link may open.
     */
    private void openUrl(Activity activity, String openUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(openUrl));
        activity.startActivity(intent);
    }

    /**
     * Sets isQuitRequested first, so a second call while the quit is pending does nothing, and
     * fastCheck stops showing dialogs during the 2-second delay before the app quits.
     */
    private void quitApp() {
        if (isQuitRequested) {
            return;
        }
        isQuitRequested = true;

        startCoroutine(new TimerTask() {
            public void run() {
                GWApkUtils.execApplicationQuit();
            }
        }, 2000);
    }

    /**
     * The task runs on a new Timer's background thread after delayTime milliseconds, not on the UI
     * thread. This is why dialog code is posted with runOnUiThread. The Timer is cancelled once the
     * task has run, so its thread ends.
     */
    private static void startCoroutine(final TimerTask timerTask, int delayTime) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                timerTask.run();
                timer.cancel();
            }
        }, delayTime);
    }

    /**
     * checkDRM sets Success, UnExpected or NotInstallError; None is the value before any check has
     * run.
     */
    public static enum Status {
        None,
        Success,
        UnExpected,
        WebError, NotInstallError;
    }

    public class RespInstallAppData {
        /**
         * Package names from the response, empty entries removed; they are only read within
         * checkDRM through its local lists.
         */
        public String[] expected;
        public String[] undesirable;
        public String malwaremsg;
        public String notinstallmsg;
        /**
         * Holds the constructor default until a JSON object response replaces it with its gameurl
         * value, which optString turns into an empty string when the key is missing.
         */
        public String gameurl;
        public Status status = Status.None;

        public RespInstallAppData() {
            gameurl = "https://www.3839.com/";
        }
    }

    public class RespChannelUpdate {
        public int code;
        public String msg;
        /**
         * Parsed from the response's force_update string; a missing result block gives 0 and a
         * missing or non-numeric key gives -1, and neither one shows a dialog.
         */
        public int force_update;//CHANNEL_DISABLE_UPDATE,CHANNEL_FORCE_UPDATE,CHANNEL_NOTIFY_UPDATE_ONLY
        public String last_client_version;
        public String download_url;
        public String tiptxt;
        /**
         * True only when the server's last_client_version is larger than m_VersionId.
         */
        public boolean outdate = false;
    }

    //检查安装不良应用
    private RespInstallAppData checkDRM(Activity activity, String resp) {
        // The status starts as Success, so a response that throws JSONException while parsing
        // returns Success with empty lists and messages.
        Log.w("KBDRM",resp);

        RespInstallAppData data = new RespInstallAppData();
        data.status = Status.Success;

        try {
            List<String> expected = new ArrayList<>();
            List<String> undesirable = new ArrayList<>();

            // nextValue checks whether the body is a JSON object before it is parsed again as a
            // JSONObject; an array or plain value skips this block and leaves both lists empty.
            Object json = new JSONTokener(resp).nextValue();
            if (json instanceof JSONObject) {
                JSONObject jsonParam = new JSONObject(resp);

                JSONArray jsonExpected = jsonParam.optJSONArray("expected");
                if (jsonExpected != null) {
                    for (int i = 0; i < jsonExpected.length(); ++i) {
                        String pkg = jsonExpected.optString(i);
                        if (!TextUtils.isEmpty(pkg)) {
                            expected.add(pkg);
                        }
                    }
                }

                JSONArray jsonUndesirable = jsonParam.optJSONArray("undesirable");
                if (jsonUndesirable != null) {
                    for (int i = 0; i < jsonUndesirable.length(); ++i) {
                        String pkg = jsonUndesirable.optString(i);
                        if (!TextUtils.isEmpty(pkg)) {
                            undesirable.add(pkg);
                        }
                    }
                }

                data.malwaremsg = jsonParam.optString("malwaremsg");
                data.notinstallmsg = jsonParam.optString("notinstallmsg");
                data.gameurl = jsonParam.optString("gameurl");
                data.expected = expected.toArray(new String[0]);
                data.undesirable = undesirable.toArray(new String[0]);
            }

            // An empty expected list leaves isGameOnDevice false, so a response with no expected
            // packages, or one that is not an object, ends in NotInstallError.
            boolean isGameOnDevice = false;
            if (expected != null && expected.size() > 0) {
                // Stops at the first installed package, so one installed entry is enough to pass.
                for (String instance : expected) {
                    if (GWApkUtils.isAppOnDevice(activity, instance)) {
                        Log.w("KBDRM", "[Check]App " + instance + "is on device.");
                        isGameOnDevice = true;
                        break;
                    }
                }
            }
            // Example: expected ["a","b"] with only b installed, and undesirable ["x"] with x not
            // installed, gives Success; with x installed it gives UnExpected. Undesirable packages
            // are checked only when an expected package is installed.
            if (isGameOnDevice) {
                boolean isIllegalAppFound = false;
                if (undesirable != null && undesirable.size() > 0) {
                    for (String instance : undesirable) {
                        if (GWApkUtils.isAppOnDevice(activity, instance)) {
                            Log.e("KBDRM", "[Error]App " + instance + "is on device.");
                            isIllegalAppFound = true;
                            break;
                        }
                    }
                }
                if (isIllegalAppFound) {
                    data.status = Status.UnExpected;
                } else {
                    data.status = Status.Success;
                }
            } else {
                data.status = Status.NotInstallError;
            }

        } catch (JSONException ignored) {
        }

        return data;
    }

    private RespChannelUpdate checkVersionUpdate(Activity activity, String resp) {
        Log.w("KBDRM",resp);

        // The do-while(false) gives a single exit point: break leaves the block and returns data
        // as filled so far.
        RespChannelUpdate data = new RespChannelUpdate();
        data.code = RESP_CODE_OK;

        do {
            try {
                Object json = new JSONTokener(resp).nextValue();
                // A body that is not a JSON object leaves code 100, force_update 0 and outdate
                // false, so no dialog follows.
                if (json instanceof JSONObject) {
                    JSONObject jsonObjRoot = new JSONObject(resp);
                    JSONObject jsonObjUpdate = jsonObjRoot.optJSONObject("channel_update");
                    if (jsonObjUpdate == null) {
                        // A missing channel_update block stores the disable value in code and
                        // leaves force_update 0 and outdate false.
                        data.code = CHANNEL_DISABLE_UPDATE;
                        break;
                    } else {
                        String code = jsonObjUpdate.optString("code");
                        JSONObject jsonObjResult = jsonObjUpdate.optJSONObject("result");

                        // A non-numeric or missing code becomes -1, which differs from
                        // RESP_CODE_OK, so the defaults below are kept.
                        data.code = tryParseInteger(code, CHANNEL_DISABLE_UPDATE);

                        String msg = "";
                        String force_update = "0";
                        // This default still goes through the version comparison, so a non-OK code
                        // compares "1.0" against m_VersionId.
                        String last_client_version = "1.0";
                        String download_url = "";
                        String tiptext = "";

                        if (jsonObjResult != null && data.code == RESP_CODE_OK) {
                            msg = jsonObjResult.optString("msg");
                            force_update = jsonObjResult.optString("force_update");
                            last_client_version = jsonObjResult.optString("last_client_version");
                            download_url = jsonObjResult.optString("download_url");
                            tiptext = jsonObjResult.optString("tiptxt");
                        }

                        data.msg = msg;
                        data.force_update = tryParseInteger(force_update, CHANNEL_DISABLE_UPDATE);
                        data.last_client_version = last_client_version;
                        data.download_url = download_url;
                        data.tiptxt = tiptext;

                        boolean outdate = false;

                        // Example: last_client_version "1.2" against m_VersionId "1.0" sets
                        // outdate when FVersion reports 1.2 as larger; with force_update "1"
                        // fastCheck then shows the dialog with only an update button.
                        FVersion versionCloud = new FVersion(data.last_client_version);
                        if (versionCloud.isLargeThan(m_VersionId)) {
                            outdate = true;
                        }

                        data.outdate = outdate;
                    }
                }
            } catch (JSONException ignored) {
            }
        } while (false);
        return data;
    }

    //拉起好游快爆商店
    public void launchAppDetail(final Activity activity, String gameId) {
        if (GWApkUtils.isAppOnDevice(activity, "com.xmcy.hykb")) {
            final Uri uri = Uri.parse("hykb://openTopic?type=gamedetail&gameId=" + gameId);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // NEW_TASK lets the store app open in its own task rather than on top of the
                    // game's back stack.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PackageManager packageManager = activity.getPackageManager();
                    // Checks that some activity handles the custom scheme, so a missing handler
                    // falls back to the web address instead of failing to start.
                    if (intent.resolveActivity(packageManager) != null) {
                        activity.startActivity(intent);
                    } else {
                        openUrl(activity, "https://m.3839.com");
                    }
                }
            });
        } else {
            openUrl(activity, "https://m.3839.com");
        }
    }

    /**
     * Returns the parsed value or defValue when parsing fails for any reason, null and ""
     * included: ("2", -1) gives 2 and ("abc", -1) gives -1.
     */
    private static int tryParseInteger(String input, int defValue) {
        try {
            defValue = Integer.parseInt(input);
        } catch (Exception ex) {
        }
        return defValue;
    }

}
