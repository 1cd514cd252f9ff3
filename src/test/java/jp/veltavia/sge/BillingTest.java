/*
 * Robolectric tests that run Billing against a PlayStore object bound in place of the store's
 * service. They check what reaches native through Native.calls, which looks calls up by the
 * billing handle and event code. One test goes through setup, product details and a canceled
 * purchase. The other two cover setup errors: no service bound at all, and a stored purchase that
 * cannot be verified.
 */
package jp.veltavia.sge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.PlayStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	/**
	 * Handle given to Billing; it is also the key used to read Billing's calls back from Native.
	 */
	private static final long BILLING = 0x0000000300000004L;
	/**
	 * Request code Billing is given for purchases; the test checks that the activity received it.
	 */
	private static final int REQUEST = 10001;
	// not a key: no purchase can be verified with it
	private static final String PUBLIC_KEY = "UFVCTElDX0tFWQ==";

	private SgeActivity activity;
	private PlayStore store;

	@Before
	public void launch() {
		activity = Native.launch().get();
		store = new PlayStore(activity);
	}

	// Only this call makes the stand-in store reachable.
	private void bindStore() {
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// Robolectric resolves bindService for exactly this intent to store. Without this call,
		// setup finds no service.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "PlayStore"), store);
	}

	private Billing setup() {
		Billing billing = new Billing(activity.getSgeApp().getSGE(), BILLING, REQUEST);
		billing.setup(PUBLIC_KEY);
		return billing;
	}

	private static int[] awaitResult(final int code) {
		// Waits until at least one call with this code has been recorded, then returns the ints of
		// the first one.
		Native.await(() -> !Native.calls(BILLING, code).isEmpty());
		return Native.calls(BILLING, code).get(0).ints;
	}

	@Test
	public void productDetailsAndACanceledPurchaseReachNative() {
		bindStore();
		Billing billing = setup();
		assertEquals(3, awaitResult(1).length); // OnSetupFinish, nothing owned

		store.addProduct("{\"productId\":\"gem\",\"type\":\"inapp\",\"price\":\"$1\",\"title\":\"Gem\",\"description\":\"A gem\"}");
		billing.startProductDetails(new String[] { "gem" });
		awaitResult(3); // OnProductDetailsFinish
		// The product's fields reach native in the order sku, type, price, title, description.
		assertArrayEquals(new String[] { "gem", "inapp", "$1", "Gem", "A gem" },
				(String[]) Native.calls(BILLING, 3).get(0).payload);

		billing.startPurchase("gem", "payload");
		Native.await(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
		assertEquals(REQUEST, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		// Null data is treated as a user cancel by IabHelper.handleActivityResult.
		shadowOf(activity).callOnActivityResult(REQUEST, Activity.RESULT_CANCELED, null);
		awaitResult(4); // OnPurchaseError

		// Expected to fail: "gem" was never bought, so there is nothing to consume.
		assertFalse(billing.startConsume("gem"));
	}

	@Test
	public void setupFailsWithoutAStore() {
		setup();
		assertEquals(3, awaitResult(0)[3]); // OnSetupError: billing unavailable
	}

	@Test
	public void setupFailsOnAPurchaseThatFailsVerification() {
		// The purchase is added before binding, so the first owned-items query returns it.
		// PUBLIC_KEY cannot verify anything, so setup ends with IABHELPER_VERIFICATION_FAILED
		// (-1003).
		store.addPurchase("{\"productId\":\"gem\",\"purchaseToken\":\"t\"}", "c2lnbmF0dXJl");
		bindStore();
		setup();
		assertEquals(-1003, awaitResult(0)[3]); // OnSetupError: verification failed
	}
}
