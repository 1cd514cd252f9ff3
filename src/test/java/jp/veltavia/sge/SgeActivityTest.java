/*
 * Launches SgeActivity, plays the GL renderer's callbacks by hand and runs the activity down. It
 * checks the calls recorded for the engine: onCreate first with the files directory, then the SGE
 * itself, one call for each lifecycle and renderer step, and onDestroy last.
 */
package jp.veltavia.sge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;

import jniproxy.Recorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SgeActivityTest {
	@Test
	public void startRunsTheEngineThroughItsLifecycle() {
		ActivityController<SgeActivity> controller = Native.launch();
		SgeActivity activity = controller.get();
		SGE sge = activity.getSgeApp().getSGE();

		assertEquals("onCreate", Recorder.calls().get(0).name);
		assertEquals(activity.getFilesDir().getPath(), Recorder.calls().get(0).payload);
		assertSame(sge, Recorder.calls().get(1).payload);
		assertSame(sge.getCurrentView(), ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		assertEquals(1, Native.calls(Native.HANDLE, JNI.OnResume).size());

		// The first child of the SGE's view is its GL view, which is also its own renderer, so its
		// callbacks can be called directly.
		GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) sge.getCurrentView().getChildAt(0);
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 640, 480);
		renderer.onDrawFrame(null);
		// The first three ints hold the handle's halves and the type, so width and height follow
		// at indices 3 and 4.
		int[] changed = Native.calls(Native.HANDLE, JNI.OnSurfaceChanged).get(0).ints;
		assertEquals(640, changed[3]);
		assertEquals(480, changed[4]);
		assertEquals(1, Native.calls(Native.HANDLE, JNI.OnSurfaceCreated).size());
		assertEquals(1, Native.calls(Native.HANDLE, JNI.OnDrawFrame).size());

		controller.pause().stop().destroy();
		assertEquals(1, Native.calls(Native.HANDLE, JNI.OnPause).size());
		assertEquals(1, Native.calls(Native.HANDLE, JNI.OnClose).size());
		assertEquals("onDestroy", Recorder.calls().get(Recorder.calls().size() - 1).name);
		assertTrue(activity.isDestroyed());
	}
}
