/*
 * Binds to the Play Store's billing service in startSetup and checks that in-app items are
 * supported. The service field stays null until the connection arrives, so the other calls need
 * setup to have succeeded. launchPurchaseFlow remembers the request code and listener, and the
 * host activity must pass its result to handleActivityResult, which verifies the signature and
 * builds a Purchase. queryInventoryAsync pages through owned purchases and can also fetch product
 * details; consumeAsync consumes by token. Each call starts its own thread and posts its listener
 * to the main looper. dispose unbinds and forgets any purchase still waiting.
 */
package jp.veltavia.sge.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play Store's in-app billing service (version 3). Every purchase it reports is
 * verified against the app's public key; queries and consumption run on a worker thread and
 * answer their listeners on the UI thread.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";
	/**
	 * Every service call passes this API version.
	 */
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";

	/**
	 * Service response codes, which are non-negative.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	/**
	 * This class's own codes are negative, so they never clash with the service's codes inside one
	 * IabResult.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;

	/**
	 * Bundle keys that the billing service uses in its requests and replies.
	 */
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
	private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context context;
	private final String signatureBase64;
	/**
	 * Bound to the main looper, so async results reach their listeners on the UI thread, whatever
	 * thread started the call.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean debugLog;
	/**
	 * Set on connect and cleared on disconnect or dispose. Every method that calls the service
	 * needs it set.
	 */
	private IInAppBillingService service;
	private ServiceConnection serviceConn;
	/**
	 * A flow's result is accepted only when both this and purchaseListener match a flow started
	 * here.
	 */
	private int purchaseRequestCode;
	private OnIabPurchaseFinishedListener purchaseListener;

	public IabHelper(Context context, String base64PublicKey) {
		// The application context is used, so binding and unbinding are not tied to any one
		// activity.
		this.context = context.getApplicationContext();
		this.signatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		debugLog = enable;
	}

	private void logDebug(String msg) {
		if (debugLog) Log.d(TAG, msg);
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		serviceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = IInAppBillingService.Stub.asInterface(binder);
				// asInterface returns null for a null binder. The listener then gets
				// BILLING_UNAVAILABLE, as when binding fails.
				if (service == null) {
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
					return;
				}
				try {
					int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
					logDebug("isBillingSupported: " + response);
					// Any non-zero answer from isBillingSupported is passed on as a failure
					// carrying that same code.
					listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "In-app billing not supported."));
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				service = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// The package is set explicitly, so the intent names the Play Store's service and no other
		// app's.
		intent.setPackage("com.android.vending");
		// When binding fails, the listener is called at once on the caller's thread. The
		// connection is cleared so that dispose does not try to unbind it.
		if (!context.bindService(intent, serviceConn, Context.BIND_AUTO_CREATE)) {
			serviceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	public void dispose() {
		if (serviceConn != null) {
			context.unbindService(serviceConn);
		}
		serviceConn = null;
		service = null;
		purchaseListener = null;
	}

	private boolean verifyPurchase(String signedData, String signature) {
		// An empty or missing purchase or signature fails before any key is parsed.
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			return false;
		}
		try {
			// The key is decoded again on every call. A key that will not decode or parse throws
			// and lands in the catch below, so every purchase then fails verification.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(signatureBase64, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			// The signature covers the exact UTF-8 bytes of the JSON string, so the purchase data
			// must reach here unchanged.
			verifier.update(signedData.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			logDebug("Signature verification failed: " + e);
			return false;
		}
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		try {
			// extraData is passed as the developer payload and comes back inside the purchase
			// JSON.
			Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			// Request code and listener are saved only after the service returns OK, just before
			// the flow starts.
			purchaseRequestCode = requestCode;
			purchaseListener = listener;
			// The outcome comes back through the activity's onActivityResult with this request
			// code, and that call must be forwarded to handleActivityResult.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Answers true for the purchase flow's request code only, and then tells its listener.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes, or with no flow waiting, return false so the caller can
		// handle them elsewhere.
		if (requestCode != purchaseRequestCode || purchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		// The listener is cleared before it is called, so a second result for the same code is
		// ignored.
		purchaseListener = null;
		// Null data counts as a cancel. A missing RESPONSE_CODE extra counts as OK.
		int response = data == null ? BILLING_RESPONSE_RESULT_USER_CANCELED : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
			// Example: resultCode RESULT_CANCELED with response 0 is reported as USER_CANCELED
			// (1). A non-zero response keeps its own code.
			listener.onIabPurchaseFinished(new IabResult(response == BILLING_RESPONSE_RESULT_OK ? BILLING_RESPONSE_RESULT_USER_CANCELED : response, "Purchase not completed."), null);
			return true;
		}
		String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
		if (!verifyPurchase(purchaseData, signature)) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed."), null);
			return true;
		}
		try {
			// Parsing can still fail after the signature has passed, and that case is reported as
			// a bad response.
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(ITEM_TYPE_INAPP, purchaseData, signature));
		} catch (JSONException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
		}
		return true;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(false, null, listener);
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Inventory inventory = new Inventory();
				IabResult result;
				try {
					// Owned purchases are fetched first. Product details are fetched only if that
					// succeeded and they were asked for. The listener always gets the inventory,
					// even when it is only partly filled after a failure.
					result = queryPurchases(inventory);
					if (result.isSuccess() && querySkuDetails) {
						result = querySkuDetails(inventory, moreSkus);
					}
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				final IabResult queryResult = result;
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(queryResult, inventory);
					}
				});
			}
		}).start();
	}

	private IabResult queryPurchases(Inventory inventory) throws RemoteException, JSONException {
		// A null token asks for the first page.
		String continueToken = null;
		do {
			Bundle ownedItems = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = ownedItems.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error refreshing inventory (querying owned items).");
			}
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			// Data and signature lists are paired by index. One failed verification ends the whole
			// query, and the purchases already added stay in the inventory.
			for (int i = 0; i < purchaseDataList.size(); i++) {
				if (!verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
					return new IabResult(IABHELPER_VERIFICATION_FAILED, "Purchase signature verification failed.");
				}
				inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchaseDataList.get(i), signatureList.get(i)));
			}
			// A null or empty continuation token ends the paging.
			continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
		} while (!TextUtils.isEmpty(continueToken));
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	private IabResult querySkuDetails(Inventory inventory, List<String> skus) throws RemoteException, JSONException {
		Bundle querySkus = new Bundle();
		// moreSkus is copied into an ArrayList because the bundle needs one. It must not be null
		// when details are requested.
		querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(skus));
		Bundle skuDetails = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, querySkus);
		int response = skuDetails.getInt(RESPONSE_CODE);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return new IabResult(response, "Error refreshing inventory (querying prices of items).");
		}
		// Every detail string is parsed; a single malformed one throws JSONException, which is
		// reported as IABHELPER_BAD_RESPONSE.
		for (String json : skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) {
			inventory.addSkuDetails(new SkuDetails(json));
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Sku details refresh successful.");
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				try {
					// The token comes from the purchase JSON and is an empty string if that JSON
					// had none.
					int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
					result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku());
				}
				final IabResult consumeResult = result;
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, consumeResult);
					}
				});
			}
		}).start();
	}
}
