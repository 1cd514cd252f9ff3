package jp.veltavia.sge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.*;

import android.app.*;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.*;
import com.google.android.gms.games.Games;
import com.google.android.gms.iid.InstanceID;
import com.metaps.analytics.Analytics;
import com.metaps.common.Metaps;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.*;

import jp.co.ixvirio.VR.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SgeServicesTest {
	static final long GH = 0x700000005L;

	@Test
	public void gcmTokenReachesNative() throws Exception {
		SgeActivity a = Native.launch().get();
		assertTrue(a.getSgeApp().registGCM(GH));
		Intent i = shadowOf(a).getNextStartedService();
		assertEquals(RegistrationIntentService.class.getName(), i.getComponent().getClassName());
		Robolectric.buildService(RegistrationIntentService.class, i).create().startCommand(0, 1);
		Native.await(() -> Native.calls(GH, 0).size() > 0);
		jniproxy.Recorder.Call c = Native.calls(GH, 0).get(0);
		byte[] token = InstanceID.getInstance(a).getToken("YOUR_GCM_SENDER_ID", "GCM", null).getBytes("UTF-8");
		assertArrayEquals(new int[] { 5, 7, 0, token.length }, c.ints);
		assertArrayEquals(token, (byte[]) c.payload);
	}

	@Test
	public void gcmWithoutPlayServicesShowsDialog() {
		SgeActivity a = Native.launch().get();
		GoogleApiAvailability.setAvailability(ConnectionResult.SERVICE_MISSING);
		try {
			assertFalse(a.getSgeApp().registGCM(GH));
		} finally {
			GoogleApiAvailability.setAvailability(ConnectionResult.SUCCESS);
		}
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(a).getNextStartedService());
	}

	@Test
	public void pushMessageNotifies() {
		Service s = Robolectric.buildService(SgeGcmListenerService.class).create().get();
		Bundle b = new Bundle();
		b.putString("title", "%E3%81%8A%E7%9F%A5%E3%82%89%E3%81%9B");
		b.putString("body", "Hello+world%21");
		((SgeGcmListenerService) s).onMessageReceived("sender", b);
		List<Notification> all = shadowOf((NotificationManager) s.getSystemService(Service.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, all.size());
		Notification n = all.get(0);
		assertEquals("お知らせ", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
		assertEquals("Hello world!", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		assertEquals(R.mipmap.ic_launcher, n.icon);
		assertTrue(shadowOf(n.contentIntent).isActivityIntent());
		assertEquals(SgeActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void playGames() {
		SgeActivity a = Native.launch().get();
		Games.Leaderboards.scores.clear();
		Games.Achievements.unlocked.clear();
		a.callSendLeaderBoardScore(10, "lb");
		a.callSendAchievement("ach");
		a.callShowLeaderBoardScore("lb");
		a.callShowLeaderBoardScoreAll();
		a.callShowAchievement();
		assertTrue(Games.Leaderboards.scores.isEmpty() && Games.Achievements.unlocked.isEmpty());
		assertNull(shadowOf(a).getNextStartedActivityForResult());

		a.callSignInGooglePlayGames();
		shadowOf(a).receiveResult(started(a, 9001), Activity.RESULT_CANCELED, null);
		assertEquals(2, (int) getField(a, "mGooglePlayGamesSignInResult"));
		a.callSignInGooglePlayGames();
		assertEquals(0, (int) getField(a, "mGooglePlayGamesSignInResult"));
		shadowOf(a).receiveResult(started(a, 9001), Activity.RESULT_OK,
				new Intent().putExtra("playerId", "p1").putExtra("displayName", "Taro"));
		assertEquals(1, (int) getField(a, "mGooglePlayGamesSignInResult"));
		assertEquals("p1", getField(a, "mGooglePlusAccountID"));
		assertEquals("Taro", getField(a, "mGooglePlusUserName"));
		assertEquals(1, a.callIsSignInGooglePlayGames());

		a.callSendLeaderBoardScore(10, "lb");
		a.callSendAchievement("ach");
		assertEquals(Long.valueOf(10), Games.Leaderboards.scores.get("lb"));
		assertEquals(Arrays.asList("ach"), Games.Achievements.unlocked);
		a.callShowLeaderBoardScore("lb");
		assertEquals(G + "LEADERBOARD", started(a, 9002).getAction());
		a.callShowLeaderBoardScoreAll();
		assertEquals(G + "LEADERBOARDS", started(a, 9002).getAction());
		a.callShowAchievement();
		assertEquals(G + "ACHIEVEMENTS", started(a, 9002).getAction());
		a.callSignOutGooglePlayGames();
		assertEquals(0, a.callIsSignInGooglePlayGames());
	}

	static final String G = "com.google.android.gms.games.SHOW_";

	static Intent started(SgeActivity a, int code) {
		IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(code, r.requestCode);
		return r.intent;
	}

	@Test
	public void analytics() {
		setStaticField(Metaps.class, "appId", null);
		int n = Analytics.getTold().size();
		ActivityController<SgeActivity> c = Native.launch();
		assertEquals("YOUR_METAPS_APP_ID", Metaps.getAppId());
		SgeActivity a = c.get();
		a.callEventWitchCategory("c", "e");
		a.callEventWitchCategory("c", "e", 3);
		a.callSpendWitchCategory("c", "gem", 5);
		a.callPurchase("p", 1.5, "JPY");
		a.callEnableLog(true);
		c.pause().stop();
		assertEquals(Arrays.asList("start", "event c e", "event c e 3", "spend c gem 5", "purchase p 1.5 JPY", "log true", "stop"),
				Analytics.getTold().subList(n, Analytics.getTold().size()));
	}

	@Test
	public void screenModeOnUiThread() throws Exception {
		SgeActivity a = Native.launch().get();
		int f = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
		int[] want = { 0, f | View.SYSTEM_UI_FLAG_IMMERSIVE, f | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY };
		for (int mode : new int[] { 1, 2, 0 }) {
			FutureTask<Void> t = new FutureTask<>(() -> a.callScreenMode(mode), null);
			new Thread(t).start();
			t.get(5, TimeUnit.SECONDS);
			Native.await(() -> a.getWindow().getDecorView().getSystemUiVisibility() == want[mode]);
		}
	}

	@Test
	public void advertisingId() {
		SgeActivity a = Native.launch().get();
		Native.await(() -> !a.callGetAdvertisingId().isEmpty());
		assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(a).getId(), a.callGetAdvertisingId());
	}

	@Test
	public void screenOnOff() {
		SgeActivity a = Native.launch().get();
		assertTrue(a.callIsDisplayOn());
		a.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Native.await(() -> !a.callIsDisplayOn());
		a.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		Native.await(() -> a.callIsDisplayOn());
	}
}
