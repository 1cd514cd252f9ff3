/*
 * Robolectric tests of the input paths that report to native: touches on the engine view, the back
 * key in each mode, the Alert dialog fragment and the Spinner. Each reported result is read from
 * Native by handle; index 2 holds the event code and what follows is its data. The main looper is
 * idled after each UI action, so work posted to it and dialog clicks have run before anything is
 * asserted.
 */
package jp.veltavia.sge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InputTest {
	/**
	 * Handle given to BackKey and Alert; their results are read back under it.
	 */
	private static final long DIALOG = 0x0000000200000009L;

	private SgeActivity activity;
	private SGE sge;

	@Before
	public void launch() {
		activity = Native.launch().get();
		sge = activity.getSgeApp().getSGE();
	}

	private static void idle() {
		// Runs the tasks queued on the main looper, such as dialog creation posted by the code
		// under test.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}

	/**
	 * BackKey is a singleton and keeps its settings between calls, so every setting is made again
	 * here. ShadowDialog.reset makes getLatestDialog null when no dialog appears. The count taken
	 * beforehand lets this return null when nothing was reported.
	 */
	private int[] backKey(int mode) {
		BackKey backKey = BackKey.getInstance();
		backKey.setMode(mode);
		backKey.setNativeClass(DIALOG);
		backKey.setUserText("Quit?");
		ShadowDialog.reset();
		int before = Native.results(DIALOG).size();
		// The back key has to be consumed, or the activity would handle it itself.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		idle();
		return Native.results(DIALOG).size() > before ? Native.last(DIALOG) : null;
	}

	@Test
	public void touchesOnTheEngineViewReachNative() {
		android.view.View view = sge.getCurrentView().getChildAt(0);
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		// ACTION_DOWN arrives as code 3 followed by 1, 0 and the coordinates 10, 20; ACTION_MOVE
		// arrives as 5.
		assertArrayEquals(new int[] { 3, 1, 0, 10, 20 }, Arrays.copyOfRange(Native.last(Native.HANDLE), 2, 7));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 30, 40, 0));
		assertArrayEquals(new int[] { 5, 1, 0, 30, 40 }, Arrays.copyOfRange(Native.last(Native.HANDLE), 2, 7));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 30, 40, 0));
		assertArrayEquals(new int[] { 4, 1, 0 }, Arrays.copyOfRange(Native.last(Native.HANDLE), 2, 5));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
		// ACTION_CANCEL arrives with code 4, the same as ACTION_UP, but with Integer.MAX_VALUE in
		// place of 0.
		assertArrayEquals(new int[] { 4, 1, Integer.MAX_VALUE }, Arrays.copyOfRange(Native.last(Native.HANDLE), 2, 5));
	}

	@Test
	public void backKeyExitDialogFinishesTheActivity() {
		// Mode 1 reports an OnClick and shows the exit dialog; its positive button runs the exit
		// action, which finishes the activity.
		assertEquals(0, backKey(1)[2]); // OnClick
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backKeyModesAndUserTexts() {
		// Mode 2 shows a dialog whose button choice comes back to native instead of finishing the
		// activity.
		backKey(2);
		click(DialogInterface.BUTTON_POSITIVE);
		assertArrayEquals(new int[] { 1, 1 }, Arrays.copyOfRange(Native.last(DIALOG), 2, 4)); // OnResult, POPUP_TERM
		backKey(2);
		click(DialogInterface.BUTTON_NEGATIVE);
		assertArrayEquals(new int[] { 1, 0 }, Arrays.copyOfRange(Native.last(DIALOG), 2, 4)); // OnResult, POPUP_NONE

		// Mode 0 reports without showing a dialog. Mode -1 reports nothing, and the activity keeps
		// running.
		assertEquals(0, backKey(0)[2]);
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(backKey(-1));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void alertReportsTheButtonAndTheClose() {
		Alert alert = new Alert();
		alert.setParam(DIALOG, "Title", "Message", "No", "Yes");
		alert.show(activity.getSupportFragmentManager(), "Alert");
		idle();
		click(DialogInterface.BUTTON_POSITIVE);
		// The first result is the click, with 1 for the positive button. The close that follows
		// carries only three ints.
		assertArrayEquals(new int[] { 0, 1 }, Arrays.copyOfRange(Native.results(DIALOG).get(0), 2, 4)); // OnClick, Yes
		assertEquals(3, Native.last(DIALOG).length); // OnClose

		alert = new Alert();
		alert.setParam(DIALOG, "Title", "Message", "No", "Yes");
		alert.show(activity.getSupportFragmentManager(), "Alert2");
		idle();
		ShadowDialog.getLatestDialog().cancel();
		idle();
		// A cancel is reported as a click with 2, followed by a close, which makes four results in
		// total across both alerts.
		assertArrayEquals(new int[] { 0, 2 }, Arrays.copyOfRange(Native.results(DIALOG).get(2), 2, 4));
		assertEquals(1, Native.last(DIALOG)[2]); // OnClose
		assertEquals(4, Native.results(DIALOG).size());
	}

	@Test
	public void spinnerShowsAndHides() {
		Spinner spinner = new Spinner(sge);
		spinner.show("Loading");
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Loading", shadowOf((ProgressDialog) dialog).getMessage());
		assertTrue(dialog.isShowing());
		// The spinner cannot be dismissed by the user.
		assertFalse(shadowOf(dialog).isCancelable());
		spinner.hide();
		idle();
		assertFalse(dialog.isShowing());

		spinner.show("Again");
		// show and hide both run before the looper is idled. The dialog that show goes on to make
		// still ends up hidden.
		spinner.hide(); // before the dialog is made
		idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
