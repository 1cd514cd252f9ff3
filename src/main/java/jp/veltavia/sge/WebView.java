/*
 * Wraps an Android WebView for native code. Each public action is passed to sge.runOnUiThreadWait
 * and runs its underscore method there. show() builds the WebView inside a padded FrameLayout on
 * the current view and starts the first load, and hide() tears it down. The single state int is
 * shared by the load methods and the WebViewClient callbacks: caller option bits sit in the low
 * half and load-tracking bits in the high half. Page events reach native code through
 * JNI.onListenerResult as the split native pointer plus an event code.
 */
package jp.veltavia.sge;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.FrameLayout;

public class WebView {

	/**
	 * Event codes, sent as the third element of the int array passed to JNI.onListenerResult.
	 */
	private static final int OnError			= 0;
	private static final int OnCancel			= 1;
	private static final int OnShouldStartLoad	= 2;
	private static final int OnPageStart		= 3;
	private static final int OnPageFinish		= 4;

	/**
	 * Caller option bits in the low 16 bits; show() sets them together with the whole state, and
	 * load() with a non-negative argument replaces only these.
	 */
	private static final int STT_OPEN_BROWSER	= 0x00000001;
	private static final int STT_HTML_CODE		= 0x00000002;
	private static final int STT_CLEAR_CACHE	= 0x00000004;
	private static final int STT_DISABLE_LONGPRESS	= 0x00000008;
	private static final int STT_FIT_WIDTH		= 0x00000800;
	private static final int STT_BUGWORKAROUND	= 0x00001000;

	/**
	 * Bits under this mask survive load(); STT_SHOULDSTARTLOAD also falls inside it.
	 */
	private static final int STT_SYS_MASK		= 0xFFFF0000;
	private static final int STT_LOAD			= 0x010000;
	private static final int STT_CANCEL			= 0x020000;
	private static final int STT_CANCELED		= 0x040000;

	private static final int STT_SHOULDSTARTLOAD= 0x10000000;

	private SGE			sge;
	private android.webkit.WebView webView;
	private int			state;
	private String		htmlCode;
	private String		username;
	private String		password;
	private String		host;
	private String		realm;
	private byte[]		postdata;
	private int			nativeClassL;
	private int			nativeClassH;
	private FrameLayout lay;

	public WebView(SGE sge, long nativePointer) {
		this.sge = sge;
		// The 64-bit native pointer is split into two ints so it fits the int array; for
		// 0x0000000123456789, L is 0x23456789 and H is 0x1.
		nativeClassL = (int)(nativePointer);
		nativeClassH = (int)(nativePointer>>32);
	}

	/**
	 * Acts only while STT_LOAD is set. STT_CANCELED makes the next onPageFinished report OnCancel,
	 * and STT_CANCEL is added only while the native shouldStartLoad listener is running.
	 */
	private void cancel_() {
		if((state & STT_LOAD) != 0) {
			if((state & STT_SHOULDSTARTLOAD) != 0) {
				state |= STT_CANCEL;
			}
			state |= STT_CANCELED;
			webView.stopLoading();
		}
	}

	/**
	 * Needs a prior show_, since lay and webView are dereferenced. The client is cleared before
	 * destroy() so no further callbacks reach native code for this view.
	 */
	private void hide_() {
		sge.getCurrentView().removeView(lay);
		lay.removeView(webView);
		lay = null;
		if((state&STT_LOAD)!=0) {
			webView.stopLoading();
		}
		webView.setWebViewClient(null);
		webView.destroy();
		webView = null;
		BackKey.getInstance().setWebView(null);
	}

	/**
	 * Picks the source in this order: pending post data, which is used once and then cleared; the
	 * string as HTML when STT_HTML_CODE is set; otherwise a URL. htmlCode keeps the HTML so the
	 * mailto path can restore it.
	 */
	private void loadSel(String url) {
		// load
		state |= STT_LOAD;
		if((state & STT_CLEAR_CACHE) != 0) {
			webView.clearCache(true);
		}

		if((state & STT_FIT_WIDTH) != 0) {
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setUseWideViewPort(true);
		}
		if(postdata != null) {
			webView.postUrl(url, postdata);
			postdata = null;
		} else if((state & STT_HTML_CODE) != 0) {
			htmlCode = url;
			webView.loadDataWithBaseURL("about:blank", url, "text/html", "utf-8", null);
		} else {
			htmlCode = null;
			webView.loadUrl(url);
		}
	}

	private void load_(String url, int _state) {
		// A negative _state keeps the current bits; with state 0x010003 and _state 0x4, the result
		// is 0x010004.
		if(_state >= 0) {
			// keep the system bits, replace the user bits
			state &= STT_SYS_MASK;
			state |= _state;
		}
		// Any running load is cancelled first, so its finish is reported as OnCancel before the
		// new page starts.
		cancel_();
		loadSel(url);
	}

	private void move_(int l, int t, int r, int b) {
		lay.setPadding(l, t, r, b);
	}

	private void reload_() {
		webView.reload();
	}

	private class WebViewClientEX extends WebViewClient {

		private final Context context;
		private String loginCookie;

		WebViewClientEX(Context context) {
			this.context = context;
		}

		@SuppressLint("NewApi")
		@Override
		public void onLoadResource(android.webkit.WebView view, String url) {
			Debug.logI("onLoadResource: "+url);

			// Keeps the cookie of the last loaded resource so onPageFinished can write it back
			// under the page URL.
			loginCookie = CookieManager.getInstance().getCookie(url);
		}

		//PageFinished fires after the page has finished loading
		@Override
		public void onPageFinished(android.webkit.WebView view, String url) {
			Debug.logI("onPageFinished: "+url);

			super.onPageFinished(view, url);

			if(loginCookie != null) {
				CookieManager.getInstance().setCookie(url, loginCookie);
			}

			int[] arg = { nativeClassL, nativeClassH, (state & STT_CANCELED) == 0 ? OnPageFinish : OnCancel };
			// The load flags are cleared before native code is notified, so the listener can start
			// a new load with a fresh state.
			state &= ~(STT_LOAD|STT_CANCELED);
			JNI.onListenerResult(arg, url);

			webViewLoadComplete(view);

			// Garbage Collect
			System.gc();
		}

		//PageStarted fires when the the page is started to load.
		@Override
		public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
			Debug.logI("onPageStarted: "+url);
			super.onPageStarted(view, url, favicon);
			int[] arg = { nativeClassL, nativeClassH, OnPageStart };
			JNI.onListenerResult(arg, url);
		}

		@Override
		public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
			// error & finish
			Debug.logI("onReceivedError: "+description+ " URL:"+failingUrl);
			// An error ends the load; the flags are cleared so a later cancel_ does nothing.
			state &= ~(STT_LOAD|STT_CANCELED);
			int[] arg = { nativeClassL, nativeClassH, OnError };
			JNI.onListenerResult(arg, failingUrl);
		}

		//check the login and password of basic auth
		@Override
		public void onReceivedHttpAuthRequest(android.webkit.WebView wview,
				HttpAuthHandler handler, String host, String realm) {
			Debug.logI("onReceivedHttpAuthRequest: host="+host+" / realm="+realm);

			if (handler.useHttpAuthUsernamePassword() && wview != null) {
				// retrieve the username/password
				String up[];
				//remove the port
				int indexOfPort = host.lastIndexOf(":");
				// The port is stripped before the lookup, so "host:8080" is looked up as "host".
				if(indexOfPort < 0){
					up = wview.getHttpAuthUsernamePassword(host, realm);
				}else{
					String newHost = host.substring(0, indexOfPort);
					up = wview.getHttpAuthUsernamePassword(newHost, realm);
				}

				// Without a stored pair, the default handling of the auth request runs.
				if(up == null || up.length != 2) {
					Debug.logD("Could not find username/password for domain: "+host+" with realm = " + realm);
				} else {
					handler.proceed(up[0], up[1]);
					return;
				}
			}
			super.onReceivedHttpAuthRequest(wview, handler, host, realm);
		}

		// on OpenURL, open browser if STT_OPEN_BROWSER
		@Override
		public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
			Debug.logI("shouldOverrideUrlLoading: "+url);

			// Marked as loading before any branch; every branch that returns true clears it again.
			state |= STT_LOAD;
			if(url.startsWith("mailto:")) {
				Intent it = new Intent(Intent.ACTION_SENDTO,  Uri.parse(url));
				if(it != null) {
					state &= ~STT_LOAD;
					try {
						context.startActivity(it);
					} catch (ActivityNotFoundException e) {
						// no app takes the link: it is dropped
						Debug.printStackTrace(e);
					}
					// After the mail app is launched the page is reloaded, and HTML-string content
					// is reloaded from htmlCode.
					view.reload();
					if(htmlCode != null) {
						webView.loadDataWithBaseURL("about:blank", htmlCode, "text/html", "utf-8", null);
					}
					return true;
				}
			}
			int[] arg = { nativeClassL, nativeClassH, OnShouldStartLoad };
			// STT_SHOULDSTARTLOAD is set only while the native listener runs, so a cancel() issued
			// from inside that callback also sets STT_CANCEL and the page is neither loaded nor
			// opened in a browser.
			state |= STT_SHOULDSTARTLOAD;
			JNI.onListenerResult(arg, url);
			state &= ~STT_SHOULDSTARTLOAD;
			// STT_CANCEL is consumed here; if it stayed set, a later unrelated navigation would
			// skip the STT_OPEN_BROWSER branch. No load follows, so nothing is left to report.
			if((state & STT_CANCEL) != 0) {
				state &= ~(STT_LOAD|STT_CANCEL|STT_CANCELED);
				return true;
			} else if((state & STT_OPEN_BROWSER) != 0) {
				Intent it = new Intent(Intent.ACTION_VIEW,  Uri.parse(url));
				if(it != null) {
					state &= ~STT_LOAD;
					try {
						context.startActivity(it);
					} catch (ActivityNotFoundException e) {
						// no app takes the link: it is dropped
						Debug.printStackTrace(e);
					}
					return true;
				}
			}
			// Returning false lets the WebView load the URL itself with STT_LOAD still set.
			return false;
		}
	}

	// release cached resources after each page load
	@SuppressLint("NewApi")
	private void webViewLoadComplete(android.webkit.WebView webview) {
		webview.clearAnimation();
		webview.clearDisappearingChildren();
		webview.destroyDrawingCache();
		webview.freeMemory();
	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void show_(final String url, int l, int t, int r, int b, int backgroundColor) {
		Context context = sge.getContext();
		webView = new android.webkit.WebView(context);

		// Credentials come from setAuthUsernamePassword and must be set before show. Saved auth
		// data is cleared first, so only this pair is stored.
		if( username != null )
		{
			//Web Basic Authentication
			WebViewDatabase db = WebViewDatabase.getInstance(context);
			db.clearHttpAuthUsernamePassword();
			webView.setHttpAuthUsernamePassword(host, realm, username, password);
		}
		webView.setBackgroundColor(backgroundColor);

		WebViewClientEX webViewClient = new WebViewClientEX(context);
		webView.setWebViewClient(webViewClient);

		if((state & STT_DISABLE_LONGPRESS) != 0) {
			webView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					// do nothing at all
					return true;
				}
			});
		}
		webView.setScrollBarStyle(android.webkit.WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		// DOM storage uses an app-private directory.
		String path = context.getDir("localstorage", Context.MODE_PRIVATE).getPath();
		webView.getSettings().setDatabasePath(path);
		webView.requestFocus(View.FOCUS_DOWN);
		// The load starts before the layout is attached to the view tree.
		loadSel(url);

		lay = new FrameLayout(context);
		if((state & STT_BUGWORKAROUND) != 0) {
			// A near-transparent background is set only when STT_BUGWORKAROUND is set.
			lay.setBackgroundColor(0x01000000);
		}
		lay.setPadding(l, t, r, b);
		lay.addView(webView);
		sge.getCurrentView().addView(lay);
		// Lets the back key act on this view; hide_ resets it to null.
		BackKey.getInstance().setWebView(webView);
	}

	// External Methods
	public void cancel() {
		// Like every public action except the setters, this runs its underscore method through
		// sge.runOnUiThreadWait.
		sge.runOnUiThreadWait(new Runnable() {
			@Override
			public void run() {
				cancel_();
			}
		});
	}

	public void hide() {
		sge.runOnUiThreadWait(new Runnable() {
			@Override
			public void run() {
				hide_();
			}
		});
	}

	public void load(final String url, final int state) {
		sge.runOnUiThreadWait(new Runnable() {
			@Override
			public void run() {
				load_(url, state);
			}
		});
	}

	public void move(final int l, final int t, final int r, final int b) {
		sge.runOnUiThreadWait(new Runnable() {
			@Override
			public void run() {
				move_(l, t, r, b);
			}
		});
	}

	public void reload() {
		sge.runOnUiThreadWait(new Runnable() {
			@Override
			public void run() {
				reload_();
			}
		});
	}

	/**
	 * Only stored here; the values take effect at the next show.
	 */
	public void setAuthUsernamePassword(String username, String password, String host, String realm)
	{
		this.username = username;
		this.password = password;
		this.host = host;
		this.realm = realm;
	}

	/**
	 * Consumed by the next loadSel, which sends it as a POST and then clears it.
	 */
	public void setPostData(byte[] postdata) {
		this.postdata = postdata;
	}

	public void show(final String str, final int l, final int t, final int r, final int b, final int state, final int backgroundColor) {
		// Set on the caller's thread before show_ runs, replacing the system bits as well as the
		// option bits.
		this.state = state;
		sge.runOnUiThreadWait(new Runnable() {
			@Override
			public void run() {
				show_(str, l, t, r, b, backgroundColor);
			}
		});
	}
}
