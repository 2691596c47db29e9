/*
 * Runs the same purchase, verification and restore flow as BillingLibActivity, but uses V5
 * handlers and z_2 details instead of L_2. Inventory queries list each in-app SKU as its own H_2
 * entry. Purchases are launched through launchProductPurchase, which wraps the details in an m_2
 * list and, for "subs" details, picks one offer. That offer is chosen using the skuDetailsToken
 * carried through startPurchase and the updateSubscription methods. skuDetailsMap and purchasesMap
 * are the same kind of shared caches, filled by updateSkuDetailsMap and updatePurchases, and most
 * client calls check isBillingReady first.
 */
package com.mobile.bizo.billing;

import android.text.TextUtils;

import com.android.vending.billing.util.Security;
import com.mobile.bizo.common.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BillingLibV5Activity extends BillingActivity implements com.android.billingclient.api.E_2 {

	protected static final String LOG_TAG = "BillingLibActivity";

	/**
	 * Details keyed by SKU string; only added to, through updateSkuDetailsMap.
	 */
	Map skuDetailsMap = Collections.synchronizedMap(new HashMap<String, com.android.billingclient.api.z_2>());
	/**
	 * A purchase listing several SKUs is stored once under each of them, and later puts for the
	 * same SKU replace earlier ones.
	 */
	Map purchasesMap = Collections.synchronizedMap(new HashMap<String, com.android.billingclient.api.B_2>());

	com.android.billingclient.api.h_2 billingClient;

	protected boolean isBillingLibEnabled() {
		return true;
	}

	// "inapp" skus
	protected List getBillingInAppSkus() {
		return new ArrayList();
	}

	// "subs" skus
	protected List getBillingSubsSkus() {
		return new ArrayList();
	}

	protected boolean isPurchaseConsumable(com.android.billingclient.api.B_2 purchase) {
		return false;
	}

	/**
	 * Stops unless purchase.b() is 1 and verifyPurchase passes. onItemBought fires for each SKU
	 * even if the client is not ready afterwards and no consume or acknowledge request is sent.
	 */
	protected void handlePurchase(com.android.billingclient.api.B_2 purchase, boolean fromRestore) {
		// 1 = purchased state
		if(purchase.b() != 1 || !verifyPurchase(purchase)) {
			return;
		}

		ArrayList skus = purchase.e();

		for(int i = 0; i < skus.size(); i++) {
			String sku = (String) skus.get(i);

			onItemBought(sku, fromRestore);
		}

		if(isBillingReady()) {
			if(isPurchaseConsumable(purchase)) {
				com.android.billingclient.api.s_2 builder = com.android.billingclient.api.t_2.b();
				builder.b(purchase.c());
				com.android.billingclient.api.t_2 params = builder.a();

				billingClient.b(params, new V5ConsumeResponseHandler(this));
			} else {
				// The acknowledge request is sent only when purchase.f() returns false.
				if(!purchase.f()) {
					com.android.billingclient.api.a_2 builder = com.android.billingclient.api.b_2.b();
					builder.b(purchase.c());
					com.android.billingclient.api.b_2 params = builder.a();

					billingClient.a(params, new V5AcknowledgeResponseHandler(this, purchase));
				}
			}
		}
	}

	final boolean isBillingReady() {
		return billingClient != null && billingClient.d();
	}

	/**
	 * Adds or overwrites entries and never clears them; a null list is a no-op.
	 */
	final void updatePurchases(List purchases) {
		// add to existing purchases
		if(purchases != null) {
			for(Iterator it = purchases.iterator(); it.hasNext();) {
				com.android.billingclient.api.B_2 purchase = (com.android.billingclient.api.B_2) it.next();
				ArrayList skus = purchase.e();
				for(int i = 0; i < skus.size(); i++) {
					String sku = (String) skus.get(i);
					purchasesMap.put(sku, purchase);
				}
			}
		}
	}

	final void updateSkuDetailsMap(Map map) {
		skuDetailsMap.putAll(map);
	}

	@Override
	protected void initBilling() {
		if(!isBillingLibEnabled()) {
			super.initBilling();
			return;
		}

		com.android.billingclient.api.g_2 builder = com.android.billingclient.api.h_2.f(this);
		builder.b();
		builder.c(this);
		billingClient = builder.a();

		// The activity itself was registered through builder.c, and the connection starts here
		// with a V5ConnectionStateHandler.
		billingClient.k(new V5ConnectionStateHandler(this));
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(isBillingLibEnabled()) {
			// Runs on every resume; before the connection is ready, restorePurchases just logs and
			// returns.
			restorePurchases(null);
		}
	}

	@Override
	protected void onDestroy() {
		// This closes the client whether or not its connection is ready, and any Throwable is
		// dropped so that super.onDestroy() always runs.
		if(billingClient != null) {
			try {
				billingClient.c();
			} catch (Throwable e) {
			}
		}
		super.onDestroy();
	}

	/**
	 * A purchase is accepted only if the signature check passes and no emulation is detected, both
	 * checked with getBillingEncodedPublicKey.
	 */
	protected boolean verifyPurchase(com.android.billingclient.api.B_2 purchase) {

		String signedData = purchase.a();
		String signature = purchase.d();

		if(!Security.verifyPurchase(getBillingEncodedPublicKey(), signedData, signature)) {
			Log.e(LOG_TAG, "VerifyPurchase: signature failed");
			return false;
		}

		if(Security.isLVLEmulationDetected(getBillingEncodedPublicKey(), signedData, signature)) {
			Log.e(LOG_TAG, "VerifyPurchase: lvl emulation detected");
			return false;
		}

		return true;
	}

	protected void queryInventoryAsync(V5InventoryListener listener) {
		List skusList = getBillingInAppSkus();
		List subsSkusList = getBillingSubsSkus();
		queryInventoryAsync(skusList, subsSkusList, listener);
	}

	/**
	 * Each in-app SKU becomes its own H_2 entry of type "inapp", so an empty skusList sends an
	 * empty list. Subscription SKUs are not part of this request; they travel to
	 * V5ProductDetailsResponseHandler.
	 */
	protected void queryInventoryAsync(List skusList, List subsSkusList, V5InventoryListener listener) {
		if(!isBillingReady()) {
			Log.e(LOG_TAG, "QueryInventory: Billing not ready");
			if(listener != null) {
				listener.onQueryInventoryFinished(null, "Billing not ready");
			}
			return;
		}

		ArrayList<com.android.billingclient.api.H_2> list = new ArrayList<>();
		for(Object sku : skusList) {
			com.android.billingclient.api.G_2 builder = com.android.billingclient.api.H_2.a();
			builder.b((String) sku);
			builder.c("inapp");
			list.add(builder.a());
		}


		com.android.billingclient.api.F_2 builder = com.android.billingclient.api.I_2.a();
		builder.b(list);
		com.android.billingclient.api.I_2 params = builder.a();


		billingClient.g(params, new V5ProductDetailsResponseHandler(this, listener, subsSkusList));
	}

	protected void queryPurchases(V5PurchasesListener listener) {
		// Shared with the response handler, and delivered empty when the client is not ready.
		final ArrayList purchasesList = new ArrayList();

		if(!isBillingReady()) {
			Log.e(LOG_TAG, "QueryPurchases: Billing not ready");
			if(listener != null) {
				listener.onPurchasesQueried(purchasesList);
			}
			return;
		}

		com.android.billingclient.api.h_2 billingClient = this.billingClient;

		// Only the "inapp" type is requested in this query.
		com.android.billingclient.api.J_2 builder = com.android.billingclient.api.K_2.a();
		builder.b("inapp");
		com.android.billingclient.api.K_2 params = builder.a();

		billingClient.h(params, new V5PurchasesResponseHandler(this, purchasesList, listener));
	}

	/**
	 * Unlike queryPurchases, the listener is not called when the client is not ready.
	 */
	public void restorePurchases(V5PurchasesListener listener) {
		if(!isBillingReady()) {
			Log.e(LOG_TAG, "RestorePurchases: Billing not ready");
			return;
		}

		queryPurchases(new V5RestorePurchasesHandler(this, listener));
	}

	@Override
	public void onPurchasesUpdated(com.android.billingclient.api.r_2 billingResult, List list) {
		// when user buys item it should come here to buy item

		if(list != null) {
			for(Iterator it = list.iterator(); it.hasNext();) {
				com.android.billingclient.api.B_2 purchase = (com.android.billingclient.api.B_2) it.next();
				handlePurchase(purchase, false);
			}
		}
	}

	protected void onInventoryQueried(Map params, List products) {
	}

	@Override
	public void purchaseItem(String sku) {
		// The isBillingLibEnabled check happens inside purchaseItemWithOldSku, with a null token.
		purchaseItemWithOldSku(sku, null);
	}

	@Override
	public void purchaseSubscription(String sku) {
		purchaseSubscriptionWithOldSku(sku, null);
	}

	/**
	 * billingSupported is checked before readiness. Without cached details, every configured SKU
	 * plus the requested one is queried, deduplicated through sets, and V5PurchaseInventoryHandler
	 * carries the token and update parameters along.
	 */
	protected void startPurchase(String sku, boolean isSub, String skuDetailsToken, com.android.billingclient.api.o_2 updateParams) {
		if(!billingSupported) {
			onBillingNotSupported();
			return;
		}
		if(!isBillingReady()) {
			Log.e(LOG_TAG, "Purchase: Billing not ready");
			onLaunchPurchaseException(new RuntimeException("Billing not ready"));
			return;
		}

		com.android.billingclient.api.z_2 details = skuDetailsMap != null ? (com.android.billingclient.api.z_2) skuDetailsMap.get(sku) : null;
		ArrayList<com.android.billingclient.api.m_2> productDetailsParamsList = new ArrayList<>();

		if(details != null) {
			launchProductPurchase(details, skuDetailsToken, updateParams);
		} else {
			Set skus = new HashSet(getBillingInAppSkus());
			Set subSkus = new HashSet(getBillingSubsSkus());

			if(isSub) {
				subSkus.add(sku);
			} else {
				skus.add(sku);
			}

			queryInventoryAsync(new ArrayList(skus), new ArrayList(subSkus), new V5PurchaseInventoryHandler(this, sku, skuDetailsToken, updateParams));
		}
	}

	/**
	 * Launches a single product and returns before building parameters when the client is not
	 * ready.
	 */
	protected void launchProductPurchase(com.android.billingclient.api.z_2 details, String skuDetailsToken, com.android.billingclient.api.o_2 updateParams) {

		if(!isBillingReady()) {
			Log.e(LOG_TAG, "Purchase: Billing not ready");
			onLaunchPurchaseException(new RuntimeException("Billing not ready"));
			return;
		}

		ArrayList<com.android.billingclient.api.m_2> productDetailsParamsList = new ArrayList<>();
		com.android.billingclient.api.l_2 productParamsBuilder = com.android.billingclient.api.m_2.a();
		productParamsBuilder.c(details);


		// For subscriptions, the first offer is used when the token is null or empty; otherwise
		// the first offer whose a() contains the token is used. For example, with token "x" and
		// offers whose a() values are ["y"] and ["x","z"], the second offer's b() is set. If no
		// offer matches, b() is never called.
		if("subs".equals(details.c())) {
			List offerDetail = details.d();

			if(offerDetail != null) {
				for(com.android.billingclient.api.y_2 billingFlowParamsOfferDetails : (List<com.android.billingclient.api.y_2>) offerDetail) {
					if(TextUtils.isEmpty(skuDetailsToken) || billingFlowParamsOfferDetails.a().contains(skuDetailsToken)) {
						productParamsBuilder.b(billingFlowParamsOfferDetails.b());
						break;
					}
				}
			}
		}


		// A NullPointerException while building the product parameters is reported through
		// onLaunchPurchaseException, and no flow is launched.
		try {
			productDetailsParamsList.add(productParamsBuilder.a());
		} catch (NullPointerException e) {
			Log.e(LOG_TAG, "Purchase: Product params building has failed", e);
			onLaunchPurchaseException(new RuntimeException("Product params building has failed"));
			return;
		}


		com.android.billingclient.api.k_2 builder = com.android.billingclient.api.p_2.a();
		builder.b(productDetailsParamsList);

		if(updateParams != null) {
			builder.d(updateParams);
		}

		com.android.billingclient.api.p_2 params = builder.a();

		com.android.billingclient.api.r_2 result = billingClient.e(this, params);
		// Any response code other than 0 is turned into an exception carrying the code and
		// message.
		if(result.b() != 0) {
			Log.e(LOG_TAG, "Launch purchasing flow has failed. " + result.a());
			onLaunchPurchaseException(new RuntimeException("Purchase flow failed, code=" + result.b() + ", msg=" + result.a()));
		}

	}

	/**
	 * When the library is disabled, the call falls back to super.purchaseItem and skuDetailsToken
	 * is dropped.
	 */
	public void purchaseItemWithOldSku(String sku, String skuDetailsToken) {
		if(!isBillingLibEnabled()) {
			super.purchaseItem(sku);
			return;
		}

		startPurchase(sku, false, skuDetailsToken, null);
	}

	public void purchaseSubscriptionWithOldSku(String sku, String skuDetailsToken) {
		if(!isBillingLibEnabled()) {
			super.purchaseSubscription(sku);
			return;
		}

		startPurchase(sku, true, skuDetailsToken, null);
	}

	/**
	 * Uses the purchase cached under oldSku, or otherwise queries purchases and passes all four
	 * values to V5UpdateSubscriptionHandler.
	 */
	public void updateSubscription(String oldSku, String sku, String oldSkuToken, int replacementMode) {
		if(!isBillingReady()) {
			Log.e(LOG_TAG, "Purchase: Billing not ready");
			onLaunchPurchaseException(new RuntimeException("Billing not ready"));
			return;
		}

		com.android.billingclient.api.B_2 oldBought = (com.android.billingclient.api.B_2) purchasesMap.get(oldSku);

		if(oldBought != null) {
			updateSubscription(oldBought, sku, oldSkuToken, replacementMode);
		} else {
			queryPurchases(new V5UpdateSubscriptionHandler(this, oldSku, sku, oldSkuToken, replacementMode));
		}
	}

	/**
	 * Builds the o_2 parameters from oldBought.c() and replacementMode, and leaves the support and
	 * readiness checks to startPurchase.
	 */
	public void updateSubscription(com.android.billingclient.api.B_2 oldBought, String sku, String skuDetailsToken, int replacementMode) {
		com.android.billingclient.api.n_2 builder = com.android.billingclient.api.o_2.a();
		builder.b(oldBought.c());
		builder.e(replacementMode);

		startPurchase(sku, true, skuDetailsToken, builder.a());
	}
}
