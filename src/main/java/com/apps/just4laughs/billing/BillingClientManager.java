/*
 * Wraps the Play Billing client in one shared instance that buys a single selected pack and
 * reports each outcome to SubscriptionManager. initBillingClient must run first, since it creates
 * the client, the SubscriptionManager and the log manager that the other methods use.
 * querySkuDetails stores the pack, transaction id and product type, looks up that one product and
 * launches the purchase screen. The result arrives in onPurchasesUpdated, which sends PURCHASED
 * items to acknowledgement for subscription packs or to consumption for other packs, and sends
 * every non-OK code to handledFailedConsumablePurchases. Each completion path calls
 * completePayment at most once per second, using the shared mLastClickTime.
 */
package com.apps.just4laughs.billing;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.apps.just4laughs.activities.RechargeActivity;
import com.apps.just4laughs.helper.SubscriptionManager;
import com.apps.just4laughs.models.Packs;
import com.apps.just4laughs.utils.DebugLogManager;
import com.google.firebase.crashlytics.internal.model.ImmutableList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own listener for purchase updates, connection state, product-detail results and
 * purchase-query results, so this one instance receives every callback from the client it builds.
 */
public class BillingClientManager implements PurchasesUpdatedListener, BillingClientStateListener,
        ProductDetailsResponseListener, PurchasesResponseListener {
    private static  String TAG = "BillingClientManager:::";
    /**
     * Created by initBillingClient and null until then, so any method that touches the client
     * needs that call first.
     */
    private BillingClient billingClient;
    private SubscriptionManager subscriptionManager;
    private Context context;
    /**
     * Filled only in the OK branch of onProductDetailsResponse, from the prod_list of the
     * RechargeActivity context, and used there as the expected number of product details.
     */
    private List<String> LIST_OF_SKUS;
    private DebugLogManager logManager;
    private static BillingClientManager instance;
    /**
     * selectedPack, productType and txnId are written by querySkuDetails and read by the later
     * async callbacks, so they always describe the most recently started purchase; a second query
     * before the first finishes overwrites them.
     */
    private Packs selectedPack;
    /**
     * Holds the last onPurchasesUpdated result as the response code, a colon and the code's name;
     * handledFailedConsumablePurchases passes this string to completePayment.
     */
    private String billing_status = "";
    private String productType = "";
    private String txnId;
    /**
     * Elapsed-realtime milliseconds of the last completePayment call, shared by the success,
     * failure and acknowledgement paths so two callbacks in quick succession produce only one
     * report.
     */
    private long mLastClickTime = 0;

    /**
     * Returns the one shared manager, creating it on first call; a new instance has no client
     * until initBillingClient runs.
     */
    public static BillingClientManager getInstance() {
        if (instance == null) {
            instance = new BillingClientManager();
        }
        return instance;
    }

    /**
     * Builds a fresh client with this object as purchase listener and pending purchases enabled,
     * replacing any earlier client, then starts connecting; the setup result arrives in
     * onBillingSetupFinished.
     */
    public void initBillingClient(Context mContext) {
        context = mContext;
        subscriptionManager = new SubscriptionManager();
        logManager = DebugLogManager.getInstance();
        billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        // A newly built client is not yet connected, so this check normally passes and the
        // connection is started.
        if (!billingClient.isReady()) {
            logManager.logsForDebugging(TAG,"BillingClient: Start connection...");
            billingClient.startConnection(this);
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Ends the connection only while the client still reports ready; no reconnect is attempted
        // here.
        if (billingClient.isReady()) {
            Log.d(TAG, "BillingClient can only be used once -- closing connection");
            // BillingClient can only be used once.
            // After calling endConnection(), we must create a new BillingClient.
            billingClient.endConnection();
        }
    }

    /**
     * Only logs the setup code and message; no field is changed and nothing else is triggered.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        logManager.logsForDebugging(TAG,"onBillingSetupFinished: " + responseCode + " " + debugMessage);
    }

    /**
     * Checks a product-detail response against the product list of the RechargeActivity context
     * and logs whether the counts match; it never starts a purchase. querySkuDetails passes its
     * own lambda rather than this listener.
     */
    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailslist) {
        if (null == billingResult) {
            logManager.logsForDebugging(TAG,"onSkuDetailsResponse: null BillingResult");
            return;
        }

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        // Error codes log at error level, a cancel at info level, codes not expected for a detail
        // query at wtf level, and OK goes on to count the returned details.
        switch (responseCode) {
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.ERROR:
                Log.e(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            // These response codes are not expected.
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
            default:
                Log.wtf(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.OK:
                Log.i(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                // Casts the stored context, so this branch works only when initBillingClient was
                // given a RechargeActivity.
                LIST_OF_SKUS = ((RechargeActivity) context).prod_list;
                int expectedSkuDetailsCount = LIST_OF_SKUS.size();
                if (null == productDetailslist) {
                    Log.e(TAG, "onSkuDetailsResponse: " +
                            "Expected " + expectedSkuDetailsCount + ", " +
                            "Found null SkuDetails. " +
                            "Check to see if the SKUs you requested are correctly published " +
                            "in the Google Play Console.");
                } else {
                    // Keys details by product id so a repeated id counts once; for example three
                    // results covering two distinct ids give an actual count of 2.
                    Map<String, ProductDetails> skuDetailsMap = new HashMap<>();
                    for (ProductDetails details : productDetailslist) {
                        skuDetailsMap.put(details.getProductId(), details);
                    }

                    int actualSkuDetailsCount = skuDetailsMap.size();
                    if (actualSkuDetailsCount != expectedSkuDetailsCount) {
                        Log.e(TAG, "onSkuDetailsResponse: " +
                                "Expected " + expectedSkuDetailsCount + ", " +
                                "Found " + actualSkuDetailsCount + " SkuDetails. " +
                                "Check to see if the SKUs you requested are correctly published " +
                                "in the Google Play Console.");
                    } else {
                        Log.i(TAG, "onSkuDetailsResponse: Found " + actualSkuDetailsCount + " SkuDetails");
                    }
                }
                break;
        }

    }
    /**
     * Starts a purchase of one pack: stores the pack and transaction id for later callbacks, maps
     * the pack type to a product type, queries that single product and, when it is found, launches
     * the purchase screen on the RechargeActivity context.
     */
    public void querySkuDetails(Packs mSelectedPack,String txnId) {
        selectedPack = mSelectedPack;
        this.txnId = txnId;
        String productId = mSelectedPack.getIn_app_product_id();
        // Any pack type other than "subscription", compared ignoring case, is bought as a one-time
        // in-app product.
        if(selectedPack.getPackType().equalsIgnoreCase("subscription")){
            productType = BillingClient.ProductType.SUBS;
        } else {
            productType = BillingClient.ProductType.INAPP;
        }
        logManager.logsForDebugging(TAG,"querySkuDetails-type" + productType +" and id->" + productId);

        // The query holds exactly one product, so a successful response is read from index 0
        // below.
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                ImmutableList.from(
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId(productId)
                                                .setProductType(productType)
                                                .build()))
                        .build();

        // Runs asynchronously, so the log after this call can appear before the lambda runs. A
        // non-OK result or an empty or null list ends here without calling any failure handler or
        // completePayment.
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsList) -> {
            // check billingResult
            // process returned productDetailsList
            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsList != null && productDetailsList.size() > 0) {
                logManager.logsForDebugging(TAG,"querySkuDetails " + productDetailsList.get(0).getTitle());
                ProductDetails productDetails = productDetailsList.get(0);

                try {
                    ImmutableList productDetailsParamsList;
                    // Compares against "subs", the value BillingClient.ProductType.SUBS holds,
                    // which was stored in productType above.
                    if (productType.equalsIgnoreCase("subs")) {
                        // Subscriptions need an offer token and the first offer is used; if the
                        // product has no offers the resulting exception is caught below and no
                        // flow starts.
                        String offerToken = productDetails.getSubscriptionOfferDetails().get(0).getOfferToken();
                        productDetailsParamsList = ImmutableList.from(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetails)
                                        .setOfferToken(offerToken)
                                        .build()
                        );
                    } else {
                        productDetailsParamsList = ImmutableList.from(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetails)
                                        .build()
                        );
                    }

                    // The transaction id is set as the account identifier on the flow so it is
                    // attached to the purchase.
                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setObfuscatedAccountId(txnId)
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .build();
                    // Only the immediate launch code is logged here; the purchase outcome arrives
                    // later in onPurchasesUpdated.
                    BillingResult bResult = billingClient.launchBillingFlow(((RechargeActivity) context), billingFlowParams);
                    logManager.logsForDebugging(TAG,"response code::" + bResult.getResponseCode());
                    logManager.logsForDebugging(TAG,"response debug message::" + bResult.getDebugMessage());
                } catch (Exception e) {
                    // Any failure while building params or launching is printed and swallowed, so
                    // no failure is reported to SubscriptionManager from this path.
                    e.printStackTrace();
                }
            }
        });
        Log.i(TAG,"querySkuDetailsAsync");
    }

    /**
     * Asks for owned purchases of the given product type; results go to onQueryPurchasesResponse.
     * The not-ready check only logs and the query is still sent.
     */
    public void queryPurchases(String type) {
        if (!billingClient.isReady()) {
            logManager.logsForError(TAG,"queryPurchases: BillingClient is not ready");
        }
        logManager.logsForDebugging(TAG,"queryPurchases: SUBS");
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build(), this);
    }

    /**
     * Only logs the response code; the returned purchases are not examined.
     */
    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
        logManager.logsForDebugging(TAG,"onQueryPurchasesResponse: billingResult Response Code::" + billingResult.getResponseCode());
    }

    /**
     * Receives the outcome of each launched purchase flow. Each named case records billing_status
     * before calling a handler, because handledFailedConsumablePurchases reports that field; OK
     * instead hands each purchase to handlePurchase.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        logManager.logsForDebugging(TAG,"onPurchasesUpdated: billingResult Response Code::" + billingResult.getResponseCode());
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        switch (responseCode) {
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                billing_status = responseCode+":FEATURE_NOT_SUPPORTED";
                logManager.logsForError(TAG,"onPurchasesUpdated: " + responseCode + " " + debugMessage);
                handledFailedConsumablePurchases(billingResult,null);
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                billing_status = responseCode+":SERVICE_DISCONNECTED";
                logManager.logsForDebugging(TAG,"onPurchases" + billing_status);
                handledFailedConsumablePurchases(billingResult,null);
                break;
            case BillingClient.BillingResponseCode.OK:
                billing_status = responseCode+":OK";
                logManager.logsForDebugging(TAG,"onPurchases" + billing_status);
                // An OK result with a null list does nothing further, so no completion is reported
                // for it.
                if (null != purchases) {
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase);
                    }
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                billing_status = responseCode+":USER_CANCELED";
                logManager.logsForDebugging(TAG,"onPurchases" + billing_status);
                handledFailedConsumablePurchases(billingResult,null);
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                billing_status = responseCode+":SERVICE_UNAVAILABLE";
                logManager.logsForDebugging(TAG,"onPurchases" + billing_status);
                handledFailedConsumablePurchases(billingResult,null);
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                billing_status = responseCode+":BILLING_UNAVAILABLE";
                logManager.logsForDebugging(TAG,"onPurchases" + billing_status);
                handledFailedConsumablePurchases(billingResult,null);
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                billing_status = responseCode+":ITEM_UNAVAILABLE";
                logManager.logsForDebugging(TAG,"onPurchases" + billing_status);
                handledFailedConsumablePurchases(billingResult,null);
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                billing_status = responseCode+":DEVELOPER_ERROR";
                logManager.logsForDebugging(TAG,"onPurchases" + billing_status);
                // Before reporting a developer error, txnId is copied into the manager's orderId
                // field; this is the only case that does so.
                if(subscriptionManager != null) {
                    subscriptionManager.orderId = txnId;
                }
                handledFailedConsumablePurchases(billingResult,null);
                break;
            case BillingClient.BillingResponseCode.ERROR:
                billing_status = responseCode+":ERROR";
                logManager.logsForDebugging(TAG,"onPurchases" + billing_status);
                logManager.logsForError(TAG,"onPurchasesUpdated: " + responseCode + " " + debugMessage);
                handledFailedConsumablePurchases(billingResult,null);
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                billing_status = responseCode+":ITEM_ALREADY_OWNED";
                logManager.logsForError(TAG,"onPurchasesUpdated: " + responseCode + " " + debugMessage);
                handledFailedConsumablePurchases(billingResult,null);
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                billing_status = responseCode+":ITEM_NOT_OWNED";
                logManager.logsForError(TAG,"onPurchasesUpdated: " + responseCode + " " + debugMessage);
                handledFailedConsumablePurchases(billingResult,null);
                break;
            // Unlisted codes leave billing_status as set by the previous callback, so the failure
            // report carries that older value.
            default:
                handledFailedConsumablePurchases(billingResult,null);
                logManager.logsForDebugging(TAG,"onPurchasesUpdated: " + responseCode + " " + debugMessage);
        }
    }

    /**
     * Ignores purchases that are not in the PURCHASED state, such as pending ones, and makes no
     * completion call for them. Routing uses the stored selectedPack rather than the purchase, so
     * querySkuDetails must have set it first.
     */
    public void handlePurchase(Purchase purchase) {
        if(purchase != null) {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                logManager.logsForDebugging(TAG,"handlePurchase: purchase state " + purchase.getPurchaseState());
                return;
            }
            if (selectedPack.getPackType().equalsIgnoreCase("subscription")) {
                acknowledgePurchase(purchase);
            } else {
                consumePurchase(purchase);
            }
        }
    }

    /**
     * Consumes a one-time purchase so it can be bought again; an OK consume reports success, and
     * any other code reports failure with the purchase attached.
     */
    private void consumePurchase(Purchase purchase) {
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        ConsumeResponseListener listener = (billingResult, ss) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                handledSuccessConsumablePurchases(billingResult,purchase);
            } else {
                handledFailedConsumablePurchases(billingResult,purchase);
            }
        };
        billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Refreshes owned purchases for the stored productType, marks the pack as paid through
     * "googlepay" and reports failure through completePayment using billing_status. Nothing is
     * reported when no pack has been selected.
     */
    private void handledFailedConsumablePurchases(BillingResult billingResult,Purchase purchase) {
        queryPurchases();
        if(selectedPack!=null) {
            selectedPack.setPaymentOption("googlepay");
            // Debounce shared with the other completion paths: a call 600 ms after the previous
            // report returns early without reporting, while one 1500 ms after goes through and
            // resets the timestamp.
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                logManager.logsForDebugging(TAG,"SystemClock.elapsedRealtime() - mLastClickTime" + (SystemClock.elapsedRealtime() - mLastClickTime));
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            subscriptionManager.completePayment(purchase, billing_status, true, txnId, selectedPack);

        }
    }
    /**
     * Same steps as the failure handler, but the status sent to completePayment is the consume
     * response code followed by ":Ok", and the consumed purchase is passed along.
     */
    private void handledSuccessConsumablePurchases(BillingResult billingResult,Purchase purchase) {
        queryPurchases(productType);
        if(selectedPack!=null) {
            selectedPack.setPaymentOption("googlepay");
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                logManager.logsForDebugging(TAG,"SystemClock.elapsedRealtime() - mLastClickTime" + (SystemClock.elapsedRealtime() - mLastClickTime));
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            subscriptionManager.completePayment(purchase, String.valueOf(billingResult.getResponseCode())+":Ok", true, txnId, selectedPack);
            logManager.logsForDebugging(TAG, "onPurchases Updated consumeAsync, purchases token removed: $purchaseToken");
        }
    }

    /**
     * Acknowledges a subscription purchase and reports from the listener: the code followed by
     * ":Ok" on OK, or by ":Failed" otherwise, both under the shared one-second debounce. An
     * already acknowledged purchase is skipped entirely, with no completion call.
     */
    private void acknowledgePurchase(Purchase purchase) {
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        logManager.logsForDebugging(TAG,"Purchase acknowledged :: " + billingResult.getResponseCode());
                        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                            logManager.logsForDebugging(TAG,"SystemClock.elapsedRealtime() - mLastClickTime" + (SystemClock.elapsedRealtime() - mLastClickTime));
                            return;
                        }
                        mLastClickTime = SystemClock.elapsedRealtime();
                        subscriptionManager.completePayment(purchase, String.valueOf(billingResult.getResponseCode())+":Ok", true, txnId, selectedPack);
                    } else {
                        logManager.logsForDebugging(TAG,"Purchase acknowledged 1:: " + billingResult.getResponseCode());
                        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                            logManager.logsForDebugging(TAG,"SystemClock.elapsedRealtime() - mLastClickTime" + (SystemClock.elapsedRealtime() - mLastClickTime));
                            return;
                        }
                        mLastClickTime = SystemClock.elapsedRealtime();
                        subscriptionManager.completePayment(purchase, String.valueOf(billingResult.getResponseCode())+":Failed", true, txnId, selectedPack);
                    }
                }
            };
            // Logged before the async acknowledge, so the listener later reads whatever txnId
            // holds at callback time.
            logManager.logsForDebugging(TAG,"transaction Id :: " + txnId);
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener);
        }
    }

    /**
     * Launches a flow with caller-built params and returns the immediate response code; the
     * not-ready check only logs. The purchase outcome still arrives in onPurchasesUpdated.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!billingClient.isReady()) {
            Log.e(TAG, "launchBillingFlow: BillingClient is not ready");
        }
        BillingResult billingResult = billingClient.launchBillingFlow(activity, params);
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        logManager.logsForDebugging(TAG,"launchBillingFlow: BillingResponse " + responseCode + " " + debugMessage);
        return responseCode;
    }

    /**
     * Same query as queryPurchases(String) but uses the productType stored by querySkuDetails; the
     * failure handler calls this form.
     */
    public void queryPurchases() {
        if (!billingClient.isReady()) {
            Log.e(TAG, "queryPurchases: BillingClient is not ready");
        }
        Log.d(TAG, "queryPurchases: SUBS");
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(productType).build(), this);
    }

    /**
     * Logs the list size and, for a non-null list, the acknowledged versus unacknowledged split;
     * isUnchangedPurchaseList returns false, so the early return is never taken.
     */
    private void processPurchases(List<Purchase> purchasesList) {
        if (null != purchasesList) {
            Log.d(TAG, "processPurchases: " + purchasesList.size() + " purchase(s)");
        } else {
            Log.d(TAG, "processPurchases: with no purchases");
        }

        if (isUnchangedPurchaseList(purchasesList)) {
            Log.d(TAG, "processPurchases: Purchase list has not changed");
            return;
        }
        if (null != purchasesList) {
            logAcknowledgementStatus(purchasesList);
        }
    }

    /**
     * Counts each purchase into exactly one of two tallies; for example two acknowledged and one
     * unacknowledged purchase log acknowledged=2 unacknowledged=1.
     */
    private void logAcknowledgementStatus(List<Purchase> purchasesList) {
        int ack_yes = 0;
        int ack_no = 0;
        for (Purchase purchase : purchasesList) {
            if (purchase.isAcknowledged()) {
                ack_yes++;
            } else {
                ack_no++;
            }
        }
        Log.d(TAG, "logAcknowledgementStatus: acknowledged=" + ack_yes +
                " unacknowledged=" + ack_no);
    }

    /**
     * Returns false for every input, including null.
     */
    private boolean isUnchangedPurchaseList(List<Purchase> purchasesList) {
        // TODO: Optimize to avoid updates with identical data.
        return false;
    }

}
