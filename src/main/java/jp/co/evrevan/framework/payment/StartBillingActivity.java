package jp.co.evrevan.framework.payment;

import android.app.Activity;

/**
 * The activity that starts the purchase screen. It tells whether it is paused or destroyed, so
 * the billing flow does not start a screen from a dead activity.
 */
public class StartBillingActivity extends Activity {
	private boolean paused = false;
	private boolean destroyed = false;

	public boolean paused() {
		return paused;
	}

	public boolean destroyed() {
		return destroyed;
	}

	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
	}

	@Override
	protected void onPause() {
		paused = true;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}
}
