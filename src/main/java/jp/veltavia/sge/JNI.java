/*
 * Loads the jniproxy native library the first time the class is used and declares the native entry
 * points. Each onListenerResult overload turns its arguments into an int array plus either a byte
 * array or a string array. It then forwards them to one of the two native methods and returns
 * whatever native code returns.
 */
package jp.veltavia.sge;

public class JNI {
	/**
	 * Lifecycle and input event codes, numbered in sequence from 0.
	 */
	static final int OnClose = 0;
	static final int OnPause = 1;
	static final int OnResume = 2;
	static final int OnTouchDown = 3;
	static final int OnTouchUp = 4;
	static final int OnTouchMove = 5;
	static final int OnSurfaceCreated = 6;
	static final int OnSurfaceChanged = 7;
	static final int OnDrawFrame = 8;
	static final int OnSurfaceDestroyed = 9;
	static final int OnRotateBegin = 10;
	static final int OnRotateEnd = 11;
	static final int OnBatteryChanged = 12;
	static final int OnNetworkStateChanged = 13;
	static final int OnDeviceLost = 14;
	static final int OnDeviceLostGL = 15;

	static {
		System.loadLibrary("jniproxy");
	}

	static native long onCreate(String savePath);

	static native void onDestroy();

	/**
	 * A single int becomes a one-element array, and no byte payload is sent.
	 */
	public static int onListenerResult(int value) {
		return onListenerResultIABA(new int[] {
			value
		}, null);
	}

	/**
	 * A single string is wrapped in a one-element array so that it takes the string-array native
	 * path.
	 */
	public static int onListenerResult(int value, String s) {
		return onListenerResultIASA(new int[] {
			value
		}, new String[] {
				s
		});
	}

	public static int onListenerResult(int value, String[] sArray) {
		return onListenerResultIASA(new int[] {
			value
		}, sArray);
	}

	public static int onListenerResult(int[] piArray) {
		return onListenerResultIABA(piArray, null);
	}

	public static int onListenerResult(int[] piArray, String s) {
		return onListenerResultIASA(piArray, new String[] {
				s
		});
	}

	/**
	 * Byte payloads go to the byte-array native method; string payloads go to the string-array
	 * one.
	 */
	public static int onListenerResult(int[] piArray, byte[] baArray) {
		return onListenerResultIABA(piArray, baArray);
	}

	public static int onListenerResult(int[] piArray, String[] sArray) {
		return onListenerResultIASA(piArray, sArray);
	}

	static native int onListenerResultIABA(int[] piArray, byte[] baArray);

	static native int onListenerResultIASA(int[] piArray, String[] sArray);

	static native void onStart(Object simpleGameEngine);
}
