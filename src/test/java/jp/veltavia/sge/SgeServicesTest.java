/*
 * Checks SgeActivity's ties to outside services. These are push registration and its token
 * reaching native, the dialog shown without Play services, and push messages turned into
 * notifications. They also include Play Games sign-in, scores, achievements and their screens,
 * analytics events, system UI modes set from a background thread, the advertising id, and screen
 * on and off. Library state held in static fields is reset around its use so that tests do not see
 * each other's results.
 */
package jp.veltavia.sge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.games.Games;
import com.google.android.gms.iid.InstanceID;
import com.metaps.analytics.Analytics;
import com.metaps.common.Metaps;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import jniproxy.Recorder.Call;
import jp.co.ixvirio.VR.R;
import jp.co.ixvirio.VR.RegistrationIntentService;
import jp.co.ixvirio.VR.SgeGcmListenerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SgeServicesTest {
	/**
	 * The low half, 5, and the high half, 7, are the first two ints of the token call, followed by
	 * type 0 and the token's byte length.
	 */
	private static final long GCM_HANDLE = 0x700000005L;

	private static final String SHOW_ACTION = "com.google.android.gms.games.SHOW_";

	@Test
	public void gcmTokenReachesNative() throws Exception {
		SgeActivity activity = Native.launch().get();
		assertTrue(activity.getSgeApp().registGCM(GCM_HANDLE));
		Intent registration = shadowOf(activity).getNextStartedService();
		assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());
		// Robolectric only records a started service, so the registration service is built and
		// started here by hand.
		Robolectric.buildService(RegistrationIntentService.class, registration).create().startCommand(0, 1);
		Native.await(() -> Native.calls(GCM_HANDLE, 0).size() > 0);
		Call call = Native.calls(GCM_HANDLE, 0).get(0);
		// The expected token comes from the same InstanceID call, and its UTF-8 bytes must be the
		// call's payload.
		byte[] token = InstanceID.getInstance(activity).getToken("YOUR_GCM_SENDER_ID", "GCM", null).getBytes("UTF-8");
		assertArrayEquals(new int[] { 5, 7, 0, token.length }, call.ints);
		assertArrayEquals(token, (byte[]) call.payload);
	}

	@Test
	public void gcmWithoutPlayServicesShowsDialog() {
		SgeActivity activity = Native.launch().get();
		GoogleApiAvailability.setAvailability(ConnectionResult.SERVICE_MISSING);
		try {
			assertFalse(activity.getSgeApp().registGCM(GCM_HANDLE));
		} finally {
			// Availability is static, so it is restored even if the assertion fails; otherwise
			// later tests would see Play services missing.
			GoogleApiAvailability.setAvailability(ConnectionResult.SUCCESS);
		}
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(activity).getNextStartedService());
	}

	@Test
	public void pushMessageNotifies() {
		SgeGcmListenerService service = Robolectric.buildService(SgeGcmListenerService.class).create().get();
		Bundle message = new Bundle();
		message.putString("title", "%E3%81%8A%E7%9F%A5%E3%82%89%E3%81%9B");
		// Title and body arrive URL-encoded and are decoded for display: + becomes a space and %21
		// becomes !, giving Hello world!.
		message.putString("body", "Hello+world%21");
		service.onMessageReceived("sender", message);
		List<Notification> all = shadowOf((NotificationManager) service.getSystemService(Service.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, all.size());
		Notification notification = all.get(0);
		assertEquals("お知らせ", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
		assertEquals("Hello world!", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
		assertEquals(R.mipmap.ic_launcher, notification.icon);
		assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
		assertEquals(SgeActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void playGames() {
		SgeActivity activity = Native.launch().get();
		// These lists are static and outlive a test, so they are emptied before counting what this
		// one sends.
		Games.Leaderboards.scores.clear();
		Games.Achievements.unlocked.clear();
		// Before sign-in, sending and showing do nothing and start no screen.
		activity.callSendLeaderBoardScore(10, "lb");
		activity.callSendAchievement("ach");
		activity.callShowLeaderBoardScore("lb");
		activity.callShowLeaderBoardScoreAll();
		activity.callShowAchievement();
		assertTrue(Games.Leaderboards.scores.isEmpty() && Games.Achievements.unlocked.isEmpty());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		activity.callSignInGooglePlayGames();
		// A cancelled sign-in, request 9001, is expected to give result 2; signing in again resets
		// it to 0 until a new result arrives.
		shadowOf(activity).receiveResult(started(activity, 9001), Activity.RESULT_CANCELED, null);
		assertEquals(2, (int) getField(activity, "mGooglePlayGamesSignInResult"));
		activity.callSignInGooglePlayGames();
		assertEquals(0, (int) getField(activity, "mGooglePlayGamesSignInResult"));
		shadowOf(activity).receiveResult(started(activity, 9001), Activity.RESULT_OK,
				new Intent().putExtra("playerId", "p1").putExtra("displayName", "Taro"));
		// A successful result sets it to 1 and keeps the player id and display name from the
		// intent's extras.
		assertEquals(1, (int) getField(activity, "mGooglePlayGamesSignInResult"));
		assertEquals("p1", getField(activity, "mGooglePlusAccountID"));
		assertEquals("Taro", getField(activity, "mGooglePlusUserName"));
		assertEquals(1, activity.callIsSignInGooglePlayGames());

		activity.callSendLeaderBoardScore(10, "lb");
		activity.callSendAchievement("ach");
		assertEquals(Long.valueOf(10), Games.Leaderboards.scores.get("lb"));
		assertEquals(Arrays.asList("ach"), Games.Achievements.unlocked);
		activity.callShowLeaderBoardScore("lb");
		// Each screen is started for result with request code 9002 and an action ending in its
		// kind.
		assertEquals(SHOW_ACTION + "LEADERBOARD", started(activity, 9002).getAction());
		activity.callShowLeaderBoardScoreAll();
		assertEquals(SHOW_ACTION + "LEADERBOARDS", started(activity, 9002).getAction());
		activity.callShowAchievement();
		assertEquals(SHOW_ACTION + "ACHIEVEMENTS", started(activity, 9002).getAction());
		activity.callSignOutGooglePlayGames();
		assertEquals(0, activity.callIsSignInGooglePlayGames());
	}

	private static Intent started(SgeActivity activity, int requestCode) {
		// Takes the next intent started for result and fails if its request code differs.
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode);
		return started.intent;
	}

	@Test
	public void analytics() {
		// The app id is cleared so that seeing it set after launch shows that launch set it.
		setStaticField(Metaps.class, "appId", null);
		// The told list is shared across tests, so only the entries after this size are compared.
		int before = Analytics.getTold().size();
		ActivityController<SgeActivity> controller = Native.launch();
		assertEquals("YOUR_METAPS_APP_ID", Metaps.getAppId());
		SgeActivity activity = controller.get();
		activity.callEventWitchCategory("c", "e");
		activity.callEventWitchCategory("c", "e", 3);
		activity.callSpendWitchCategory("c", "gem", 5);
		activity.callPurchase("p", 1.5, "JPY");
		activity.callEnableLog(true);
		// Analytics start at launch and stop once the activity stops, bracketing the events in
		// call order.
		controller.pause().stop();
		assertEquals(Arrays.asList("start", "event c e", "event c e 3", "spend c gem 5", "purchase p 1.5 JPY", "log true", "stop"),
				Analytics.getTold().subList(before, Analytics.getTold().size()));
	}

	@Test
	public void screenModeOnUiThread() throws Exception {
		SgeActivity activity = Native.launch().get();
		int hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
		// Indexed by mode: 0 clears every flag, 1 hides the bars in immersive mode, and 2 hides
		// them in sticky immersive mode.
		int[] wanted = { 0, hidden | View.SYSTEM_UI_FLAG_IMMERSIVE, hidden | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY };
		for (int mode : new int[] { 1, 2, 0 }) {
			// callScreenMode is made from a background thread with a five-second bound, so a
			// blocked call fails; the flags are then awaited on the main looper.
			FutureTask<Void> task = new FutureTask<>(() -> activity.callScreenMode(mode), null);
			new Thread(task).start();
			task.get(5, TimeUnit.SECONDS);
			Native.await(() -> activity.getWindow().getDecorView().getSystemUiVisibility() == wanted[mode]);
		}
	}

	@Test
	public void advertisingId() {
		SgeActivity activity = Native.launch().get();
		// The id is fetched in the background and reads empty until it arrives.
		Native.await(() -> !activity.callGetAdvertisingId().isEmpty());
		assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(activity).getId(), activity.callGetAdvertisingId());
	}

	@Test
	public void screenOnOff() {
		SgeActivity activity = Native.launch().get();
		assertTrue(activity.callIsDisplayOn());
		// The screen-off and screen-on broadcasts change what callIsDisplayOn returns once the
		// main looper has delivered them.
		activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Native.await(() -> !activity.callIsDisplayOn());
		activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		Native.await(() -> activity.callIsDisplayOn());
	}
}
