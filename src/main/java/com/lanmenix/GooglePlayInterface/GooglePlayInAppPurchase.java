package com.lanmenix.GooglePlayInterface;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.trivialdrivesample.util.IabHelper;
import com.android.trivialdrivesample.util.IabResult;
import com.android.trivialdrivesample.util.Inventory;
import com.android.trivialdrivesample.util.Purchase;
import com.android.trivialdrivesample.util.SkuDetails;
import com.lanmenix.RSEngineJavaBridge.IInAppPurchase;
import com.lanmenix.RSEngineJavaBridge.INativeProxy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Google Play billing support implementation.
 * 
 */
public class GooglePlayInAppPurchase implements IInAppPurchase {

	private static String		TAG				= GooglePlayInAppPurchase.class
														.getSimpleName();
	private Context				context;
	private INativeProxy		nativeProxy;

	private String				publicKeyBase64;

	private IabHelper			mHelper;

	// Set while a request is running; new requests are queued meanwhile.
	private boolean				mRequestInProgress				= false;
	/**
	 * Each request kind queues at most one entry. A later call made while busy replaces the
	 * earlier queued one of the same kind.
	 */
	private boolean				mRestorePurchasesPending		= false;
	private String				mMakePurchasePending			= null;
	private String				mConsumePurchasePending			= null;
	private String				mRequestAvailableProductsPending = null;
	/**
	 * Kept in a field because both the UI-thread runnable and the query listener read it after
	 * performRequestAvailableProducts returns.
	 */
	private ArrayList<String>	mRequestAvailableProductsSkus	= null;

	public GooglePlayInAppPurchase(Context _ctx, INativeProxy proxy) {
		context = _ctx;
		nativeProxy = proxy;

		this.publicKeyBase64 = null;
	}

	// The public key is passed in two parts which are concatenated
	public void initGooglePlayPurchases0(String base64EncodedPublicKey) {
		// First half of the public key. It replaces any earlier value, so call this before
		// initGooglePlayPurchases1.
		publicKeyBase64 = base64EncodedPublicKey;
	}

	public void initGooglePlayPurchases1(String base64EncodedPublicKey) {
		// Appends the second half. The key is read only when getHelper creates the helper, so both
		// halves must arrive before the first request.
		publicKeyBase64 = publicKeyBase64 + base64EncodedPublicKey;
	}

	public void destroy() {
		// The next request then builds a new helper and runs setup again.
		mHelper = null;
	}

	public void onResume() {
		// TODO: do we need this one?
	}

	public boolean handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		// With no helper the result is left to the caller.
		return mHelper != null ? mHelper.handleActivityResult(requestCode,
				resultCode, data) : false;
	}

	public void makePurchase(String productId) {
		IabHelper helper = getHelper();

		// Runs at once only when the helper exists and nothing is running. Otherwise the request
		// waits for performPendingRequests or failPendingRequests.
		if ((helper != null) && (!mRequestInProgress))
			performPurchaseRequest(helper, productId);
		else
			// queue let it be executed later
			mMakePurchasePending = productId;
	}

	public void restorePurchases() {
		IabHelper helper = getHelper();

		if ((helper != null) && (!mRequestInProgress))
			performRestorePurchasesRequest(helper);
		else
			mRestorePurchasesPending = true;
	}

	public void consumePurchase(String productId) {
		IabHelper helper = getHelper();

		if ((helper != null) && (!mRequestInProgress))
			performConsumeRequest(helper, productId);
		else
			// queue let it be executed later
			mConsumePurchasePending = productId;
	}

	public void simulatorMode() {
		// We don't have a simulator for Google Play
		Log.i(TAG, "No in app purchase simulator for Google Play");
	}

	public void requestAvailableProducts(String productList) {
		IabHelper helper = getHelper();

		if ((helper != null) && (!mRequestInProgress))
			performRequestAvailableProducts(helper, productList);
		else
			// queue let it be executed later
			mRequestAvailableProductsPending = productList;
	}

	// Returns null while the helper is still being set up; pending
	// requests are run once setup has finished.
	private IabHelper getHelper() {

		// The first call starts an asynchronous setup and returns null, so the caller queues its
		// request. The setup listener then runs or fails the queue.
		IabHelper result = null;

		if (mHelper == null) {
			mHelper = new IabHelper(context, publicKeyBase64);
			// Setup counts as a running request, so later calls queue until it finishes.
			mRequestInProgress = true;

			mHelper.enableDebugLogging(true, "INAPP");

			// Now start the helper
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					mRequestInProgress = false;

					if (!result.isSuccess()) {
						// Oh noes, there was a problem.
						Log.d(TAG, "Problem setting up In-app Billing: "
								+ result);
						// Clearing the helper makes the next call retry setup from scratch.
						mHelper.dispose();
						mHelper = null;

						// Signal pending failure
						failPendingRequests();

					} else {
						// Hooray, IAB is fully set up!
						Log.d(TAG, "In-app Billing successfully setup!");
						performPendingRequests();
					}
				}
			});
		} else
			result = mHelper;

		return result;
	}

	private void performPurchaseRequest(IabHelper helper, String productId) {
		// Start the purchase flow
		final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
			public void onIabPurchaseFinished(IabResult result,
					Purchase purchase) {
				// Clear in progress flag
				mRequestInProgress = false;

				if (result.isFailure()) {
					Log.d(TAG, "Error purchasing: " + result);

					// Special case:
					// response 7 (item already owned) is reported as a
					// restored purchase
					if (result.getResponse() == -1005) {
						// purchase has been canceled
						// But notify that already pending transactions have
						// failed
						nativeProxy.onPurchaseCancelled(productId);

						// Signal pending failure
						failPendingRequests();

					} else if (result.getResponse() == 7) {
						// An owned item counts as success, so the queue continues instead of
						// failing.
						nativeProxy.onPurchaseRestored(productId);

						// we know that product was restored, so we can execute
						// next pending request if any
						performPendingRequests();
					} else {
						nativeProxy.onPurchaseFailed(productId,
								result.getMessage());

						// Signal pending failure
						failPendingRequests();
					}
				} else {
					// Success
					nativeProxy.onPurchaseSucceded(productId);

					// Execute next pending request if any
					performPendingRequests();
				}
			}
		};

		// Launch in ui thread
		mRequestInProgress = true;

		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				// Activity results carrying this request code reach the helper through
				// handleActivityResult.
				int RC_REQUEST = 1001;
				try {
					helper.launchPurchaseFlow((Activity) context, productId,
							RC_REQUEST, mPurchaseFinishedListener);
				} catch (Exception ex) {
					Log.d(TAG, "Purchase exception: " + ex.getMessage()
							+ " caused by: " + ex.getCause());
				}
			}
		});
	}

	private void performRestorePurchasesRequest(IabHelper helper) {
		// Listener that's called when we finish querying the items and
		// subscriptions we own
		final IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IabResult result,
					Inventory inventory) {
				// Clear in progress flag
				mRequestInProgress = false;

				if (result.isFailure()) {
					// Failed to get information for some reason
					nativeProxy.onRestorePurchasesFailed(result.getMessage());

					// Signal pending failure
					failPendingRequests();
				} else {
					// At this point we have the inventory
					List<Purchase> purchases = inventory.getAllPurchases();

					// Notify caller about each older purchase
					for (Purchase p : purchases) {
						// One call per owned purchase, all before onRestorePurchasesFinished.
						// There are no calls when nothing is owned.
						nativeProxy.onPurchaseRestored(p.getSku());
					}

					// And notify total done
					nativeProxy.onRestorePurchasesFinished();

					// Lets go on by executing pending actions if any
					performPendingRequests();
				}
			}
		};

		mRequestInProgress = true;

		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				try {
					helper.queryInventoryAsync(mQueryFinishedListener);
				} catch (Exception ex) {
					Log.d(TAG, "RestorePurchases exception: " + ex.getMessage()
							+ " caused by: " + ex.getCause());
				}
			}
		});
	}

	private void performConsumeRequest(final IabHelper helper,
			final String productId) {
		// Listener that's called when we finish querying the items and
		// subscriptions we own
		final IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IabResult result,
					Inventory inventory) {
				// Clear in progress flag
				mRequestInProgress = false;

				if (result.isFailure()) {
					// Failed to get information for some reason
					nativeProxy.onPurchaseFailed(productId,
							result.getMessage());

					// Signal pending failure
					failPendingRequests();
				} else {
					// At this point we have the inventory;
					// consume the product if it is owned
					Purchase gasPurchase = inventory.getPurchase(productId);
					// Consuming takes two steps: an inventory query, then a consume of this
					// product's purchase.
					if (gasPurchase != null) {
						// Define on the fly special consume finished listener
						final IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
							public void onConsumeFinished(Purchase purchase,
									IabResult result) {
								// Clear in progress flag
								mRequestInProgress = false;

								// Process consume result

								// Did we succeeded?
								if (result.isFailure()) {
									// Failed to get information for some reason
									nativeProxy.onPurchaseFailed(productId,
											result.getMessage());

									// Signal pending failure
									failPendingRequests();
								} else {
									nativeProxy.onPurchaseConsumed(productId);

									// Perform all other pending requests
									performPendingRequests();
								}
							}
						};

						// Request to actually perform the consumption
						mRequestInProgress = true;

						try {
							mHelper.consumeAsync(gasPurchase,
									mConsumeFinishedListener);
						} catch (Exception ex) {
							// Cleared so that later requests are not held back by a consume that
							// never started.
							mRequestInProgress = false;

							Log.d(TAG, "performConsumeRequest/2 exception: "
									+ ex.getMessage() + " caused by: "
									+ ex.getCause());
						}
					} else {
						// Product is not owned
						nativeProxy.onPurchaseFailed(productId,
								"performConsumeRequest: purchase not owned!");

						// Signal pending failure
						failPendingRequests();
					}
				}
			}
		};

		mRequestInProgress = true;

		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				try {
					helper.queryInventoryAsync(mQueryFinishedListener);
				} catch (Exception ex) {
					mRequestInProgress = false;

					Log.d(TAG, "performConsumeRequest/1 exception: "
							+ ex.getMessage() + " caused by: " + ex.getCause());
				}
			}
		});
	}

	private void performRequestAvailableProducts(IabHelper helper,
			String productList) {
		// Separate ; delimited string into SKUs list
		String[] products = productList.split(";");
		// A second request replaces this list.
		mRequestAvailableProductsSkus = new ArrayList<String>(
				Arrays.asList(products));

		final IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IabResult result,
					Inventory inventory) {
				// Clear in progress flag
				mRequestInProgress = false;

				if (result.isFailure()) {
					// Failed to get information for some reason
					nativeProxy.onAvailableProductsFailed(result.getMessage(),
							result.getMessage());

					// Signal pending failure
					failPendingRequests();
				} else {
					// At this point we have the inventory
					// send each requested item
					nativeProxy.onAvailableProductsBegin();

					ArrayList<String> invalidSkus = new ArrayList<String>();

					// Try to parse each item one by one
					for (String sku : mRequestAvailableProductsSkus) {
						try {
							// Any exception while reading a SKU's details moves that SKU to the
							// invalid list instead of aborting the loop.
							SkuDetails item = inventory.getSkuDetails(sku);

							// Process product one by one
							// values are not available for this middleware
							nativeProxy.onAvailableProduct(sku,
									item.getTitle(), item.getDescription(),
									item.getPrice(), 0);
						} catch (Exception ex) {
							// No details for this product
							invalidSkus.add(sku);
						}
					}

					// And now the invalid ones
					for (String sku : invalidSkus) {
						nativeProxy.onInvalidProduct(sku);
					}

					// notify that we have finished
					nativeProxy.onAvailableProductsEnd();

					// Perform all other pending requests if any
					performPendingRequests();
				}
			}
		};

		mRequestInProgress = true;

		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				try {
					helper.queryInventoryAsync(true,
							mRequestAvailableProductsSkus,
							mQueryFinishedListener);
				} catch (Exception ex) {
					Log.d(TAG, "RequestAvailableProducts exception: "
							+ ex.getMessage() + " caused by: " + ex.getCause());
				}
			}
		});
	}

	/**
	 * Each slot is cleared before its callback, so a callback that issues a new request gets a
	 * fresh slot and is not failed here.
	 */
	private void failPendingRequests() {
		// Fail pending requests one by one
		if (mMakePurchasePending != null) {
			final String product = mMakePurchasePending;
			mMakePurchasePending = null;

			nativeProxy.onPurchaseFailed(product,
					"Failed to start pending transaction");
		}

		if (mRestorePurchasesPending) {
			mRestorePurchasesPending = false;

			nativeProxy.onRestorePurchasesFailed("Failed to start pending transaction");
		}

		if (mConsumePurchasePending != null) {
			final String product = mConsumePurchasePending;
			mConsumePurchasePending = null;

			nativeProxy.onPurchaseFailed(product,
					"Failed to start pending transaction");
		}

		if (mRequestAvailableProductsPending != null) {
			mRequestAvailableProductsPending = null;

			nativeProxy.onAvailableProductsFailed("failed",
					"failPendingRequests");
		}
	}

	/**
	 * The helper is null after a failed setup or destroy(). In that case everything queued is
	 * failed.
	 */
	private void performPendingRequests() {
		final IabHelper helper = mHelper;

		// If there is no helper, just inform that all pending transactions have
		// failed
		if (helper == null) {
			failPendingRequests();
		} else {
			// Process pushed actions request one by one
			if (mMakePurchasePending != null) {
				final String productId = mMakePurchasePending;
				mMakePurchasePending = null;

				// Queued requests start in this pass in a fixed order: purchase, restore, consume,
				// product list. The helper exists here, so getHelper returns it directly.
				performPurchaseRequest(getHelper(), productId);
			}

			if (mRestorePurchasesPending) {
				mRestorePurchasesPending = false;

				performRestorePurchasesRequest(getHelper());
			}

			if (mConsumePurchasePending != null) {
				final String productId = mConsumePurchasePending;
				mConsumePurchasePending = null;

				performConsumeRequest(getHelper(), productId);
			}

			if (mRequestAvailableProductsPending != null) {
				final String productlist = mRequestAvailableProductsPending;
				mRequestAvailableProductsPending = null;

				performRequestAvailableProducts(getHelper(), productlist);
			}
		}
	}
}
