/*
 * Shows the splash layout and, after a fixed delay, starts the activity whose class name is stored
 * in the manifest meta-data, then closes itself. The delay is scheduled on a main-thread Handler
 * in onCreate, and the handoff reads the meta-data, resolves the class and launches it. Back
 * presses are swallowed while the splash is visible.
 */
package jp.drarilin.tyranoplayerframework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

public class SplashActivity extends Activity {
	/**
	 * Delay in milliseconds before the handoff: 5000 ms is 5 seconds.
	 */
	private final int SPLASH_DISPLAY_LENGTH = 5000; // 延迟5秒
	public static boolean fcmOpen = false;
	private Handler handler;
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash_3839);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The Handler is created on the UI thread, so the delayed task runs there, where
				// finish and startActivity can be called.
				handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Log.d("SplashLauncherActivity", "Loading completed.");
						game_StartMainActivity();
					}
				}, SPLASH_DISPLAY_LENGTH);
			}
		});
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 屏蔽返回键
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Consuming the back key keeps the splash on screen until the handoff; other keys get
			// default handling.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * If opening, decoding or closing throws, the trace is printed and the image view is left
	 * unchanged.
	 */
	public void getImageResource(String path, ImageView imageView)
	{
		try
		{
			AssetManager am = this.getAssets();
			InputStream is = null;
			try {
				is = am.open(path);
			} catch (IOException e) {
				e.printStackTrace();
			}
			BitmapFactory.Options option = new BitmapFactory.Options();
			Bitmap bitmap = BitmapFactory.decodeStream(is, null, option);
			if (is != null)
				is.close();
			imageView.setImageBitmap(bitmap);
		}
		catch(Exception e)

		{
			e.printStackTrace();
		}
	}

    private void reqPermissions() {
    	final Activity activity = this;
    	this.runOnUiThread(new Runnable(){

			@Override
			public void run() {
        		requestPermission(activity);
			}
    	});
    }

    private void requestPermission(Activity activity) {
    }

    public void showPermissionSettings(Context context) {
    }

    private void game_StartMainActivity() {
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_MAIN);
			intent.setPackage(getPackageName());
			String jumpActivity = getJumpActivity();
			// With no meta-data entry the splash simply closes without launching anything.
			if (jumpActivity == null) {
				finish();
				return;
			}
			intent.setClass(this, Class.forName(jumpActivity));
			finish();
			startActivity(intent);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			finish();
		}
    }

	// 从 manifest 的 meta-data 中读取要跳转的 Activity 类名
	private String getJumpActivity() {
		String value = null;
		try {
			// GET_META_DATA is required; without it metaData is null and no target is found.
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
			if (appInfo.metaData != null)
				value = appInfo.metaData.getString("gameworks_jump_activity");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return value;
	}
    
    private void showToast(Activity context, CharSequence cs) {
		if (context != null && cs != null) {
			// Posting to the UI thread lets this be called from any thread; null arguments show
			// nothing.
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, cs, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
}
