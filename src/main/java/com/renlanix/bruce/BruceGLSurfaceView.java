package com.renlanix.bruce;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

public class BruceGLSurfaceView extends GLSurfaceView
{
	private BruceActivity mActivity = null;
	private BruceAppDriver mAppDriver = null;
	
	
	public BruceGLSurfaceView(Context context)
	{
		super(context);
		// The context must be a BruceActivity, or this cast throws.
		mActivity = (BruceActivity) context;
		setEGLConfigChooser(false);
		mAppDriver = new BruceAppDriver();
		// The renderer must be set here; GLSurfaceView forbids setting it again later.
		setRenderer(mAppDriver);
		setupKbStuff();
	}
	
	public void onActivityStart(BruceActivity activity) {
		mActivity = activity;
		mAppDriver.onActivityStart(this, mActivity);
	}
	
	public void onActivityStop() {
		mAppDriver.onActivityStop();
		mActivity = null;
	}
	
	/**
	 * Shut down the native side of the app driver on the GL thread.
	 */
	@Override
	public void onPause() 
	{
		// Shutdown runs on the GL thread, queued before the GL thread is paused.
		queueEvent(new Runnable() { public void run() { mAppDriver.shutdown(); } });
		
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Events are handed to the app driver on the GL thread.
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent event) 
	{
		// The framework recycles the event once dispatch returns, so the GL thread gets a copy;
		// returning true takes the whole gesture.
		final MotionEvent copy = MotionEvent.obtain(event);
		queueEvent(new Runnable() { public void run() { mAppDriver.handleMotionEvent(copy); copy.recycle(); } });
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, final KeyEvent event)
	{
		queueEvent(new Runnable() { public void run() { mAppDriver.handleKeyEvent(event); } });
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, final KeyEvent event)
	{
		queueEvent(new Runnable() { public void run() { mAppDriver.handleKeyEvent(event); } });
		return super.onKeyUp(keyCode, event);
	}

	public BruceAppDriver getAppDriver() 
	{
		return mAppDriver;
	}
		
	/**
	 * Force this becomes an "Editor" class along with some wants and needs.
	 */
	private void setupKbStuff()
	{
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	/**
	 * Force this becomes an "Editor" class along with some wants and needs.
	 */
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs)
	{
		outAttrs.actionLabel = "";
		outAttrs.hintText = "";
		outAttrs.initialCapsMode = 0;
		outAttrs.initialSelStart = -1;
		outAttrs.initialSelEnd = -1;
		outAttrs.label = "";
		outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE
							 | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		outAttrs.inputType = InputType.TYPE_NULL;
		// TYPE_NULL with a plain connection keeps the soft keyboard sending raw key events to
		// onKeyDown and onKeyUp.
		return new BaseInputConnection(this, false);
	}

	/**
	 * Force this becomes an "Editor" class along with some wants and needs.
	 */
	@Override
	public boolean onCheckIsTextEditor()
	{
		// Needed for the soft keyboard to attach to this view.
		return true;
	}
}
