/*
 * Bridges the GL render thread to a native library. As the renderer, it starts the native side
 * when a surface is created and calls the native loop once per frame. It also forwards touch, key
 * and location events inward. A shared lock object and a running flag guard the native loop and
 * event calls, so events that arrive before init or after shutdown are dropped. The private
 * numbered methods serve calls from native code out to the platform. onActivityStart must run
 * before the surface is created, because startup reads the view and activity it stores.
 */
package com.renlanix.bruce;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import java.util.TimeZone;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class BruceAppDriver 
	implements GLSurfaceView.Renderer, LocationListener 
{
	private BruceGLSurfaceView mView;
	private BruceActivity mActivity;
	/**
	 * Screen position of the view, filled in by startNativeApp and subtracted from touch
	 * coordinates.
	 */
	private int[] mViewPos;
	
	/**
	 * Guards mNativeRunning and serialises native calls; it is recreated on each activity start
	 * and cleared on stop.
	 */
	private Object mNativeLocker;
	private boolean mNativeRunning = false;

	private String mAppClassName;

	static
	{
		// Loaded once per process, when the class is initialised and before any native method can
		// run.
		System.loadLibrary("NativeApp");
	}

	/**
	 * Second digit of every id built by jniMethod4.
	 */
	static final String ALGORITHM_VERSION = "2";
	
	private boolean mbScreenForcedOn = false;

	/**
	 * Set when the soft keyboard was last asked to show and cleared when it is hidden; it is
	 * touched only on the UI thread.
	 */
	private boolean mbKbVisible = false;

	BruceAppDriver()
	{
		mNativeRunning = false;
	}

	public void onActivityStart(BruceGLSurfaceView view, BruceActivity activity)
	{
		// Fresh state for each start; the native side is not running until a new surface triggers
		// startNativeApp.
		mNativeLocker = new Object();
		mView = view;
		mActivity = activity;
		mbKbVisible = false;
		mNativeRunning = false;
		mViewPos = new int[2];
	}
	
	public void onActivityStop()
	{
		mView = null;
		mActivity = null;
		mNativeLocker = null;
	}
	
	/**
	 * Each surface creation starts the native side again; BruceGLSurfaceView.onPause queues
	 * shutdown on this thread beforehand.
	 */
	public void onSurfaceCreated(GL10 gl, EGLConfig config) 
	{
        startNativeApp();
    }
	
	public void onSurfaceChanged(GL10 gl, int w, int h) 
	{
    	// Nothing to do here.
    }

    /**
     * GLSurfaceView renders continuously unless told otherwise, so the native loop runs on every
     * frame.
     */
    public void onDrawFrame(GL10 gl) 
    {
    	loop();
    }
    
	/**
	 * Start & initialize the native side of the app driver.
	 * Called on the GL thread once the surface is created.
	 */
    public void startNativeApp()
	{
		int h = mView.getHeight();
		int w = mView.getWidth();
		
		// Stored so that touch coordinates can be shifted by the view's on-screen offset.
		mView.getLocationOnScreen(mViewPos);
		
		DisplayMetrics metrics = new DisplayMetrics();
		mActivity.getWindowManager()
			.getDefaultDisplay().getMetrics(metrics);
		// Vertical dots per inch, truncated to an int, passed to native init as the density.
		int d = (int)metrics.ydpi;

		// Stays -1 unless the current intent carries an alarm id, as a notification launch does;
		// onNewIntent replaces the intent, so the id is read at the next surface creation.
		int alarm_id = -1;
		Intent receivedIntent = mActivity.getIntent();
		if (receivedIntent != null) {
			Bundle extras = receivedIntent.getExtras();
			if (extras != null) {
				alarm_id = extras.getInt("alarm_id", -1);
			}
		}

		Log.d("Bruce NDK", "Init w: " + w + " h: " + h + " density: " + d); 
		
		// Init and the flag are set together under the lock, so no event handler can reach native
		// code between the two.
		synchronized(mNativeLocker) {
			nativeInit(w, h, d, alarm_id);
			mNativeRunning = true;
		}
	}
	
    protected void loop() {
    	synchronized(mNativeLocker) {
    		if (mNativeRunning) {
    			// A false return from the native loop ends the activity.
    			if (! nativeLoop()) {
    				mActivity.finish();
    			}
    		}
		}
	}
	
	public void shutdown()
	{
		// Location updates stop first, outside the lock. The flag is then cleared, so later frames
		// and events skip native code before nativeShutdown runs.
		jniMethod16();
		synchronized(mNativeLocker) {
			mNativeRunning = false;
			nativeShutdown();
		}
	}
	
	public void handleAlertResult(int theResult, int theCause, int theData)
	{
		nativeHandleAlertResult(theResult, theCause, theData);
	}

	public int eventScreenX(MotionEvent event, int idx)
	{
		// Example: a touch at x 150, with the view saved at screen x 20, gives 130.
		return ((int)event.getX(idx)) - mViewPos[0];
	}
	
	public int eventScreenY(MotionEvent event, int idx)
	{
		return ((int)event.getY(idx)) - mViewPos[1];
	}
	
	public void handleKeyEvent(KeyEvent event)
	{
		int action = event.getAction();
		int key_code = event.getKeyCode();
		int unicode_char = event.getUnicodeChar();
		
		synchronized(mNativeLocker) {
			if (mNativeRunning) {
				nativeHandleKeyEvent(action, key_code, unicode_char);
			}
		}
	}
	
	public void handleMotionEvent(MotionEvent event)
	{
		// Masking drops the pointer-index bits, so POINTER_DOWN and POINTER_UP match their plain
		// case labels.
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		int ptrCount = event.getPointerCount();

		// Each pointer in the event is reported separately with the same action, so a two-finger
		// move yields two native calls.
		for (int idx = 0; idx < ptrCount; idx++) {
			int ptrID = event.getPointerId(idx);

			switch (action) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_MOVE:
				synchronized(mNativeLocker) {
					if (mNativeRunning) {
						nativeHandleMotionEvent(
							action, ptrID, 
							eventScreenX(event, idx), 
							eventScreenY(event, idx));
					}
				}
				break;
			default:
				break;
			}
		}
	}

	public void handleLocationReport(Location loc)
	{
		synchronized(mNativeLocker) {
			if (mNativeRunning) {
				nativeHandleGeolocation(
						loc.getLatitude(),
						loc.getLongitude(),
						loc.getAltitude(),
						loc.getAccuracy());
			}
		}
	}
	
	// native side to java side request methods, looked up by name from native code

	// Log a debug message.
	private void jniMethod1(String msgTxt)
	{
		Log.d("Bruce NDK", msgTxt); 
	}
	
	// Path of the package resource file.
	private String jniMethod2()
	{
		return mActivity.getPackageResourcePath();
	}

	// Path of the app's files directory.
 	private String jniMethod3()
	{
		return mActivity.getFilesDir().getAbsolutePath(); 
	}

	// Compute a numeric device id: check digit, algorithm version, six CRC digits.
	private long jniMethod4()
	{
		String androidId = Settings.Secure.getString
			(mActivity.getContentResolver(), 
			Settings.Secure.ANDROID_ID);
		String secondId = 
			new StringBuilder()
			.append(Build.BOARD)
			.append(Build.BRAND)
			.append(Build.CPU_ABI)
			.append(Build.DEVICE)
			.append(Build.MANUFACTURER)
			.append(Build.MODEL)
			.append(Build.PRODUCT)
			.append(Build.TYPE).toString();
		String imei = new String();
		try {
			TelephonyManager tManager = 
				(TelephonyManager) mActivity.getSystemService
				(Context.TELEPHONY_SERVICE);
			imei = tManager.getDeviceId();
			if (imei == null)
				imei = new String();
			// An id made only of zeros is treated like a null id or a failed lookup.
			if (imei.matches("^0+$"))
				imei = new String();
		}
		catch (Exception e) { imei = new String(); }

		String deviceStr;
		// Only an id longer than six characters is used; otherwise the Android id joined with the
		// build fields is hashed.
		if (imei.length() > 6)
			deviceStr = imei;
		else
			deviceStr = androidId + secondId;
		
		byte[] bytes = deviceStr.getBytes();

		/* update the CRC32 */
		Checksum checksum = new CRC32();
		checksum.update (bytes, 0, bytes.length);

		// Keeps the low six decimal digits, zero-padded, so digitStr is always six digits.
		long sixDigits = checksum.getValue() % 1000000;
		String digitStr = String.format("%06d", sixDigits);

		bytes = digitStr.getBytes();
		int sum = 0;
		for (int i = 0; i < bytes.length; i++) {
			// Subtracting 0x30 from each ASCII digit byte gives its value.
			sum += bytes[i] - 0x30;  // Turned it into digit.
		}
		// Example: a CRC of 3456789012 keeps 789012, whose digits sum to 27, giving 7. A sum
		// ending in 0 becomes 1, so the leading digit is never zero.
		sum = sum % 10;
		if (sum == 0) sum = 1;

		String totalDeviceId = 
			new StringBuilder()
			.append(Integer.toString(sum))
			.append(ALGORITHM_VERSION)
			.append(digitStr).toString();
		// Example: 7, "2" and "789012" parse to 72789012. The largest possible value is 92999999,
		// which fits in an int.
		return Integer.parseInt(totalDeviceId);
	}
	
	/**
	 * Trigger up a keyboard to get fancy text input/typing action going.
	 */
	private void jniMethod5()
	{
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				// The flag stops repeated requests from restarting input while the keyboard is
				// already shown.
				if (mbKbVisible == false) {
					mbKbVisible = true;
					InputMethodManager imm = 
						(InputMethodManager)mActivity.getSystemService
						(Context.INPUT_METHOD_SERVICE);
					imm.restartInput(mView);
					imm.showSoftInput(mView, 0);
				}
			}
		});
	}
	
	/** 
	 * Hide the soft keyboard.
	 */
	private void jniMethod6()
	{
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				InputMethodManager imm = 
					(InputMethodManager)
					mActivity.getSystemService	
					(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
					mView.getWindowToken(), 0);
				// Reset so that the next jniMethod5 call shows the keyboard again.
				mbKbVisible = false;
			}
		});
	}
	
	// Whether the screen is kept on.
	private boolean jniMethod7()
	{
		return mbScreenForcedOn;
	}

	// Keep the screen on or release it.
	private void jniMethod8(final boolean bDoIt)
	{
		final Window win = mActivity.getWindow();
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (bDoIt) {
					win.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} else {
					win.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		});
		// Recorded at once on the calling thread, so jniMethod7 reports the new value before the
		// UI thread has applied the window flag.
		mbScreenForcedOn = bDoIt;
	}

	/**
	 * Trigger up an alert dialog.
	 */
	private void jniMethod9(String title, String msg, int theType, int theCause, int theData)
	{
		// The dialog is posted to the UI thread because views can only be shown from there.
		mActivity.runOnUiThread(new RunnableForAlert(mActivity, title, msg, theType, theCause, theData));
	}
	
	// Fetch a URL.
	private BruceWebFetcher jniMethod10(String url)
	{
		BruceWebFetcher bwf = new BruceWebFetcher();
		// open performs the whole download before returning, so the fetcher handed to native code
		// has already finished or failed.
		bwf.open(url);
		return bwf;
	}
	
	// Read the next chunk of fetched data.
	private String jniMethod11(BruceWebFetcher bwf, int howMuchToRead)
	{
		return bwf.read(howMuchToRead);
	}
	
	// Status of a fetch.
	private int jniMethod12(BruceWebFetcher bwf)
	{
		return bwf.getStatus();
	}
	
	// Whether a network connection is available.
	private boolean jniMethod13()
	{
		boolean bIsAvailable = false;
		ConnectivityManager connectivityManager 
			= (ConnectivityManager) mActivity.getSystemService
			(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetworkInfo != null) {
			// A connection still being set up also counts as available.
			bIsAvailable = activeNetworkInfo.isConnectedOrConnecting();
		}
		return bIsAvailable;
	}
	
	// Whether a GPS or network location provider is enabled.
	private boolean jniMethod14()
	{
		boolean bHasIt = false;
		LocationManager lm = 
			(LocationManager) mActivity.getSystemService
			(Context.LOCATION_SERVICE);
		try {
			// GPS is checked first, and a thrown exception counts as disabled; the network
			// provider is tried only when GPS is not enabled.
			bHasIt = lm.isProviderEnabled(LocationManager.GPS_PROVIDER); 
		} catch (Exception ex) {}
		if (!bHasIt) {
			try {
				bHasIt = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER); 
			} catch (Exception ex) {}
		}
		return bHasIt;
	}
	
	// Start location updates.
	private void jniMethod15()
	{
		LocationManager lm = 
			(LocationManager) mActivity.getSystemService
			(Context.LOCATION_SERVICE);
		// Every enabled provider is registered, so both may report. Updates have no distance
		// threshold and arrive on the main looper.
		try
		{
			if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
			{
				Log.d("Bruce NDK", "Requesting GPS Location updates");
			 
				// Request periodic updates every 250 ms
				// minimum Time is in ms, minimum distance in m
				lm.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 250, 0, this, 
					Looper.getMainLooper());
			}
	    } catch (Exception ex) {}
	 
	    try
	    {
	      	if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
	      	{
	      		Log.d("Bruce NDK", "Requesting Network Location updates");
	      		// Request periodic updates every 250 ms
	      		// minimum Time is in ms, minimum distance in m
	        	lm.requestLocationUpdates(
	        		LocationManager.NETWORK_PROVIDER, 250, 0, this, 
	        		Looper.getMainLooper());
	      	}
	    } catch (Exception ex) {}
	}
	
	// Stop location updates.
	private void jniMethod16()
	{
		LocationManager lm = 
			(LocationManager) mActivity.getSystemService
			(Context.LOCATION_SERVICE);
		// Removes this listener from every provider it was registered with.
		lm.removeUpdates(this);
		Log.d("Bruce NDK", "Location updates cancelled");
	}
	
	public void onLocationChanged(final Location location)
	{
		Log.d("Bruce NDK", "Location changed");
		// Callbacks run on the main looper, so each report is queued to the GL thread, where the
		// lock-guarded native call runs.
		mView.queueEvent(new Runnable() {
			public void run() {
				handleLocationReport(location); 
			}
		});
	}

	public void onProviderEnabled(String provider)
	{
		Log.d("Bruce NDK", "Location provider enabled");
	}
	
	public void onProviderDisabled(String provider)
	{
		Log.d("Bruce NDK", "Location provider disabled");
	}
	
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
		Log.d("Bruce NDK", "Location status changed");
	}
	
	// Schedule an alarm notification at the given Julian date.
	private void jniMethod17(
			int alarm_id, double jDate, String title, String message) 
	{
		Intent alarmIntent = new Intent(mActivity, BruceAlarmReceiver.class);
        // Resource id of a drawable named icon in the app package, or 0 if there is none.
        int icon_id = mActivity.getResources().getIdentifier(
        		"icon", "drawable", mActivity.getPackageName());
		alarmIntent.putExtra("alarm_message",message);
		alarmIntent.putExtra("alarm_title", title);
		alarmIntent.putExtra("alarm_id", alarm_id);
		alarmIntent.putExtra("icon_id", icon_id);
		// This is the runtime class of the activity, so the notification launches the subclass in
		// use.
		String appClassName = mActivity.getClass().getName();
		alarmIntent.putExtra("app_class_name", appClassName);
		// The alarm id is the request code. With FLAG_UPDATE_CURRENT, scheduling the same id again
		// replaces the extras, and am.set replaces the earlier alarm.
		PendingIntent sender = PendingIntent.getBroadcast(
				mActivity, alarm_id, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Julian date to Java time (ms since 1/1/1970 00:00:00 UTC)
		double milliseconds = (jDate-2440587.5) * 86400 * 1000;
		
		// 2440587.5 is the Julian date of the Unix epoch. Example: a jDate of 2440588.5 is one day
		// later, giving 86400000 ms.
		AlarmManager am = 
			(AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, (long)milliseconds, sender);
	}
	
	// Cancel a scheduled alarm.
	private void jniMethod18(int alarm_id) 
	{
		// Rebuilt with the same component and request code as when it was scheduled, which is what
		// cancel matches on; extras are not part of that match.
		Intent alarmIntent = new Intent(mActivity, BruceAlarmReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(
			mActivity, alarm_id, alarmIntent, 0);
		AlarmManager am = 
			(AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);		
	}
	
	// Local time zone offset in hours.
	private double jniMethod19()
	{
		long now = System.currentTimeMillis();
		TimeZone local_tz = TimeZone.getDefault();
		int local_offset = local_tz.getOffset(now);
		// getOffset includes daylight saving at the current instant. Example: an offset of
		// 19800000 ms gives 5.5 hours.
		return (double)local_offset/(3600*1000);
	}
	
	// Open a URL in a viewer activity.
	private void jniMethod20(String urlString)
	{
		Uri uri = Uri.parse(urlString);
		mActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}
	
	// Whether the licensing check passed.
	private boolean jniMethod21()
	{
		// Delegates to the activity, whose base version returns true.
		boolean result = mActivity.lvlPassed();
		return result;
	}
	
	// methods for java side to native
    public native void nativeInit(
    	int w, int h, int den, int alarm_id);
    /**
     * A false return tells loop to finish the activity.
     */
    public native boolean nativeLoop();
    public native void nativeHandleMotionEvent(
    	int action, int ptrID, int x, int y);
    public native void nativeHandleKeyEvent(
    	int keyAction, int keyCode, int keyUnicode);
    public native void nativeHandleGeolocation(
    	double latitude, double longitude, double altitude, double accuracy);
    public native void nativeHandleAlertResult(
		int alertResult, int theCause, int theData);
    public native void nativeShutdown();
}
