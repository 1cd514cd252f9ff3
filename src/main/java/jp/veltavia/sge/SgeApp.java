/*
 * Builds one SGE for the given context and passes each activity callback to it. For key and
 * activity-result callbacks it returns SGE's boolean, so the caller can tell whether SGE consumed
 * them. onCreate sets up GCM instead of forwarding to SGE. The other public methods pass SGE's
 * context to GCM registration and to local notification scheduling and cancelling.
 */
package jp.veltavia.sge;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import jp.co.ixvirio.VR.GCM;
import jp.co.ixvirio.VR.LocalNotification;

public class SgeApp {
    private SGE     sge;
    final SGE getSGE() { return sge; }

    SgeApp(Context context) {
        sge = new SGE(context, false);
    }

    void onCreate() {
    	GCM.onCreate(sge.getContext());
    }
    void onStart() {
        sge.onStart();
    }
    void onResume() {
        sge.onResume();
    }
    void onPause() {
        sge.onPause();
    }
    void onStop() {
        sge.onStop();
    }
    void onRestart() {
        sge.onRestart();
    }
    void onDestroy() {
        sge.onDestroy();
    }

    boolean onKeyDown(int keyCode, KeyEvent event) {
        return sge.onKeyDown(keyCode, event);
    }

    boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return sge.onActivityResult(requestCode, resultCode, data);
    }

    void onNewIntent(Intent intent) {
        sge.onNewIntent(intent);
    }

   	public boolean registGCM(long nativeClass) {
        return GCM.regist(sge.getContext(), nativeClass);
    }
   	
   	/**
   	 * The date and time parts are passed through as separate ints, with no conversion here.
   	 */
   	public void notifyLocalNotification(int id, String title, String text, int year, int month, int day, int hour, int minute, int second) {
   		LocalNotification.notify(sge.getContext(), id, title, text, year, month, day, hour, minute, second);
    }
   	public void cancelLocalNotification(int id) {
   		LocalNotification.cancel(sge.getContext(), id);
    }
}
