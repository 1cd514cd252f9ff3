/*
 * Stand-in for the Play Store's in-app billing service (a billing service not rebuilt here). It
 * answers unpaid: it owns and sells nothing, its buy screen's answer is user canceled, and it
 * knows only the products and purchases that a test's own call gives it.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Keeps products and purchases as raw JSON strings in parallel lists, and answers queries and
 * consumption from them.
 */
public class PlayStore extends IInAppBillingService.Stub {
	public static final String ACTION_BUY = "com.android.vending.billing.PURCHASE";
	private static final int RESULT_OK = 0;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context context;
	private final ArrayList<String> products = new ArrayList<String>();
	private final ArrayList<String> purchases = new ArrayList<String>();
	private final ArrayList<String> signatures = new ArrayList<String>();

	public PlayStore(Context context) {
		this.context = context;
	}

	public synchronized void addProduct(String detailsJson) {
		products.add(detailsJson);
	}

	public synchronized void addPurchase(String purchaseJson, String signature) {
		purchases.add(purchaseJson);
		signatures.add(signature);
	}

	private static String field(String json, String name) {
		try {
			return new JSONObject(json).optString(name);
		} catch (JSONException e) {
			return "";
		}
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> wanted = skusBundle.getStringArrayList("ITEM_ID_LIST");
		ArrayList<String> details = new ArrayList<String>();
		for (String product : products) {
			if (wanted.contains(field(product, "productId"))) {
				details.add(product);
			}
		}
		Bundle bundle = response(RESULT_OK);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Intent buyScreen = new Intent(ACTION_BUY).putExtra("productId", sku).putExtra("developerPayload", developerPayload);
		Bundle bundle = response(RESULT_OK);
		// Always answers OK, even for a product already owned, where the real service answers
		// ITEM_ALREADY_OWNED.
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buyScreen, PendingIntent.FLAG_UPDATE_CURRENT));
		return bundle;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle bundle = response(RESULT_OK);
		// Returns every purchase whatever the type or continuation token, and leaves out
		// INAPP_PURCHASE_ITEM_LIST, which the real service also sends.
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(purchases));
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(signatures));
		return bundle;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (int i = 0; i < purchases.size(); i++) {
			if (field(purchases.get(i), "purchaseToken").equals(purchaseToken)) {
				purchases.remove(i);
				signatures.remove(i);
				return RESULT_OK;
			}
		}
		return RESULT_ITEM_NOT_OWNED;
	}
}
