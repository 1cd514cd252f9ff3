/*
 * Singleton that decides what the back key does, driven by mode: a negative mode ignores the key,
 * and otherwise a WebView, if one is set, takes the key to step back in its history. With no
 * WebView it sends OnClick to native code when a native handle is set, then, for a positive mode,
 * shows BackKeyDialog with either the fixed exit prompt (mode 1) or the user-text prompt. The
 * dialog carries its settings and the finish listener in its fragment arguments and reports
 * OnResult with POPUP_TERM or POPUP_NONE; in mode 1 the yes button calls the listener instead.
 */
package jp.veltavia.sge;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import java.io.Serializable;

public final class BackKey {
	// 呼び出し元の状態遷移
	private static final int POPUP_TERM = 1;
	private static final int POPUP_NONE = 0;

	// native側コールバックメソッドのリスナータイプ判別用
	private static final int OnClick = 0;
	private static final int OnResult = 1;

	// インスタンス（シングルトン）
	private static final BackKey instance = new BackKey();

	// mode 戻るキーの処理を制御する変数
	// 負:何も処理しない 0:ダイアログを出さない 1:アプリ終了確認ダイアログ それ以外:ユーザー指定文言のダイアログ
	private int mode = 1;
	/**
	 * Both halves zero means no native handle has been set, and native notifications are then
	 * skipped.
	 */
	private int nativeClassL;
	private int nativeClassH;

	// メンバー変数
	private Context context;
	private android.webkit.WebView webView;
	/**
	 * These texts are used only when mode is neither 0 nor 1; mode 1 uses fixed texts in the
	 * dialog.
	 */
	private String userText = "";
	private String userTextYes = "はい";
	private String userTextNo = "いいえ";

	// コンストラクタ
	private BackKey() {
	}

	// インスタンスを返す
	static BackKey getInstance() {
		return instance;
	}

	public String getUserText() {
		return userText;
	}

	public String getUserTextNo() {
		return userTextNo;
	}

	public String getUserTextYes() {
		return userTextYes;
	}

	void onKeyDown(SGE sge, final OnFinishAppListener onFinishAppListener) {
		if (mode >= 0) {
			// A WebView set via setWebView takes over the key: it goes back if it can, and
			// otherwise the key is ignored and no dialog appears.
			if (webView != null) {
				// WebViewの履歴を戻る
				if (webView.canGoBack()) {
					webView.goBack();
				}
			} else {
				// ネイティブに通知し、モードに応じてダイアログを表示させる
				if (nativeClassL != 0 || nativeClassH != 0) {
					JNI.onListenerResult(new int[] { nativeClassL, nativeClassH, OnClick });
				}
				if (mode != 0) {
					BackKeyDialog dialog = new BackKeyDialog();
					// The current mode and texts are copied into the dialog, so later setters do
					// not change a dialog that is already shown.
					dialog.setParam(context, nativeClassL, nativeClassH, mode, userText, userTextYes, userTextNo, onFinishAppListener);
					// 「FragmentActivity」を取得
					FragmentActivity fragmentActivity = sge.getFragmentActivity();
					// DialogFragmentの表示
					dialog.show(fragmentActivity.getSupportFragmentManager(), "BackKeyDialog");
				}
			}
		}
	}

	// コンテキストの初期化
	void setContext(Context context) {
		this.context = context;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	// ネイティブクラスの初期化
	public void setNativeClass(long nativeClass) {
		// Splits the handle; e.g. 0x0000000100000002 gives nativeClassL 2 and nativeClassH 1.
		nativeClassL = (int)((nativeClass >>  0) & 0xFFFFFFFFL);
		nativeClassH = (int)((nativeClass >> 32) & 0xFFFFFFFFL);
	}

	public void setUserText(String userText) {
		this.userText = userText;
	}

	public void setUserTextNo(String userTextNo) {
		this.userTextNo = userTextNo;
	}

	public void setUserTextYes(String userTextYes) {
		this.userTextYes = userTextYes;
	}

	public void setWebView(android.webkit.WebView webView) {
		this.webView = webView;
	}

	public static class BackKeyDialog extends DialogFragment {
		// setArgumentsで渡す
		private static class Param implements Serializable {
			public int mode;
			public int nativeClassH;
			public int nativeClassL;
			public String userText;
			public String userTextNo;
			public String userTextYes;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			final Param param = (Param) getArguments().getSerializable("Param");
			// A cancel, reached from the no button or the back key, tells native code that the
			// exit was refused.
			if (param.nativeClassL != 0 || param.nativeClassH != 0) {
				JNI.onListenerResult(new int[] { param.nativeClassL, param.nativeClassH, OnResult, POPUP_NONE });
			}
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final Param param = (Param) getArguments().getSerializable("Param");
			final OnFinishAppListener listener = (OnFinishAppListener) getArguments().getSerializable("Listener");
			final Activity activity = getActivity();

			// アラートダイアログ作成
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(param.mode == 1 ? "アプリを終了しますか？" : param.userText)
				.setPositiveButton(param.mode == 1 ? "はい" : param.userTextYes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Mode 1 finishes through the listener without notifying native code; other
					// modes only report POPUP_TERM.
					if(param.mode == 1) {
						// モードは１なのでアプリ終了
						listener.onFinish(activity);
					} else {
						if (param.nativeClassL != 0 || param.nativeClassH != 0) {
							// 終了が許可されたことをネイティブに通知
							JNI.onListenerResult(new int[] { param.nativeClassL, param.nativeClassH, OnResult, POPUP_TERM });
						}
					}
				}
			}).setNegativeButton(param.mode == 1 ? "いいえ" : param.userTextNo, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// cancel routes the no button through onCancel, so it reports POPUP_NONE just
					// as the back key does.
					dialog.cancel();
				}
			});
			AlertDialog alertDialog = builder.create();
			// 画面外タッチで閉じないようにするため
			alertDialog.setCanceledOnTouchOutside(false);
			return alertDialog;
		}

		void setParam(
			Context context,
			int nativeClassL,
			int nativeClassH,
			int mode,
			String userText,
			String userTextYes,
			String userTextNo,
			OnFinishAppListener listener
		) {
			final Param param = new Param();
			param.nativeClassL = nativeClassL;
			param.nativeClassH = nativeClassH;
			param.mode = mode;
			param.userText = userText;
			param.userTextYes = userTextYes;
			param.userTextNo = userTextNo;
			final Bundle bundle = new Bundle();
			bundle.putSerializable("Param", param);
			// アプリ終了用のリスナー
			bundle.putSerializable("Listener", listener);
			setArguments(bundle);
		}
	}

	/**
	 * Extends Serializable so that BackKeyDialog can store the listener in its arguments bundle.
	 */
	interface OnFinishAppListener extends Serializable {
		void onFinish(Activity activity);
	}
}
