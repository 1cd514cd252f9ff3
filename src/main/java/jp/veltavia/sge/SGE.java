/*
 * Connects a host activity to the native engine. onCreate has to run before any other method: it
 * gets a 64-bit handle from JNI.onCreate, splits it into two ints, registers this object with
 * JNI.onStart, and builds the view tree. Lifecycle, surface and frame events all travel through
 * JNI.onListenerResult as an int array that starts with the handle halves and the event code. The
 * back key is routed to the BackKey singleton with an exit action, and activity results go to
 * billing once it has been set.
 */
package jp.veltavia.sge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.concurrent.FutureTask;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The engine core: hands native its save path and itself, hosts the GL view that native draws
 * in, and passes the activity's lifecycle to native as {L, H, event code, ...}.
 */
public class SGE {
    /**
     * The constructor casts its context to this field, so only an Activity can be passed;
     * getFragmentActivity further requires a FragmentActivity.
     */
    private final Activity activity;
    private FrameLayout    layout;
    private EngineView     engineView;
    private int            sysEventNativeClassL;
    private int            sysEventNativeClassH;
    /**
     * Package-private, so it is set from outside this class. While it is null, onActivityResult
     * reports that the result was not handled.
     */
    Billing                billing;

    /**
     * Sets the global Debug switch for every later log call, whichever SGE instance set it last.
     */
    public SGE(Context context, boolean debug) {
        activity = (Activity)context;
        Debug.debug = debug;
    }

    /**
     * The GL view: its renderer and surface events go to native, its touches to Touch.
     */
    class EngineView extends GLSurfaceView implements GLSurfaceView.Renderer {
        EngineView(Context context) {
            super(context);
            // setRenderer starts the GL thread. The renderer callbacks below run on that thread,
            // not the UI thread, so native receives surface and frame events there.
            setRenderer(this);
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            sendSysEvent(JNI.OnSurfaceCreated);
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            // Unlike other events, this packet carries the surface size after the code: {L, H,
            // OnSurfaceChanged, width, height}.
            JNI.onListenerResult(new int[] { sysEventNativeClassL, sysEventNativeClassH, JNI.OnSurfaceChanged, width, height });
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            sendSysEvent(JNI.OnDrawFrame);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Native is told before GLSurfaceView handles the surface's destruction.
            sendSysEvent(JNI.OnSurfaceDestroyed);
            super.surfaceDestroyed(holder);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Touches are not handled here; Touch handles them and reports them with this SGE.
            return Touch.onTouchEvent(event, SGE.this);
        }
    }

    // The back key's exit: static, so the dialog's arguments can be serialized.
    private static class FinishApp implements BackKey.OnFinishAppListener {
        @Override
        public void onFinish(Activity activity) {
            activity.finish();
        }
    }

    private void sendSysEvent(int code) {
        // Packet layout {L, H, code}, the same two handle halves for every event.
        JNI.onListenerResult(new int[] { sysEventNativeClassL, sysEventNativeClassH, code });
    }

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public FragmentActivity getFragmentActivity() {
        return (FragmentActivity)activity;
    }

    public ViewGroup getCurrentView() {
        return layout;
    }

    public String getFilePath() {
        return activity.getFilesDir().getPath();
    }

    public int getSysEventNativeClassL() {
        return sysEventNativeClassL;
    }

    public int getSysEventNativeClassH() {
        return sysEventNativeClassH;
    }

    public void runOnUiThread(Runnable action) {
        activity.runOnUiThread(action);
    }

    /**
     * Runs the action on the UI thread and returns once it has run (at once on the UI thread).
     */
    public void runOnUiThreadWait(Runnable action) {
        // The action runs on the UI thread and get() blocks the caller until it has finished. An
        // exception thrown by the action arrives as an ExecutionException and is only logged when
        // debug is on; the caller never sees it.
        FutureTask<Void> task = new FutureTask<Void>(action, null);
        activity.runOnUiThread(task);
        try {
            task.get();
        } catch (Exception e) {
            Debug.printStackTrace(e);
        }
    }

    public ViewGroup onCreate() {
        long handle = JNI.onCreate(getFilePath());
        // Low 32 bits of the handle. For example, handle 0x0000000300000004 gives L = 4.
        sysEventNativeClassL = (int)(handle & 0xFFFFFFFFL);
        // Shifting right then masking gives the high 32 bits: the same handle gives H = 3.
        sysEventNativeClassH = (int)((handle >> 32) & 0xFFFFFFFFL);
        // Native gets this object before the view exists, so it can already call back into it.
        JNI.onStart(this);
        BackKey.getInstance().setContext(activity);

        // From here the GL thread can start sending events, which is why the handle halves have to
        // be set first.
        engineView = new EngineView(activity);
        layout = new FrameLayout(activity);
        layout.addView(engineView);
        return layout;
    }

    public void onStart() {
    }

    public void onRestart() {
    }

    public void onResume() {
        // The GL thread resumes before native hears OnResume. In onPause the thread is paused
        // before OnPause is sent.
        engineView.onResume();
        sendSysEvent(JNI.OnResume);
    }

    public void onPause() {
        engineView.onPause();
        sendSysEvent(JNI.OnPause);
    }

    public void onStop() {
    }

    public void onDestroy() {
        // OnClose goes out while native still holds the handle; JNI.onDestroy comes only
        // afterwards.
        sendSysEvent(JNI.OnClose);
        JNI.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key is always consumed. What it does is decided by BackKey, which is handed
            // a new exit action on each press.
            BackKey.getInstance().onKeyDown(this, new FinishApp());
            return true;
        }
        return false;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return billing != null && billing.handleActivityResult(requestCode, resultCode, data);
    }

    public void onNewIntent(Intent intent) {
        // Replaces the stored intent so that a later getIntent sees the newest one rather than the
        // one that started the activity.
        activity.setIntent(intent);
    }
}
