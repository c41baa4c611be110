package jp.drarilin.tyranoplayerframework;

import android.app.Activity;
import android.os.Bundle;

import com.valbevan.service.kbdrmsrv.impl.KBDRMServiceImpl;

/**
 * The activity the splash opens (meta-data "gameworks_jump_activity"). It runs the check service
 * with this app's game id, and its own package name and version code.
 */
public class MainActivity extends Activity {
    private static final String GAME_ID = "1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KBDRMServiceImpl.getInstance().initialize(this, GAME_ID, "", "");
        KBDRMServiceImpl.getInstance().simpleCheck(this);
    }

    @Override
    protected void onDestroy() {
        KBDRMServiceImpl.getInstance().dispose();
        super.onDestroy();
    }
}
