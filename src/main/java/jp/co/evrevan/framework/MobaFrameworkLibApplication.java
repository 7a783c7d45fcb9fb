package jp.co.evrevan.framework;

import android.app.Application;

/**
 * The app's Application supplies its framework instance, which MobaFrameworkLib.getInstance
 * returns.
 */
public abstract class MobaFrameworkLibApplication extends Application {
	public abstract MobaFrameworkLib getFrameworkInstance();
}
