// Stand-in for the Play billing helper's Inventory: the owned purchases and the asked products' details.
package com.android.trivialdrivesample.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
	final Map<String, Purchase> mPurchases = new LinkedHashMap<>();
	final Map<String, SkuDetails> mSkuDetails = new HashMap<>();

	public List<Purchase> getAllPurchases() {
		return new ArrayList<>(mPurchases.values());
	}

	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}

	// null for a product the store does not know
	public SkuDetails getSkuDetails(String sku) {
		return mSkuDetails.get(sku);
	}
}
