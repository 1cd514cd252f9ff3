/*
 * Shows and hides a modal progress spinner through a support DialogFragment. The fragment manager
 * therefore owns the dialog and can rebuild it. The message travels in the fragment's arguments
 * Bundle as a Serializable Param, which survives fragment recreation. Only the most recent show()
 * is kept, and hide() dismisses that one.
 */
package jp.veltavia.sge;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.io.Serializable;

public class Spinner {
    private SGE         sge;
    private SpinnerDialog   dialog;

    public Spinner(SGE sge) {
        this.sge = sge;
    }

    /**
     * Must stay a public static class with a no-argument constructor so the fragment manager can
     * recreate it.
     */
    public static class SpinnerDialog extends DialogFragment {
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Param   param = (Param)getArguments().getSerializable("Param");

            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setMessage(param.message);
            // Cancelability is set on the fragment, so Back and outside taps cannot close the
            // spinner; only hide() does.
            setCancelable(false);

            return dialog;
        }

        void setParam(String message) {
            Param   param = new Param();
            param.message = message;
            Bundle bundle = new Bundle();
            bundle.putSerializable("Param", param);
            setArguments(bundle);
        }

        private static class Param implements Serializable {
            String message;
        }
    }

    public void hide() {
        // The fragment dismisses its dialog, or drops a show() whose dialog is not made yet.
        this.dialog.dismissAllowingStateLoss();
    }
    public void show(String message) {
        dialog = new SpinnerDialog();
        dialog.setParam(message);
        dialog.show(sge.getFragmentActivity().getSupportFragmentManager(), "SpinnerDialog");
    }
}
