package jp.veltavia.sge;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import jniproxy.Recorder;
import jniproxy.Recorder.Call;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helpers: plays native's part (launching SgeActivity as the host does) and reads what the
 * native stand-in received.
 */
final class Native {
	static final int L = Recorder.SYS_EVENT_L;
	static final int H = Recorder.SYS_EVENT_H;
	/**
	 * The high 32 bits hold H and the low 32 bits hold L, matching how results and calls split a
	 * handle.
	 */
	static final long HANDLE = ((long) H << 32) | L;

	private Native() {
	}

	/** Launches SgeActivity from the manifest's launcher intent, up to resumed. */
	static ActivityController<SgeActivity> launch() {
		// Clearing the recorder first makes index 0 the launch's first call.
		Recorder.clear();
		// This is null when the package has no launcher activity, and getComponent() then throws.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("jp.co.ixvirio.VR");
		try {
			@SuppressWarnings("unchecked")
			Class<SgeActivity> type = (Class<SgeActivity>) Class.forName(launcher.getComponent().getClassName());
			// setup() drives the activity through create, start and resume and makes it visible.
			return Robolectric.buildActivity(type, launcher).setup();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The listener results sent with this handle's halves, oldest first. */
	static List<int[]> results(long handle) {
		List<int[]> found = new ArrayList<int[]>();
		for (Call call : Recorder.calls()) {
			// (int) handle keeps the low 32 bits and (int) (handle >> 32) the high ones. For
			// example, 0x0000000500000007 gives 7 and 5.
			if (call.ints != null && call.ints[0] == (int) handle && call.ints[1] == (int) (handle >> 32)) {
				found.add(call.ints);
			}
		}
		return found;
	}

	/** The newest listener result sent with this handle. */
	static int[] last(long handle) {
		List<int[]> found = results(handle);
		// Throws when no result was sent for the handle.
		return found.get(found.size() - 1);
	}

	/** The calls whose listener type (third int) is code, for the handle. */
	static List<Call> calls(long handle, int code) {
		List<Call> found = new ArrayList<Call>();
		for (Call call : Recorder.calls()) {
			// The length check guards the read of ints[2].
			if (call.ints != null && call.ints.length > 2 && call.ints[0] == (int) handle
					&& call.ints[1] == (int) (handle >> 32) && call.ints[2] == code) {
				found.add(call);
			}
		}
		return found;
	}

	/** Idles the UI thread until the condition holds (ten seconds at most). */
	static void await(Callable<Boolean> condition) {
		try {
			// At most 1000 rounds of 10 ms sleep, plus idling time. An exception in the condition
			// fails the test.
			for (int i = 0; i < 1000; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return;
				}
				Thread.sleep(10);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		fail("timed out");
	}
}
