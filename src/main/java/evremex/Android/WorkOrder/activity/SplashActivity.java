/*
 * Shows a splash screen for three seconds, then opens LoginActivity and finishes. The timing runs
 * through a STOPSPLASH handler message: onStop removes it and onStart queues it again when none is
 * pending, so leaving the splash restarts the full delay on return. When launched with
 * ACTION_VIEW, callMain passes the intent URI to SetupUtility.autoConfigure, sets
 * Global.startedApp, and starts login with clear-top and new-task flags.
 */
package evremex.Android.WorkOrder.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.utility.SetupUtility;

@SuppressWarnings("deprecation")
public class SplashActivity extends Activity {
	/**
	 * Delay in milliseconds before callMain runs.
	 */
	private static final long SPLASHTIME = 3000;
	private static final int STOPSPLASH = 0;
	private Handler splashHandler;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Both orientations re-apply the same drawable after the configuration change.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			((ImageView) findViewById(R.id.splash_screen))
					.setBackgroundResource(R.drawable.splash);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			((ImageView) findViewById(R.id.splash_screen))
					.setBackgroundResource(R.drawable.splash);
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		//Reset startedApp
		Global.startedApp = false;
		Message msg = new Message();
		msg.what = STOPSPLASH;
		splashHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == STOPSPLASH) {
					callMain();
				}
				super.handleMessage(msg);
			}
		};
		// A fresh start queues the delayed message here. A recreated instance gets it from
		// onStart, which queues it only when none is pending, so a fresh start has just one.
		if (savedInstanceState == null)
			splashHandler.sendMessageDelayed(msg, SPLASHTIME);
	}

	private void callMain() {
		Intent intent = new Intent(this, LoginActivity.class);
		Intent startIntent = getIntent();
		String action = startIntent.getAction();
		if(Intent.ACTION_VIEW.equals(action)){
			try {
				Uri uri = startIntent.getData();
				SetupUtility.autoConfigure(this, uri);
			} catch (Exception e) {
				// A configuration failure is only logged; login still starts.
				Log.e(getResources().getString(R.string.error), e.toString());
			}
			Global.startedApp = true;
			// The two flags are distinct bits, so adding them gives the same value as a bitwise
			// OR.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		startActivity(intent);
		finish();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		splashHandler.removeMessages(STOPSPLASH);
	}

	// Leaving the splash stops its message; coming back, or a recreated splash, queues it again.
	@Override
	protected void onStart() {
		super.onStart();
		if (!splashHandler.hasMessages(STOPSPLASH))
			splashHandler.sendEmptyMessageDelayed(STOPSPLASH, SPLASHTIME);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
	    return Boolean.TRUE;
	}
}
