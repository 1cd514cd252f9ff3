package jp.veltavia.sge.util;

import java.util.ArrayList;
import java.util.List;

/**
 * What a query found: the owned purchases and the details of the products asked for.
 */
public class Inventory {
	private final List<Purchase> purchases = new ArrayList<Purchase>();
	private final List<SkuDetails> skuDetails = new ArrayList<SkuDetails>();

	void addPurchase(Purchase purchase) {
		purchases.add(purchase);
	}

	void addSkuDetails(SkuDetails details) {
		skuDetails.add(details);
	}

	/**
	 * Callers get copies of the lists and cannot change the inventory, but the Purchase objects
	 * are shared.
	 */
	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(purchases);
	}

	public List<SkuDetails> getAllSkuDetails() {
		return new ArrayList<SkuDetails>(skuDetails);
	}
}
