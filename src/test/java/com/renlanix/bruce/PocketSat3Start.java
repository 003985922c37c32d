package com.renlanix.bruce;

import com.renlanix.pocketsat3.PocketSat3;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts PocketSat3 under Robolectric, its Android host here, and plays the GL thread's part.
 * Not one of the tests: run it with mvn test -Dtest=PocketSat3Start.
 */
@RunWith(RobolectricTestRunner.class)
public class PocketSat3Start {

	@Test
	public void run() throws Exception {
		// Prints every log line, the engine's included, to the console.
		ShadowLog.stream = System.out;
		ActivityController<PocketSat3> app = Host.launch();
		BruceAppDriver driver = Host.createSurface(app.get());
		for (int frame = 0; frame < 3; frame++) {
			driver.onDrawFrame(null);
		}
		// The pause is drained on the GL thread before stop, so nativeShutdown runs before the
		// view is dropped.
		app.pause();
		Host.glThread(app.get());
		app.stop();
	}
}
