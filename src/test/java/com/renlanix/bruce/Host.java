package com.renlanix.bruce;

import static org.junit.Assert.assertTrue;

import android.util.Log;
import com.renlanix.pocketsat3.PocketSat3;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's and the engine's parts for the tests: PocketSat3 started as the launcher starts it,
 * its surface made as the GL host makes it, and the driver's services called by name as JNI does.
 */
final class Host {

	static ActivityController<PocketSat3> launch() {
		// setup() takes the activity through create, start, resume and visible, so its view is
		// laid out with a real size.
		return Robolectric.buildActivity(PocketSat3.class).setup();
	}

	/** What GLSurfaceView's thread does once it has a surface. */
	static BruceAppDriver createSurface(BruceActivity activity) {
		BruceAppDriver driver = activity.getAppDriver();
		// There is no GL context under Robolectric, so the GL arguments are passed as null.
		driver.onSurfaceCreated(null, null);
		driver.onSurfaceChanged(null, activity.getView().getWidth(), activity.getView().getHeight());
		return driver;
	}

	/** Waits until the GL thread has run all that was queued before. */
	static void glThread(BruceActivity activity) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		activity.getView().queueEvent(done::countDown);
		// Queued events run in order, so the latch opens only after earlier work. The timeout
		// fails the test instead of hanging it.
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	/** The calls that the engine stand-in received, in order. */
	static List<String> engine() {
		List<String> lines = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Bruce NDK")) {
			// Only debug lines that start with native count. Other messages under the same tag,
			// such as jniMethod1's, are left out.
			if (item.type == Log.DEBUG && item.msg.startsWith("native")) {
				lines.add(item.msg);
			}
		}
		return lines;
	}

	static Object call(BruceActivity activity, String name, Object... args) throws Exception {
		// Takes the first declared method with that name. The arguments must match its parameters
		// after unboxing, and setAccessible lets private methods be called.
		for (Method m : BruceAppDriver.class.getDeclaredMethods()) {
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				return m.invoke(activity.getAppDriver(), args);
			}
		}
		throw new NoSuchMethodException(name);
	}
}
