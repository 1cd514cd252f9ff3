/*
 * Bridges Google Cloud Messaging registration to native code. onCreate only checks Google Play
 * services, which may show a resolution dialog or finish the activity. regist stores the native
 * object's handle as two 32-bit halves and, when Play services are usable, starts
 * RegistrationIntentService, which later passes the token to sendRegistrationToServer. That method
 * sends the handle halves, the listener type and the UTF-8 byte count through
 * JNI.onListenerResult, so regist must run before a token arrives.
 */
package jp.co.ixvirio.VR;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.UnsupportedEncodingException;

import jp.veltavia.sge.Debug;
import jp.veltavia.sge.JNI;

public class GCM {
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	// native側コールバックメソッドのリスナータイプ判別用
	private static final int onRegistered = 0;

	private static int nativeClassH;
	private static int nativeClassL;

	// Google Play開発者サービスが使えるかを確認
	private static boolean checkPlayServices(Context context) {
		// The cast requires context to be an Activity; on an error the user cannot resolve, that
		// activity is finished.
		Activity activity = (Activity) context;
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(activity);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (apiAvailability.isUserResolvableError(resultCode)) {
				apiAvailability.getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
						.show();
			} else {
				Debug.logI("This device is not supported.");
				activity.finish();
			}
			return false;
		}
		return true;
	}

	// onCreateメソッドタイミングで呼ぶ
	public static void onCreate(Context context) {
		checkPlayServices(context);
	}

	/**
	 * GCM使用開始
	 * 登録結果は非同期でsendRegistrationToServerからnativeに渡される
	 */
	public static boolean regist(Context context, long nativeClass) {
		// ■ネイティブインスタンスを取得
		nativeClassL = (int)((nativeClass >>  0) & 0xFFFFFFFFL);
		// With the low half taken on the line above, this keeps the high half; e.g.
		// 0x0000000100000002 gives nativeClassL 2 and nativeClassH 1.
		nativeClassH = (int)((nativeClass >> 32) & 0xFFFFFFFFL);
		if (checkPlayServices(context)) {
			Intent intent = new Intent(context, RegistrationIntentService.class);
			context.startService(intent);
			return true;
		}
		return false;
	}

    public static void sendRegistrationToServer(String token) {
		// トークンのバイト配列をnativeに渡す
		try {
		byte[] data = token.getBytes("UTF-8");
		// ■リスナーの引数を登録
		int[] params = {
			// ネイティブメソッドのインスタンス
			nativeClassL, nativeClassH,
			// リスナータイプ：ネイティブの判定
			onRegistered,
			// バイト配列のサイズ
			data.length
		};
		// The int header carries the byte count, so native code can size the byte payload that
		// follows.
		JNI.onListenerResult(params, data);
		} catch(UnsupportedEncodingException e) {
			Debug.printStackTrace(e);
		}
    }
}
