/*
 * Runs on the IntentService worker thread, fetches a GCM instance ID token for the sender ID and
 * hands it to GCM.sendRegistrationToServer. An IOException is only logged, so native code gets no
 * callback in that case.
 */
package jp.co.ixvirio.VR;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import jp.veltavia.sge.Debug;

public class RegistrationIntentService extends IntentService {
	// GCM送信者ID
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	public RegistrationIntentService() {
		super("RegistrationIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		PreferenceManager.getDefaultSharedPreferences(this);
		InstanceID instanceID = InstanceID.getInstance(this);
		try {
			// getToken blocks on the network, which is why it runs here rather than on the UI
			// thread.
			String token = instanceID.getToken(SENDER_ID,
					GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
			Debug.logI("GCM Registration Token received.");
			GCM.sendRegistrationToServer(token);
		} catch (IOException e) {
			Debug.printStackTrace(e);
		}
	}
}
