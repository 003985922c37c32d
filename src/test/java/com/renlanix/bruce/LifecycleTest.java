/*
 * Checks the engine across pause, stop and restart. Pause runs nativeShutdown on the GL thread and
 * removes the location listeners started with jniMethod15, and touch and key events after that add
 * nothing to the engine log. Stop drops the view. Restart builds a new view and driver whose
 * surface inits the engine again.
 */
package com.renlanix.bruce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import com.renlanix.pocketsat3.PocketSat3;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

	@Test
	public void pauseShutsTheEngineDownAndARestartInitsItAgain() throws Exception {
		ActivityController<PocketSat3> app = Host.launch();
		PocketSat3 activity = app.get();
		BruceGLSurfaceView view = activity.getView();
		BruceAppDriver driver = Host.createSurface(activity);
		Host.call(activity, "jniMethod15");
		LocationManager lm = activity.getSystemService(LocationManager.class);
		// jniMethod15 has registered a location listener before the pause.
		assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());

		app.pause();
		Host.glThread(activity);
		List<String> engine = Host.engine();
		assertEquals("nativeShutdown", engine.get(engine.size() - 1));
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());

		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		Host.glThread(activity);
		// List equality shows that no engine line was added after the shutdown.
		assertEquals(engine, Host.engine());

		app.stop();
		assertNull(activity.getView());
		// The old view is both released by the activity and detached from its parent.
		assertNull(view.getParent());

		app.restart().resume();
		assertNotSame(view, activity.getView());
		assertNotSame(driver, activity.getAppDriver());
		Host.createSurface(activity);
		engine = Host.engine();
		// The init comes from the new driver during createSurface, so it is the last engine line.
		assertTrue(engine.get(engine.size() - 1).startsWith("nativeInit "));
	}
}
