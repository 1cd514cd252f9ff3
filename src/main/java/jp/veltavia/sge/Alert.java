/*
 * Shows a two-button alert dialog fragment whose results go to a native object through
 * JNI.onListenerResult. setParam packs the native handle halves and the texts into a Serializable
 * Param stored in the fragment arguments, and each callback reads it back from there, so it
 * survives fragment re-creation. Button taps report OnClick with 0 for the negative and 1 for the
 * positive button, a cancel reports OnClick with 2, and dismissal reports OnClose.
 */
package jp.veltavia.sge;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.io.Serializable;

public class Alert extends DialogFragment {
	// native側コールバックメソッドのリスナータイプ判別用
	private static final int OnClick = 0;
	/**
	 * OnClick results carry a fourth int naming the choice; OnClose results carry none.
	 */
	private static final int OnClose = 1;

	// setArgumentsで渡す
	private static class Param implements Serializable {
		public int nativeClassH;
		public int nativeClassL;
		public String btn0;
		public String btn1;
		public String message;
		public String title;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// A cancel, such as from the back key, is reported as choice 2; the dialog is then
		// dismissed, so onDismiss also sends OnClose.
		final Param param = (Param)getArguments().getSerializable("Param");
		JNI.onListenerResult(new int[] {
			param.nativeClassL,
			param.nativeClassH,
			OnClick,
			2
		});
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Param param = (Param)getArguments().getSerializable("Param");

		// アラートダイアログ作成
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// btn1 becomes the positive button and btn0 the negative one, matching choices 1 and 0.
		builder
			.setTitle(param.title)
			.setMessage(param.message)
			.setPositiveButton(param.btn1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					JNI.onListenerResult(new int[] {
						param.nativeClassL,
						param.nativeClassH,
						OnClick,
						1
					});
				}
			})
			.setNegativeButton(param.btn0, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					JNI.onListenerResult(new int[] {
						param.nativeClassL,
						param.nativeClassH,
						OnClick,
						0
					});
				}
			});
		AlertDialog alertDialog = builder.create();
		// 画面外タッチで閉じないようにするため
		alertDialog.setCanceledOnTouchOutside(false);
		return alertDialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		final Param param = (Param)getArguments().getSerializable("Param");
		JNI.onListenerResult(new int[] {
			param.nativeClassL,
			param.nativeClassH,
			OnClose
		});
	}

	/**
	 * Must be called before the fragment is shown, because every callback reads these arguments.
	 */
	void setParam(
		long nativeClass,
		String title,
		String message,
		String btn0,
		String btn1
	) {
		final Param param = new Param();
		// Splits the 64-bit handle; e.g. 0x0000000100000002 gives nativeClassL 2 and nativeClassH
		// 1.
		param.nativeClassL = (int)((nativeClass >>  0) & 0xFFFFFFFFL);
		param.nativeClassH = (int)((nativeClass >> 32) & 0xFFFFFFFFL);
		param.title = title;
		param.message = message;
		param.btn0 = btn0;
		param.btn1 = btn1;
		final Bundle bundle = new Bundle();
		bundle.putSerializable("Param", param);
		setArguments(bundle);
	}
}
