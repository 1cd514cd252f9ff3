/*
 * Drives the text and web overlays, which sit as the second child of the SGE's current view and
 * are checked through their padding, child views and Robolectric shadows. The web tests call the
 * WebViewClient's callbacks directly and read back the calls recorded for the overlay's handle by
 * type code. They also cover the back key, links handed to other apps, cancelling from a native
 * reply, and post data.
 */
package jp.veltavia.sge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import jniproxy.Recorder;
import jniproxy.Recorder.Call;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
	/**
	 * Recorded calls for this handle carry the low half, 1, as their first int and the high half,
	 * 6, as their second.
	 */
	private static final long WEB = 0x0000000600000001L;
	private static final String URL = "http://localhost/page";

	private SgeActivity activity;
	private ViewGroup layout;

	@Before
	public void launch() {
		activity = Native.launch().get();
		layout = activity.getSgeApp().getSGE().getCurrentView();
	}

	private WebView showWeb(int state) {
		WebView web = new WebView(activity.getSgeApp().getSGE(), WEB);
		web.show(URL, 1, 2, 3, 4, state, 0xFF000000);
		return web;
	}

	private android.webkit.WebView view() {
		// Child 0 of the layout is the engine's own view; the overlay is child 1, and the WebView
		// is the overlay's first child.
		return (android.webkit.WebView) ((FrameLayout) layout.getChildAt(1)).getChildAt(0);
	}

	private WebViewClient client() {
		return shadowOf(view()).getWebViewClient();
	}

	private static Call last(int code) {
		return Native.calls(WEB, code).get(Native.calls(WEB, code).size() - 1);
	}

	@Test
	public void textOverlayShowsOneAtATime() {
		TextView text = new TextView(activity.getSgeApp().getSGE());
		assertTrue(text.show("Hello", 1, 2, 3, 4, 1, 0xFFFFFFFF, 0xFF000080));
		FrameLayout lay = (FrameLayout) layout.getChildAt(1);
		assertArrayEquals(new int[] { 1, 2, 3, 4 },
				new int[] { lay.getPaddingLeft(), lay.getPaddingTop(), lay.getPaddingRight(), lay.getPaddingBottom() });
		android.widget.TextView tv = (android.widget.TextView) ((ScrollView) lay.getChildAt(0)).getChildAt(0);
		assertEquals("Hello", tv.getText().toString());
		assertEquals(Gravity.LEFT, tv.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		assertEquals(0xFFFFFFFF, tv.getCurrentTextColor());

		// Only one text overlay shows at a time: a second show fails while the first is up, and
		// hide succeeds only once.
		assertFalse(text.show("Again", 0, 0, 0, 0, 0, 0, 0));
		assertTrue(text.hide());
		assertEquals(1, layout.getChildCount());
		assertFalse(text.hide());
	}

	@Test
	public void webOverlayLoadsAndReportsPageEvents() {
		WebView web = showWeb(0);
		assertEquals(URL, shadowOf(view()).getLastLoadedUrl());
		assertEquals(1, layout.getChildAt(1).getPaddingLeft());

		// In state 0 the overlay loads http links itself, so the client returns false.
		assertFalse(client().shouldOverrideUrlLoading(view(), URL));
		client().onPageStarted(view(), URL, null);
		client().onPageFinished(view(), URL);
		client().onReceivedError(view(), -2, "failed", URL);
		for (int code : new int[] { 2, 3, 4, 0 }) { // should-start-load, start, finish, error
			assertArrayEquals(new String[] { URL }, (String[]) last(code).payload);
		}

		// the back key goes back in the page's history while the overlay is shown
		shadowOf(view()).setCanGoBack(true);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(view()).getGoBackInvocations());

		web.move(5, 6, 7, 8);
		assertEquals(8, layout.getChildAt(1).getPaddingBottom());
		web.reload();
		assertEquals(1, shadowOf(view()).getReloadInvocations());
		// A state of 2 sends the text as page data through loadDataWithBaseURL instead of loading
		// a URL.
		web.load("<p>hi</p>", 2); // STT_HTML_CODE
		assertEquals("<p>hi</p>", shadowOf(view()).getLastLoadDataWithBaseURL().data);
		// The WebView is kept before hide because afterwards view() no longer finds it in the
		// layout.
		android.webkit.WebView shown = view();
		web.hide();
		assertEquals(1, layout.getChildCount());
		assertTrue(shadowOf(shown).wasDestroyCalled());
	}

	@Test
	public void cancelBrowserMailtoAndPostData() {
		WebView web = new WebView(activity.getSgeApp().getSGE(), WEB);
		web.setPostData(new byte[] { 1 });
		web.show(URL, 0, 0, 0, 0, 1, 0); // STT_OPEN_BROWSER; posted, not loaded
		assertNull(shadowOf(view()).getLastLoadedUrl());
		// Loading with state -1 goes through loadUrl, so the last loaded URL is now set.
		web.load(URL + "2", -1);
		assertEquals(URL + "2", shadowOf(view()).getLastLoadedUrl());

		web.cancel();
		client().onPageFinished(view(), URL);
		// After cancel, the next page finish is reported as type 1 with that page's URL.
		assertEquals(URL, ((String[]) last(1).payload)[0]); // OnCancel

		// In the browser state, other links return true and open an ACTION_VIEW activity.
		assertTrue(client().shouldOverrideUrlLoading(view(), "http://localhost/out"));
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
		int reported = Native.calls(WEB, 2).size();
		assertTrue(client().shouldOverrideUrlLoading(view(), "mailto:a@localhost"));
		assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
		// A mailto link goes to ACTION_SENDTO without a should-start-load call, so the count of
		// type 2 calls is unchanged.
		assertEquals(reported, Native.calls(WEB, 2).size());

		// native cancels from inside should-start-load: the page is neither loaded nor browsed
		Recorder.reply = call -> {
			if (call.ints[2] == 2) {
				web.cancel();
			}
		};
		assertTrue(client().shouldOverrideUrlLoading(view(), URL + "3"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		// The reply is a static hook; clearing it keeps it from acting on later calls.
		Recorder.reply = null;

		// with no app for the link, the hand-off is dropped
		shadowOf(activity.getApplication()).checkActivities(true);
		// checkActivities makes startActivity throw when nothing resolves the intent; both calls
		// must still return true with no exception escaping.
		assertTrue(client().shouldOverrideUrlLoading(view(), "http://localhost/out"));
		assertTrue(client().shouldOverrideUrlLoading(view(), "mailto:a@localhost"));
		web.hide();
	}
}
