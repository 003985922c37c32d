/*
 * Checks that input given to BruceGLSurfaceView reaches the engine on the GL thread, read back
 * from the engine log lines that Host collects. Touches are translated into the view's own
 * coordinates, and keys carry their code and character. The engine's jniMethod5 and jniMethod6
 * show and hide the soft keyboard. Alert buttons report their result together with the cause and
 * data the alert was opened with.
 */
package com.renlanix.bruce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import com.renlanix.pocketsat3.PocketSat3;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInputMethodManager;

@RunWith(RobolectricTestRunner.class)
public class InputTest {

	/** A touch with one pointer a pair of screen coordinates, pointer ids from 0. */
	private static MotionEvent touch(int action, int... xy) {
		// Coordinates come as x,y pairs; an odd trailing value is dropped by the integer division.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Times, meta and button state, device, source and flags are all zero and both precisions
		// 1, so only the action, pointer ids and coordinates vary.
		return MotionEvent.obtain(0, 0, action, count, ids, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** Dispatches an event and recycles it, as the framework does once dispatch returns. */
	private static void dispatch(View view, MotionEvent event) {
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void touchesReachTheEngineRelativeToTheView() throws Exception {
		PocketSat3 activity = Host.launch().get();
		BruceGLSurfaceView view = activity.getView();
		((View) view.getParent()).setPadding(20, 30, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 120, 80));
		Host.glThread(activity);
		// Before createSurface a touch produces no engine line at all.
		assertTrue(Host.engine().isEmpty());

		Host.createSurface(activity);
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		assertEquals(20, at[0]);
		// The y offset is read rather than assumed to be 30, since the view's on-screen position
		// can include more than the padding; x is expected at 120 - 20 = 100.
		int dy = 80 - at[1];
		// The GL thread is kept busy while the gesture is dispatched and its events are recycled.
		Semaphore busy = new Semaphore(0);
		view.queueEvent(busy::acquireUninterruptibly);
		dispatch(view, touch(MotionEvent.ACTION_DOWN, 120, 80));
		// Pointer index 1 goes down: 5 | (1 << 8) = 261, but the engine line below shows the
		// masked action 5 with pointer id 1.
		dispatch(view, touch(MotionEvent.ACTION_POINTER_DOWN
				| (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 120, 80, 220, 180));
		dispatch(view, touch(MotionEvent.ACTION_MOVE, 125, 85, 225, 185));
		dispatch(view, touch(MotionEvent.ACTION_UP, 125, 85));
		busy.release();
		Host.glThread(activity);
		List<String> engine = Host.engine();
		// Index 0 holds the nativeInit from createSurface; the fields are action, pointer id, x
		// and y in view coordinates, for example 120 - 20 = 100.
		assertEquals("nativeHandleMotionEvent 0 0 100 " + dy, engine.get(1));
		// containsAll checks the rest without their order; the second pointer's 220,180 becomes
		// 200 and dy + 100.
		assertTrue(engine.containsAll(Arrays.asList(
				"nativeHandleMotionEvent 5 1 200 " + (dy + 100),
				"nativeHandleMotionEvent 2 0 105 " + (dy + 5),
				"nativeHandleMotionEvent 2 1 205 " + (dy + 105),
				"nativeHandleMotionEvent 1 0 105 " + (dy + 5))));
	}

	@Test
	public void keysReachTheEngineAndTheEngineTogglesTheSoftKeyboard() throws Exception {
		PocketSat3 activity = Host.launch().get();
		BruceGLSurfaceView view = activity.getView();
		Host.createSurface(activity);
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		Host.glThread(activity);
		// Action 0 is down and 1 is up, 29 is KEYCODE_A and 97 is the character 'a'; subList skips
		// the nativeInit at index 0.
		assertEquals(Arrays.asList("nativeHandleKeyEvent 0 29 97", "nativeHandleKeyEvent 1 29 97"),
				Host.engine().subList(1, 3));

		assertTrue(view.onCheckIsTextEditor());
		EditorInfo info = new EditorInfo();
		view.onCreateInputConnection(info);
		assertEquals(InputType.TYPE_NULL, info.inputType);
		// The view asks for a raw input type and a Done action without the full-screen extract
		// editor.
		assertEquals(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI, info.imeOptions);

		InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
		ShadowInputMethodManager keyboard = shadowOf(imm);
		Host.call(activity, "jniMethod5");
		assertTrue(keyboard.isSoftInputVisible());
		// Dismissed behind the engine's back: while the engine thinks it shown, it is not shown again.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		Host.call(activity, "jniMethod5");
		assertFalse(keyboard.isSoftInputVisible());
		Host.call(activity, "jniMethod6");
		// After jniMethod6 the driver again treats the keyboard as hidden, so jniMethod5 shows it
		// once more.
		Host.call(activity, "jniMethod5");
		assertTrue(keyboard.isSoftInputVisible());
		Host.call(activity, "jniMethod6");
		assertFalse(keyboard.isSoftInputVisible());
	}

	/** Asks for an alert, presses one of its buttons and returns what reached the engine. */
	private static String answer(PocketSat3 activity, int type, int button, int cause, int data)
			throws Exception {
		// jniMethod9 takes the title, message, alert type, cause and data, in that order.
		Host.call(activity, "jniMethod9", "Pass", "Track it?", type, cause, data);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Pass", shadowOf(dialog).getTitle().toString());
		assertEquals("Track it?", shadowOf(dialog).getMessage().toString());
		// The neutral button is shown only for the OK type; the yes/no type hides it.
		assertEquals(type == RunnableForAlert.kAlertTypeOk ? View.VISIBLE : View.GONE,
				dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
		dialog.getButton(button).performClick();
		// Both the main looper and the GL thread are drained before the log is read, so the result
		// is the last engine line.
		shadowOf(Looper.getMainLooper()).idle();
		Host.glThread(activity);
		List<String> engine = Host.engine();
		return engine.get(engine.size() - 1);
	}

	@Test
	public void alertButtonsReachTheEngineWithTheirCauseAndData() throws Exception {
		PocketSat3 activity = Host.launch().get();
		Host.createSurface(activity);
		// The first number is the button pressed: 0 for neutral, 1 for positive, 2 for negative;
		// the cause and data follow unchanged.
		assertEquals("nativeHandleAlertResult 0 7 42",
				answer(activity, RunnableForAlert.kAlertTypeOk, DialogInterface.BUTTON_NEUTRAL, 7, 42));
		assertEquals("nativeHandleAlertResult 1 8 43",
				answer(activity, RunnableForAlert.kAlertTypeYesNo, DialogInterface.BUTTON_POSITIVE, 8, 43));
		assertEquals("nativeHandleAlertResult 2 9 44",
				answer(activity, RunnableForAlert.kAlertTypeYesNo, DialogInterface.BUTTON_NEGATIVE, 9, 44));
	}
}
