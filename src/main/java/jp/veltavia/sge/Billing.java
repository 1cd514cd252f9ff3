/*
 * Drives in-app billing through IabHelper and reports each step to a native object via
 * JNI.onListenerResult, tagging each result with a listener type constant. setup must run first:
 * it creates the helper, registers itself as sge.billing and, after a successful setup, queries
 * owned purchases. startProductDetails, startPurchase and startConsume post their work to the UI
 * thread; purchase results refresh purchaseList, which startConsume searches by product ID. A
 * failed purchase is re-checked against the inventory before an error is reported, and dispose
 * releases the helper.
 */
package jp.veltavia.sge;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.veltavia.sge.util.IabHelper;
import jp.veltavia.sge.util.IabResult;
import jp.veltavia.sge.util.Inventory;
import jp.veltavia.sge.util.Purchase;
import jp.veltavia.sge.util.SkuDetails;

public class Billing {
	// native側コールバックメソッドのリスナータイプ判別用
	private static final int OnSetupError = 0;
	private static final int OnSetupFinish = 1;
	private static final int OnProductDetailsError = 2;
	private static final int OnProductDetailsFinish = 3;
	private static final int OnPurchaseError = 4;
	private static final int OnPurchaseFinish = 5;
	private static final int OnConsumeError = 6;
	private static final int OnConsumeFinish = 7;

	private IabHelper iabHelper;
	/**
	 * Purchases known from the last inventory query or purchase; it is null after a failed query
	 * or while a purchase is in flight, so startConsume then finds nothing.
	 */
	private List<Purchase> purchaseList;
	private SGE sge;
	private int requestCode;
	/**
	 * Product ID of the latest purchase flow, used to find that purchase during the failure
	 * re-check.
	 */
	private String purchaseProductId;

	// ネイティブインスタンスのID
	private int nativeClassL;
	private int nativeClassH;

	// 所持アイテムの取得（購入情報をpurchaseListに保持しておく）
	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Debug.logD("Query inventory finished. (GotInventoryListener)");

			// Cleared first, so a failed query leaves no stale purchases for startConsume.
			purchaseList = null;

			// Is it a failure?
			if (result.isFailure()) {
				Debug.logE("Failed to query inventory: " + result);
				JNI.onListenerResult(new int[] {
					nativeClassL,
					nativeClassH,
					OnSetupError,
					result.getResponse()
				});
				return;
			}
			Debug.logD("Query inventory was successful.");
			int[] params = {
				nativeClassL,
				nativeClassH,
				OnSetupFinish
			};

			// 購入情報ごとに種類・署名・JSONを並べて渡す
			purchaseList = inventory.getAllPurchases();
			if (purchaseList.size() != 0) {
				// Three strings per purchase: type, signature and JSON; e.g. two purchases give
				// six entries, with purchase i starting at index 3i.
				String[] paramsAppendage = new String[purchaseList.size() * 3];
				for (int i = purchaseList.size() - 1; i >= 0; i--) {
					Purchase purchase = purchaseList.get(i);
					int basePos = i * 3;
					paramsAppendage[basePos] = purchase.getItemType();
					paramsAppendage[basePos + 1] = purchase.getSignature();
					paramsAppendage[basePos + 2] = purchase.getOriginalJson();
				}
				JNI.onListenerResult(params, paramsAppendage);
			} else {
				// 配列０の時は追加した情報無し
				JNI.onListenerResult(params);
			}
		}
	};

	// 商品情報の取得
	private IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Debug.logD("Query inventory finished. (QueryFinishedListener)");

			// 成功
			if (!result.isFailure()) {
				// 商品数だけforで回す
				List<SkuDetails> skuList = inventory.getAllSkuDetails();
				// Five strings per product: SKU, type, price, title and description; product i
				// starts at index 5i, so three products give 15 entries.
				String[] paramsAppendage = new String[skuList.size() * 5];
				for (int i = skuList.size() - 1; i >= 0; i--) {
					// 商品ごとのデータをセット
					SkuDetails skuDetails = skuList.get(i);
					int basePos = i * 5;
					paramsAppendage[basePos] = skuDetails.getSku();
					paramsAppendage[basePos + 1] = skuDetails.getType();
					paramsAppendage[basePos + 2] = skuDetails.getPrice();
					paramsAppendage[basePos + 3] = skuDetails.getTitle();
					paramsAppendage[basePos + 4] = skuDetails.getDescription();
				}
				JNI.onListenerResult(new int[] {
					nativeClassL,
					nativeClassH,
					OnProductDetailsFinish
				}, paramsAppendage);
				return;
			}
			// 失敗した場合
			Debug.logE("Failed to query inventory: " + result);
			JNI.onListenerResult(new int[] {
				nativeClassL,
				nativeClassH,
				OnProductDetailsError,
				result.getResponse()
			});
		}
	};

	// 購入の成功と失敗のコールバック
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Debug.logD("Purchase finished: " + result + ", purchase: " + purchase);

			// Cleared until the purchase is confirmed, so startConsume returns false in the
			// meantime.
			purchaseList = null;

			// 失敗時は購入済みかどうかを改めて確認する
			if (result.isFailure()) {
				Debug.logD("購入されているか確認");

				// A failure can still mean the item is owned, so the inventory is queried again on
				// the UI thread and mPurchaseFinishedReviewListener decides the outcome.
				sge.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						iabHelper.queryInventoryAsync(mPurchaseFinishedReviewListener);
					}
				});

				return;
			}

			Debug.logD("Purchase successful.");

			// 成功時の処理
			setOnPurchaseFinish(purchase);
		}
	};

	// 購入済みかもう一度調べるコールバック
	private IabHelper.QueryInventoryFinishedListener mPurchaseFinishedReviewListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (result.isSuccess()){
				// 購入情報取得
				List<Purchase> purchaseList = inventory.getAllPurchases();
				for (int i = purchaseList.size() - 1; i >= 0; i--) {
					// 商品を探し出す
					Purchase purchase = purchaseList.get(i);
					if(purchaseProductId.equals(purchase.getSku())) {
						Debug.logD("購入されていた");

						setOnPurchaseFinish(purchase);
						return;
					}
				}
				Debug.logD("購入されていない");
				// When no purchase matches, the error carries the re-query's response code, not
				// the code of the original purchase failure.
				JNI.onListenerResult(new int[] {
					nativeClassL,
					nativeClassH,
					OnPurchaseError,
					result.getResponse()
				});
			} else {
				Debug.logD("購入されていない");
				JNI.onListenerResult(new int[] {
					nativeClassL,
					nativeClassH,
					OnPurchaseError,
					result.getResponse()
				});
			}
		}
	};

	//　コンシュームの成功と失敗のコールバック
	private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Debug.logD("Consumption finished. Purchase: " + purchase + ", result: " + result);

			// Both outcomes append the consumed SKU, so native code knows which product the result
			// is for.
			if (result.isSuccess()) {
				Debug.logD("Consumption successful. Provisioning.");
				// JNIへ渡す
				JNI.onListenerResult(new int[] {
					nativeClassL,
					nativeClassH,
					OnConsumeFinish
				}, purchase.getSku());
			}
			else {
				Debug.logE("Error while consuming: " + result);
				JNI.onListenerResult(new int[] {
					nativeClassL,
					nativeClassH,
					OnConsumeError,
					result.getResponse()
				}, purchase.getSku());
			}
			Debug.logD("End consumption flow.");
		}
	};

	public Billing(SGE sge, long nativeClass, int requestCode){
		this.sge = sge;
		// ネイティブインスタンスの受け取り
		nativeClassL = (int) ((nativeClass >>  0) & 0xFFFFFFFFL);
		// Splits the 64-bit handle; e.g. 0x0000000100000002 gives nativeClassL 2 and nativeClassH
		// 1.
		nativeClassH = (int) ((nativeClass >> 32) & 0xFFFFFFFFL);
		this.requestCode = requestCode;
	}

	private Purchase getPurchaseFromPurchaseList(String productId){
		if (purchaseList != null) {
			// Returns the last purchase in list order with the matching SKU, or null when the list
			// is null or has no match.
			for (int i = purchaseList.size() - 1; i >= 0; i--) {
				Purchase purchase = purchaseList.get(i);
				if (productId.equals(purchase.getSku())) {
					return purchase;
				}
			}
		}
		return null;
	}

	private void setOnPurchaseFinish(Purchase purchase) {
		// 購入されたパーチェスだけでリストを再生成する
		purchaseList = new ArrayList<Purchase>();
		purchaseList.add(purchase);

		// long値を上位・下位に分けて渡す
		long purchaseTime = purchase.getPurchaseTime();
		// The 64-bit purchase time is split like the handle; e.g. 0x0000000100000002 gives the
		// ints 2 then 1, low half first.
		JNI.onListenerResult(new int[] {
				nativeClassL,
				nativeClassH,
				OnPurchaseFinish,
				purchase.getPurchaseState(),
				(int)(purchaseTime & 0xFFFFFFFFL),
				(int)((purchaseTime >> 32)  & 0xFFFFFFFFL)
		}, new String[] {
				purchase.getItemType(),
				purchase.getSignature(),
				purchase.getOriginalJson(),
				purchase.getOrderId(),
				purchase.getPackageName(),
				purchase.getSku(),
				purchase.getDeveloperPayload(),
				purchase.getToken()
		});
	}

	private void startConsume_(Purchase purchase){
		iabHelper.consumeAsync(purchase, mConsumeFinishedListener);
	}

	private void startProductDetails_(String[] productIds){
		List productList = Arrays.asList(productIds);
		// 商品詳細も取得するためtrue
		iabHelper.queryInventoryAsync(true, productList, mQueryFinishedListener);
	}

	public void dispose(){
		if (iabHelper != null) {
			iabHelper.dispose();
		}
		iabHelper = null;
		// Clearing sge.billing undoes the registration made in setup.
		sge.billing = null;
	}

	/**
	 * Needs setup to have created iabHelper; the helper's boolean result is returned unchanged.
	 */
	boolean handleActivityResult(int requestCode, int resultCode, Intent intent) {
		return iabHelper.handleActivityResult(requestCode, resultCode, intent);
	}

	public void setup(String itemRSA2048){
		iabHelper = new IabHelper(sge.getContext(), itemRSA2048);
		sge.billing = this;
		iabHelper.enableDebugLogging(Debug.isDebug());
		iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result)
			{
				Debug.logD("Setup finished.");

				// A setup failure reports OnSetupError with the response code and skips the
				// inventory query.
				if (!result.isSuccess()) {
					Debug.logE("Problem setting up in-app billing: " + result);
					// jniへ結果渡す
					JNI.onListenerResult(new int[] {
						nativeClassL,
						nativeClassH,
						OnSetupError,
						result.getResponse()
					});
					return;
				}

				// IAB is fully set up. Now, let's get an inventory of stuff we own.
				Debug.logD("Setup successful. Querying inventory.");
				// Owned purchases are then reported through mGotInventoryListener, as either
				// OnSetupFinish or OnSetupError.
				iabHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});
	}

	public boolean startConsume(String productId){
		Purchase purchase = getPurchaseFromPurchaseList(productId);
		// Returns false at once when the product is not in purchaseList; otherwise consumption
		// runs on the UI thread and its result arrives through mConsumeFinishedListener.
		if(purchase == null) {
			return false;
		}
		sge.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				startConsume_(purchase);
			}
		});
		return true;
	}

	public void startProductDetails(final String[] productIds){
		sge.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				startProductDetails_(productIds);
			}
		});
	}

	public void startPurchase(final String productId, final String developerPayload) {
		// UIスレッドで呼ぶ
		sge.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Stored before the flow starts, so the failure re-check can match it.
				purchaseProductId = productId;
				iabHelper.launchPurchaseFlow(sge.getActivity(), productId, requestCode, mPurchaseFinishedListener, developerPayload);
			}
		});
	}
};
