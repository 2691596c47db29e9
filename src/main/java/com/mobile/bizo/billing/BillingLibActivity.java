/*
 * Sells and restores in-app items and subscriptions through a billing client that initBilling
 * builds and connects, with this activity registered as its E_2 listener. Purchases arriving in
 * onPurchasesUpdated, or through the purchase restore that onResume starts, go to handlePurchase.
 * handlePurchase verifies the signature, reports each SKU through onItemBought, then sends either
 * a consume or an acknowledge request. purchaseItem and purchaseSubscription launch the flow
 * straight from cached details, or query inventory first when the SKU has no cached entry.
 * skuDetailsMap and purchasesMap are shared caches filled by updateSkuDetailsMap and
 * updatePurchases, and most calls check isBillingReady before using the client.
 */
package com.mobile.bizo.billing;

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

// Activity with Billing Library support
// 
// newer activity should override:
// - getBillingEncodedPublicKey()
// - getBillingInAppSkus() - if using "inapp" type is needed
// - getBillingSubsSkus() - if using "subs" type is needed
// - onItemBought() - when item purchased by user or restored
public class BillingLibActivity extends BillingActivity implements com.android.billingclient.api.E_2 {
	
	protected static final String TAG = "BillingLibActivity";
	
	/**
	 * Cache of details keyed by SKU string; entries are only added through putAll in
	 * updateSkuDetailsMap and never removed here. The synchronized wrapper covers single get/put
	 * calls only.
	 */
	Map skuDetailsMap = Collections.synchronizedMap(new HashMap<String, com.android.billingclient.api.L_2>());
	/**
	 * One purchase can sit under several SKU keys, and a later put for the same SKU replaces the
	 * earlier purchase.
	 */
	Map purchasesMap = Collections.synchronizedMap(new HashMap<String, com.android.billingclient.api.B_2>());
	
	/**
	 * Stays null until initBilling runs with the library enabled, which is why isBillingReady
	 * checks for null first.
	 */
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
	
	/**
	 * Returning false sends handlePurchase down the b_2 acknowledge branch instead of the t_2
	 * consume branch.
	 */
	protected boolean isPurchaseConsumable(com.android.billingclient.api.B_2 purchase) {
		return false;
	}
	
	/**
	 * Returns without doing anything unless purchase.b() is 1 and verifyPurchase passes.
	 * onItemBought runs for every SKU before any client call, so items are granted even when the
	 * client is not ready and no consume or acknowledge request is sent.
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
				billingClient.b(params, new ConsumeResponseHandler(this));
			} else {
				// The acknowledge request is sent only when purchase.f() returns false.
				if(!purchase.f()) {
					com.android.billingclient.api.a_2 builder = com.android.billingclient.api.b_2.b();
					builder.b(purchase.c());
					com.android.billingclient.api.b_2 params = builder.a();
					billingClient.a(params, new AcknowledgeResponseHandler(this, purchase));
				}
			}
		}
	}
	
	/**
	 * False before initBilling has run, when the library is disabled, and whenever the client's
	 * d() reports false.
	 */
	final boolean isBillingReady() {
		return billingClient != null && billingClient.d();
	}
	
	/**
	 * Merges into purchasesMap without clearing it, and a null list does nothing. For example, a
	 * purchase whose e() holds ["a","b"] is stored under both "a" and "b".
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
		
		// The client is built from this activity, and this activity, as an E_2, is passed to
		// builder.c, which links it to onPurchasesUpdated. The connection is then started with k.
		com.android.billingclient.api.g_2 builder = com.android.billingclient.api.h_2.f(this);
		builder.b();
		builder.c(this);
		billingClient = builder.a();
		
		billingClient.k(new ConnectionStateHandler(this));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(isBillingLibEnabled()) {
			// Runs on every resume; before the connection is ready, restorePurchases only logs and
			// returns.
			restorePurchases(null);
		}
	}
	
	@Override
	protected void onDestroy() {
		if(billingClient != null) {
			// Any Throwable from closing the client is dropped so that super.onDestroy still runs.
			try {
				billingClient.c();
			} catch (Throwable e) {
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Both checks use getBillingEncodedPublicKey. The purchase is rejected if the signature check
	 * fails or if emulation is detected.
	 */
	protected boolean verifyPurchase(com.android.billingclient.api.B_2 purchase) {
		
		String signedData = purchase.a();
		String signature = purchase.d();
		
		if(!Security.verifyPurchase(getBillingEncodedPublicKey(), signedData, signature)) {
			Log.e(TAG, "VerifyPurchase: signature failed");
			return false;
		}
		
		if(Security.isLVLEmulationDetected(getBillingEncodedPublicKey(), signedData, signature)) {
			Log.e(TAG, "VerifyPurchase: lvl emulation detected");
			return false;
		}
		
		return true;
	}
	
	protected void queryInventoryAsync(InventoryListener listener) {
		List skusList = getBillingInAppSkus();
		List subsSkusList = getBillingSubsSkus();
		queryInventoryAsync(skusList, subsSkusList, listener);
	}
	
	/**
	 * When the client is not ready, the listener gets a null result and the message "Billing not
	 * ready". Only the in-app SKUs go into this request; subsSkusList is passed to
	 * SkuDetailsResponseHandler instead.
	 */
	protected void queryInventoryAsync(List skusList, List subsSkusList, InventoryListener listener) {
		if(!isBillingReady()) {
			Log.e(TAG, "QueryInventory: Billing not ready");
			if(listener != null) {
				listener.onQueryInventoryFinished(null, "Billing not ready");
			}
			return;
		}
		
		// query "inapps" inventory
		com.android.billingclient.api.M_2 builder = com.android.billingclient.api.M_2.d();
		builder.f("inapp");
		builder.e(skusList);
		com.android.billingclient.api.M_2 params = builder.a();
		
		billingClient.j(params, new SkuDetailsResponseHandler(this, listener, subsSkusList));
	}
	
	protected void queryPurchases(PurchasesListener listener) {
		// The same list is handed to the response handler. If the client is not ready, the
		// listener receives it empty.
		final ArrayList purchasesList = new ArrayList();
		
		if(!isBillingReady()) {
			Log.e(TAG, "QueryPurchases: Billing not ready");
			if(listener != null) {
				listener.onPurchasesQueried(purchasesList);
			}
			return;
		}
		
		com.android.billingclient.api.h_2 billingClient = this.billingClient;
		
		billingClient.i("inapp", new PurchasesResponseHandler(this, purchasesList, listener));
	}
	
	/**
	 * Unlike queryPurchases, the listener is never called when the client is not ready.
	 */
	public void restorePurchases(PurchasesListener listener) {
		if(!isBillingReady()) {
			Log.e(TAG, "RestorePurchases: Billing not ready");
			return;
		}
		
		queryPurchases(new RestorePurchasesHandler(this, listener));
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
	
	/**
	 * The billingSupported check comes before the readiness check. Without cached details, the
	 * method queries every configured SKU plus the requested one, and the sets drop duplicates.
	 * For example, in-app ["coins"] with a request for a non-subscription "gold" queries
	 * ["coins","gold"].
	 */
	protected void purchase(String sku, boolean isSub, com.android.billingclient.api.o_2 updateParams) {
		if(!billingSupported) {
			onBillingNotSupported();
			return;
		}
		if(!isBillingReady()) {
			Log.e(TAG, "Purchase: Billing not ready");
			onLaunchPurchaseException(new RuntimeException("Billing not ready"));
			return;
		}
		
		com.android.billingclient.api.L_2 details = skuDetailsMap != null ? (com.android.billingclient.api.L_2) skuDetailsMap.get(sku) : null;
		
		if(details != null) {
			purchase(details, updateParams);
		} else {
			Set skus = new HashSet(getBillingInAppSkus());
			Set subSkus = new HashSet(getBillingSubsSkus());
			
			if(isSub) {
				subSkus.add(sku);
			} else {
				skus.add(sku);
			}
			
			queryInventoryAsync(new ArrayList(skus), new ArrayList(subSkus), new PurchaseInventoryHandler(this, sku, updateParams));
		}
	}
	
	protected void purchase(com.android.billingclient.api.L_2 details, com.android.billingclient.api.o_2 updateParams) {		
		if(!isBillingReady()) {
			Log.e(TAG, "Purchase: Billing not ready");
			onLaunchPurchaseException(new RuntimeException("Billing not ready"));
			return;
		}

		com.android.billingclient.api.k_2 builder = com.android.billingclient.api.p_2.a();
		builder.c(details);
				
		if(updateParams != null) {
			builder.d(updateParams);
		}
		
		com.android.billingclient.api.p_2 params = builder.a();

		com.android.billingclient.api.r_2 result = billingClient.e(this, params);

		// Any response code other than 0 is reported through onLaunchPurchaseException with the
		// code and message.
		if(result.b() != 0) {
			Log.e(TAG, "Launch purchasing flow has failed. " + result.a());
			onLaunchPurchaseException(new RuntimeException("Purchase flow failed, code="+ result.b() +", msg=" + result.a()));
		}
	}
	
	@Override
	public void purchaseItem(String sku) {
		if(!isBillingLibEnabled()) {
			super.purchaseItem(sku);
			return;
		}

		purchase(sku, false, null);
	}
	
	@Override
	public void purchaseSubscription(String sku) {
		if(!isBillingLibEnabled()) {
			super.purchaseSubscription(sku);
			return;
		}
		
		purchase(sku, true, null);
	}
	
	/**
	 * Uses the purchase cached in purchasesMap under oldSku if there is one. Otherwise it queries
	 * purchases and passes both SKUs and the mode to UpdateSubscriptionHandler.
	 */
	public void updateSubscription(String oldSku, String sku, int replacementMode) {
		if(!isBillingReady()) {
			Log.e(TAG, "Purchase: Billing not ready");
			onLaunchPurchaseException(new RuntimeException("Billing not ready"));
			return;
		}
		
		com.android.billingclient.api.B_2 oldBought = (com.android.billingclient.api.B_2) purchasesMap.get(oldSku);
		
		if(oldBought != null) {
			updateSubscription(oldBought, sku, replacementMode);
		} else {
			queryPurchases(new UpdateSubscriptionHandler(this, oldSku, sku, replacementMode));
		}
	}
	
	/**
	 * Builds the o_2 parameters from oldBought.c() and replacementMode, then relies on purchase
	 * for the support and readiness checks.
	 */
	public void updateSubscription(com.android.billingclient.api.B_2 oldBought, String sku, int replacementMode) {
		com.android.billingclient.api.n_2 builder = com.android.billingclient.api.o_2.a();
		builder.b(oldBought.c());
		builder.e(replacementMode);
		
		purchase(sku, true, builder.a());
	}
}
