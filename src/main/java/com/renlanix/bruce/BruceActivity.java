package com.renlanix.bruce;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

/**
 * Base activity hosting the GL view that drives the native app.
 */
public class BruceActivity extends Activity {

	/**
	 * Created in onStart and dropped in onStop, so it is null before the first start and after
	 * each stop.
	 */
	protected BruceGLSurfaceView mGLView = null;

	/**
	 * Set up the window: no title, portrait, soft keyboard hidden.
	 */
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		// Window features must be requested before any content view is set, so this comes first in
		// onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		if (configFullScreen()) {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN, 
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		getWindow().setSoftInputMode
			(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// The window setup above runs before super.onCreate.
		super.onCreate(savedInstanceState);
		mGLView = null;
	}
	
	/**
	 * New intent delivered to us, e.g. from an alarm notification.
	 */
	protected void onNewIntent (Intent intent)
	{
		// Replacing the stored intent lets the app driver read the new alarm_id when the native
		// side next starts.
		setIntent (intent);
		return;
	}
	
	protected void onDestroy ()
	{
		super.onDestroy();
	}
	
	protected void onStart()
	{
		super.onStart();
		// Add the view to the container 
		mGLView = new BruceGLSurfaceView(this);

		// The GL view must exist before it is put in the container, and must be attached before
		// the app driver is given the activity.
		setupContentView();

		mGLView.onActivityStart(this);
		return;
	}
	
	/**
	 * Wrap the GL view in a layout and make it the content view.
	 */
	protected void setupContentView()
	{
		RelativeLayout container = new RelativeLayout(this);
		RelativeLayout.LayoutParams gvParams =
			new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
		container.addView(mGLView, gvParams);
		setContentView(container);
	}
	
	
	/**
	 * Detach the GL view and drop it.
	 */
	@Override
	protected void onStop()
	{
		// The app driver drops its activity, view and lock here, so no GL callback may use them
		// after this.
		mGLView.onActivityStop();
		// Remove the GL view from one shot container.
		ViewGroup containerView = (ViewGroup) mGLView.getParent();
		// The parent is the container built in setupContentView, so it is never null while the
		// view is attached.
		containerView.removeView(mGLView);
		mGLView = null;
		super.onStop();
	}
	
	/**
	 * Pause this instance of the app.
	 */
	@Override
	protected void onPause() {
		// Queues the native shutdown before the GL thread is paused.
		mGLView.onPause();
		super.onPause();
	}

	/**
	 * Resume this instance of the app.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mGLView.onResume();
	}
	
	@Override
    public void onBackPressed ()
	{
		// The back key is deliberately ignored.
	}
	
	/**
	 * Called after the configuration has changed.
	 */
	@Override
	public void onConfigurationChanged (Configuration newConfig)
	{
		super.onConfigurationChanged (newConfig);
		// Rotation is fixed to portrait in onCreate, so nothing here depends on orientation.
		return;  // do nothing at this time, as we're locked to portrait mode.
	}
	
	public BruceGLSurfaceView getView()
	{
		return mGLView;
	}
	
	public BruceAppDriver getAppDriver()
	{
		return mGLView.getAppDriver();
	}
	
	/**
	 *  Set config fn's according to your needs.
	 */
	// Kindly set this to true to get the full-screen behaviour.
	protected static boolean configFullScreen() {
		// When true, onCreate adds the full-screen window flag.
		return false;
	}
    
	/**
	 *  Inheriting class overrides! Execute licensing check according to your needs.
	 */
	public void executeLvlCheck() {
	}

	/**
	 *  Inheriting class overrides! Return true to let paid apps run.
	 */
	public boolean lvlPassed() {
		// The default lets every build run; a subclass returns the result of its own check.
		return true;
	}
}
