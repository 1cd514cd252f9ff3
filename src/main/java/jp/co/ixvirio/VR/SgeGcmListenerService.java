/*
 * Receives GCM push messages, URL-decodes their optional title and body as UTF-8, and posts a
 * notification that opens SgeActivity when tapped. Malformed percent encoding raises
 * IllegalArgumentException, which is logged, and no notification is posted.
 */
package jp.co.ixvirio.VR;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import jp.veltavia.sge.Debug;
import jp.veltavia.sge.SgeActivity;

public class SgeGcmListenerService extends GcmListenerService {
	// 通知ID・通知ICON
	private static final int APP_NAME = R.string.app_name;
	/**
	 * APP_NAME, a string resource ID, also serves as the notification ID, so each new message
	 * replaces the previous notification.
	 */
	private static final int SMALL_ICON = R.mipmap.ic_launcher;

	/**
	 * Called when message is received.
	 *
	 * @param from SenderID of the sender.
	 * @param data Data bundle containing message data as key/value pairs.
	 */
	@Override
	public void onMessageReceived(String from, Bundle data) {
		Debug.logV("From: " + from);
		Debug.logV("Data: " + data.toString());
		try {
			// 取得した文字列をUTF-8としてURLデコード
			String title = data.getString("title");
			if (title != null) {
				// Decoding turns '+' into a space and %XX sequences into UTF-8 bytes; e.g. 'a%20b'
				// becomes 'a b'.
				title = URLDecoder.decode(title, "UTF-8");
			}
			String body = data.getString("body");
			if (body != null) {
				body = URLDecoder.decode(body, "UTF-8");
			}
			// A missing key leaves that text null, and the notification is still posted.
			sendNotification(title, body);
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			Debug.printStackTrace(e);
		}
	}

	/**
	 * 通知に受け取ったメッセージを表示する
	 */
	private void sendNotification(String title, String body) {
		Intent intent = new Intent(this, SgeActivity.class);
		// Request code 0 with FLAG_ONE_SHOT means the pending intent can be fired only once.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
			PendingIntent.FLAG_ONE_SHOT);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(SMALL_ICON)
				.setContentTitle(title)
				.setContentText(body)
				.setAutoCancel(true)
				.setContentIntent(pendingIntent);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(APP_NAME /* ID of notification */, notificationBuilder.build());
	}
}
