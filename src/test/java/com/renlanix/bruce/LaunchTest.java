/*
 * Checks a plain launch: the window and orientation settings, the first nativeInit with the view
 * size, vertical dpi and -1, and one nativeLoop for a drawn frame. It also checks that the
 * activity finishes only after a back key release has reached the engine and a frame is drawn.
 */
package com.renlanix.bruce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import com.renlanix.pocketsat3.PocketSat3;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launchRunsTheEngineUntilBackIsReleased() throws Exception {
		PocketSat3 activity = Host.launch().get();
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN,
				activity.getWindow().getAttributes().softInputMode);
		BruceGLSurfaceView view = activity.getView();
		assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
		BruceAppDriver driver = Host.createSurface(activity);
		// The cast truncates ydpi to the whole number that nativeInit prints.
		int dpi = (int) activity.getResources().getDisplayMetrics().ydpi;
		assertEquals("nativeInit " + view.getWidth() + " " + view.getHeight() + " " + dpi + " -1",
				Host.engine().get(0));

		driver.onDrawFrame(null);
		assertEquals("nativeLoop", Host.engine().get(1));
		assertFalse(activity.isFinishing());

		// Back through the activity alone leaves it running.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Host.glThread(activity);
		// The finish shows up only when a frame is drawn after the back release has run on the GL
		// thread.
		driver.onDrawFrame(null);
		assertTrue(activity.isFinishing());
	}
}
