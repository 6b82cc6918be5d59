/*
 * Tracks whether the ad-removing subscription is active. It asks Google Play Billing for the
 * user's subscriptions, has the matching purchase checked by the app's server through a VerifyTask
 * on one background thread, saves the record in the "map" SharedPreferences and announces the
 * result with a local broadcast. Every method that talks to Play copies the client, context and
 * handler into locals and returns when destroy has cleared them. While not connected, such a
 * method starts a connection and calls itself again once setup succeeds. A lost connection posts
 * retryCheck, which reruns checkSubscription after 1500 ms. VerifyTask and VerifyCallback read the
 * package-visible fields and call back into applyPurchase.
 */
package com.lanrelia.geoobjectmap;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Xml;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Verification result of a purchase signature. savePurchase stores the codes 0, 1 and 2, and
     * fromCode turns any other stored number into NotYet.
     */
    public enum VerificationState { NotYet, Valid, Invalid;

        public int getCode() {
            switch(this) {
                case NotYet: return 0;
                case Valid: return 1;
                case Invalid: return 2;
            }
            // Not reached for the three constants; the compiler still needs a return after a
            // switch over an enum.
            return -1;
        }
        public static VerificationState fromCode(int code) {
            switch(code) {
                case 0: return NotYet;
                case 1: return Valid;
                case 2: return Invalid;
                default: return NotYet;
            }
        }
    }

    /**
     * A purchase as Play reported it, meaning its raw JSON and signature, plus the local
     * verification state. Each JSON-reading method parses purchaseJson anew and falls back to
     * false or null when the JSON is empty or malformed.
     */
    public static class PurchaseRecord {
        public String purchaseJson;
        public String signature;
        public VerificationState state;

        public PurchaseRecord(String purchaseJson_, String signature_, VerificationState state_) {
            purchaseJson = purchaseJson_;
            signature = signature_;
            state = state_;
        }

        /**
         * Compares JSON and signature only and ignores state. It is false when this record has no
         * JSON or no signature, and the argument must not be null.
         */
        public boolean matchesPurchase(PurchaseRecord purchase) {
            return purchaseJson != null &&
                    signature != null &&
                    purchaseJson.equals(purchase.purchaseJson) &&
                    signature.equals(purchase.signature);
        }

        public String getPurchaseToken() {
            if(!TextUtils.isEmpty(purchaseJson)) {
                try {
                    JSONObject jsonObject = new JSONObject(purchaseJson);
                    return jsonObject.getString("purchaseToken");
                } catch(Exception ex) {
                }
            }
            return null;
        }

        /**
         * True only when the JSON holds an "acknowledged" field set to false and the purchase is
         * both purchased and Valid. A JSON without that field yields false, so no acknowledgement
         * is sent for it.
         */
        public boolean needsAcknowledgement() {
            boolean needsAcknowledgement = false;
            if(!TextUtils.isEmpty(purchaseJson)) {
                try {
                    JSONObject jsonObject = new JSONObject(purchaseJson);
                    if(jsonObject.has("acknowledged")) {
                        needsAcknowledgement = isPurchased() && state == VerificationState.Valid && !jsonObject.getBoolean("acknowledged");
                    }
                } catch(Exception ex) {
                }
            }
            return needsAcknowledgement;
        }

        /**
         * The ad-free option counts only for a purchase the server has verified.
         */
        public boolean isDisableAdsOptionEnabled() {
            return isPurchased() && state == VerificationState.Valid;
        }

        /**
         * Reads purchaseState from the JSON and counts only the value 0 as purchased. A missing
         * field throws inside the try and gives false.
         */
        public boolean isPurchased() {
            boolean purchased = false;
            if(!TextUtils.isEmpty(purchaseJson)) {
                try {
                    JSONObject jsonObject = new JSONObject(purchaseJson);
                    purchased = jsonObject.getInt("purchaseState") == 0;
                } catch(Exception ex) {
                }
            }
            return purchased;
        }

        @Override
        public boolean equals(Object obj) {
            // Unlike matchesPurchase, this also compares state. applyPurchase therefore re-saves a
            // record whose JSON is unchanged but whose state moved, for example from NotYet to
            // Valid.
            return obj != null && obj instanceof PurchaseRecord && matchesPurchase((PurchaseRecord)obj) && state == ((PurchaseRecord)obj).state;
        }
    }

    /**
     * VerifyTask reads context, client and handler directly, and destroy sets them to null.
     * Callers copy them into locals before the null check so that one read serves the whole
     * method.
     */
    Context context;
    volatile BillingClient billingClient;
    Handler mainHandler;

    /**
     * Read and written through the synchronized isConnected and setConnected, from both the
     * caller's thread and billing callbacks.
     */
    private volatile boolean connected;
    private ExecutorService executor;
    /**
     * Holds the most recent verification submitted; a new submission cancels it first.
     */
    private Future<?> pendingVerification;

    public BillingManager(Context context_) {
        connected = false;
        mainHandler = new Handler(Looper.getMainLooper());

        context = context_;
        BillingClient.Builder builder = BillingClient.newBuilder(context);
        builder.enablePendingPurchases();
        builder.setListener(this);
        billingClient = builder.build();
        destroyed = false;
    }

    /**
     * Posted on the main handler 1500 ms after any connection listener sees a disconnect; destroy
     * removes it.
     */
    private Runnable retryCheck = new Runnable() {
        @Override
        public void run() {
            checkSubscription();
        }
    };

    @Override
    public void onPurchasesUpdated(BillingResult result, @Nullable List<Purchase> purchases) {
    }

    /**
     * Fallback when Play can't be asked: the saved record is re-verified instead. With nothing
     * saved, that record has null JSON and signature and state NotYet.
     */
    private void restoreSavedVerification() {
        final Context ctx = context;
        final BillingClient client = billingClient;
        final Handler handler = mainHandler;

        if(client != null && ctx != null && handler != null) {
            BillingManager.PurchaseRecord purchase = BillingManager.loadSavedPurchase(ctx);
            verifyPurchaseAsync(purchase);
        }
    }

    /**
     * Never returns null. Missing keys give null JSON and signature and the NotYet code.
     */
    public static BillingManager.PurchaseRecord loadSavedPurchase(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("map", 0);

        String purchaseJson = preferences.getString("json_of_subscribed_disable_ads_option", null);
        String signature = preferences.getString("signature_of_json_of_subscribed_disable_ads_option", null);
        BillingManager.VerificationState state = BillingManager.VerificationState.fromCode(preferences.getInt("verification_satate_of_disable_ads_option_signature", BillingManager.VerificationState.NotYet.getCode()));

        return new BillingManager.PurchaseRecord(purchaseJson, signature, state);
    }

    /**
     * commit writes synchronously and reports whether it succeeded. purchase.state must not be
     * null because its code is stored.
     */
    public static boolean savePurchase(Context context, BillingManager.PurchaseRecord purchase) {
        SharedPreferences preferences_ = context.getSharedPreferences("map", 0);
        SharedPreferences.Editor editor = preferences_.edit();
        editor.putString("json_of_subscribed_disable_ads_option", purchase.purchaseJson);
        editor.putString("signature_of_json_of_subscribed_disable_ads_option", purchase.signature);
        editor.putInt("verification_satate_of_disable_ads_option_signature", purchase.state.getCode());
        return editor.commit();
    }

    /**
     * Removes all three keys; checkSubscription calls this when Play lists no matching
     * subscription.
     */
    public static boolean clearSavedPurchase(Context context) {
        SharedPreferences preferences_ = context.getSharedPreferences("map", 0);
        SharedPreferences.Editor editor = preferences_.edit();
        editor.remove("json_of_subscribed_disable_ads_option");
        editor.remove("signature_of_json_of_subscribed_disable_ads_option");
        editor.remove("verification_satate_of_disable_ads_option_signature");
        return editor.commit();
    }

    public void acknowledgePurchase(final String purchaseToken) {
        final BillingClient billingClient_ = billingClient;
        final Context context_ = context;
        final Handler mainHandler_ = mainHandler;

        if(billingClient_ != null && context_ != null && mainHandler_ != null) {
            // When not connected, the method connects first and calls itself again after a
            // successful setup, which then takes the acknowledge branch. A failed setup drops the
            // request.
            if (!isConnected()) {
                billingClient_.startConnection(new BillingClientStateListener() {

                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == 0) {
                            setConnected(true);
                            acknowledgePurchase(purchaseToken);
                        } else {
                            setConnected(false);
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        // The retry reruns checkSubscription, not this method. That check
                        // acknowledges again through applyPurchase if Play's fresh JSON still
                        // shows the purchase unacknowledged.
                        setConnected(false);
                        if(retryCheck != null) {
                            mainHandler_.postDelayed(retryCheck, 1500);
                        }
                    }
                });
            } else {
                AcknowledgePurchaseParams.Builder ack = AcknowledgePurchaseParams.newBuilder();
                ack.setPurchaseToken(purchaseToken);
                billingClient_.acknowledgePurchase(ack.build(), new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                        billingResult.getResponseCode();
                    }
                });
            }
        }
    }

    /**
     * Returns at the first success or error start tag. Success gives Valid, an error whose
     * error_code is invalid_signature gives Invalid, and an error with any other code gives
     * NotYet. A reply with neither tag also gives NotYet, so a later check asks the server again.
     */
    protected BillingManager.VerificationState parseVerification(InputStream stream) throws IOException, XmlPullParserException {
        BillingManager.VerificationState state = BillingManager.VerificationState.NotYet;

        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(stream, "UTF-8");
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String name = parser.getName();
                    if (name.equals("success")) {
                        state = BillingManager.VerificationState.Valid;
                        return state;
                    } else if (name.equals("error")) {
                        String errorCode = parser.getAttributeValue(null, "error_code");
                        if ("invalid_signature".equals(errorCode))
                            state = BillingManager.VerificationState.Invalid;
                        else
                            state = BillingManager.VerificationState.NotYet;
                        return state;
                    }
                    break;
            }
            eventType = parser.next();
        }
        return state;
    }

    /**
     * cancel(true) interrupts the worker thread, and VerifyTask skips posting its callback when it
     * sees the interrupt flag set. A finished or already cancelled task is left alone.
     */
    public void cancelPendingVerification() {
        Future<?> pendingVerification_ = pendingVerification;
        if(pendingVerification_ != null && !pendingVerification_.isCancelled() && !pendingVerification_.isDone()) {
            pendingVerification_.cancel(true);
        }
    }

    /**
     * Fetches the user's subscriptions from Play, picks the one for the ad-free SKU and hands it
     * to verifyPurchaseAsync. When Play can't answer, it re-verifies the saved record. When Play
     * answers with no match, it clears the saved record and broadcasts inactive.
     */
    public void checkSubscription() {
        final BillingClient billingClient_ = billingClient;
        final Context context_ = context;
        final Handler mainHandler_ = mainHandler;

        if (billingClient_ != null && context_ != null && mainHandler_ != null) {
            final String sku = getSubscriptionSku(context_);
            // An empty SKU resource means there is nothing to check, so listeners hear inactive
            // with NotYet and Play is never contacted.
            if (TextUtils.isEmpty(sku)) // return state: unknown
            {
                broadcastState(context_, false, BillingManager.VerificationState.NotYet);
                return;
            }

            if (!isConnected()) {
                billingClient_.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == 0) {
                            setConnected(true);
                            checkSubscription();
                        } else {
                            setConnected(false);
                            restoreSavedVerification();
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        setConnected(false);
                        if(retryCheck != null) {
                            mainHandler_.postDelayed(retryCheck, 1500);
                        }
                    }
                });
            } else {
                BillingResult result = billingClient_.isFeatureSupported("subscriptions");
                if(result.getResponseCode() == 0) {
                    // This call returns its result directly instead of through a listener, so the
                    // lookup runs on the caller's thread.
                    Purchase.PurchasesResult result_ = billingClient_.queryPurchases("subs");
                    if(result_.getResponseCode() != 0) {
                        restoreSavedVerification();
                        return;
                    }
                    BillingManager.PurchaseRecord purchase = null;
                    List<Purchase> purchases = result_.getPurchasesList();
                    if(purchases != null) {
                        // The first purchase listing the SKU wins. Its state starts as NotYet, and
                        // VerifyTask replaces that with the saved state when the JSON and
                        // signature match the saved copy.
                        for(Purchase record : purchases) {
                            if(record.getSkus().contains(sku)) {
                                purchase = new BillingManager.PurchaseRecord(record.getOriginalJson(), record.getSignature(), BillingManager.VerificationState.NotYet);
                                break;
                            }
                        }
                    }
                    if(purchase == null) // Not purchased
                    {
                        // Play answered and holds no matching subscription, so the saved record is
                        // dropped and listeners hear inactive.
                        clearSavedPurchase(context_);
                        broadcastState(context_, false, BillingManager.VerificationState.NotYet);
                        return;
                    }
                    verifyPurchaseAsync(purchase);
                } else {
                    restoreSavedVerification();
                }
            }
        }
    }

    /**
     * Looks up store details for one SKU. The listener gets a built error result with a null list
     * in two cases: code 6 when a field is null after destroy, and code 2 when setup fails.
     * Otherwise it gets the billing client's own response.
     */
    public void querySkuDetails(final String skuType, final String sku, final SkuDetailsResponseListener listener) {
        final BillingClient billingClient_ = billingClient;
        final Context context_ = context;
        final Handler mainHandler_ = mainHandler;

        if(billingClient_ != null && context_ != null && mainHandler_ != null) {
            if (!isConnected()) {
                billingClient_.startConnection(new BillingClientStateListener() {

                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == 0) {
                            setConnected(true);
                            querySkuDetails(skuType, sku, listener);
                        } else {
                            setConnected(false);
                            BillingResult.Builder errorResult = BillingResult.newBuilder();
                            errorResult.setResponseCode(2);  // SERVICE_UNAVAILABLE
                            errorResult.setDebugMessage("App Inside Error");
                            listener.onSkuDetailsResponse(errorResult.build(), null);
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        setConnected(false);
                        if(retryCheck != null) {
                            mainHandler_.postDelayed(retryCheck, 1500);
                        }
                    }
                });
                // Stop here; the recursive call after setup sends the query.
                return;
            }
            List<String> skus = new ArrayList<String>();
            skus.add(sku);
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setType(skuType);
            params.setSkusList(skus);
            billingClient_.querySkuDetailsAsync(params.build(), listener);
            return;
        }
        BillingResult.Builder errorResult = BillingResult.newBuilder();
        errorResult.setResponseCode(6);  // ERROR
        errorResult.setDebugMessage("App Inside Error");
        listener.onSkuDetailsResponse(errorResult.build(), null);
    }

    private boolean destroyed;

    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * Order matters here. shutdownNow interrupts a running verification, the retry is removed
     * while mainHandler is still set, and disconnectBilling reads billingClient before it is
     * cleared. Nulling the fields last makes later callbacks and VerifyTask return early.
     */
    public void destroy() {
        destroyed = true;
        if(executor != null) {
            executor.shutdownNow();
        }
        if(mainHandler != null) {
            mainHandler.removeCallbacks(retryCheck);
        }
        disconnectBilling();

        executor = null;
        billingClient = null;
        context = null;
        mainHandler = null;
    }

    /**
     * Ends the connection only while one is marked open, so a second call does nothing.
     */
    private void disconnectBilling() {
        BillingClient billingClient_ = billingClient;
        if(billingClient_ != null && isConnected()) {
            billingClient_.endConnection();
            setConnected(false);
        }
    }

    /**
     * The SKU comes from a string resource. An empty value turns off both checkSubscription and
     * queryFreeTrial.
     */
    private String getSubscriptionSku(Context context) {
        String sku = context.getString(StringResources.inapp_billing_sku_id_disable_ads_subscription);
        return sku;
    }

    private synchronized boolean isConnected() {
        return connected;
    }

    private synchronized void setConnected(boolean connected_) {
        connected = connected_;
    }

    /**
     * Runs on the main thread through VerifyCallback, or on the verification thread when
     * VerifyTask finds the record already Valid. It saves only when JSON, signature or state
     * differ from the saved copy, acknowledges a Valid purchase that is not yet acknowledged, and
     * always broadcasts. Example: a record with purchaseState 0, state Valid and acknowledged
     * false is saved, its token is acknowledged, and it is broadcast as enabled with Valid.
     */
    protected void applyPurchase(final Context context_, BillingManager.PurchaseRecord purchase) {
        BillingManager.PurchaseRecord existingPurchase = BillingManager.loadSavedPurchase(context_);
        if (!purchase.equals(existingPurchase)) {
            BillingManager.savePurchase(context_, purchase);
        }
        if (purchase.needsAcknowledgement()) {
            String purchaseToken = purchase.getPurchaseToken();
            if (purchaseToken != null) {
                acknowledgePurchase(purchaseToken);
            }
        }
        BillingManager.broadcastState(context_, purchase.isDisableAdsOptionEnabled(), purchase.state);
    }

    /**
     * Only the latest record gets verified. The previous task is cancelled before the new one is
     * queued on the lazily created single-thread executor.
     */
    public void verifyPurchaseAsync(final BillingManager.PurchaseRecord purchaseArg) {
        if (executor == null)
            executor = Executors.newSingleThreadExecutor();
        cancelPendingVerification();

        pendingVerification = executor.submit(new VerifyTask(this, purchaseArg));
    }

    /**
     * Receivers get the boolean extra plus the state enum as a Serializable extra, delivered
     * through LocalBroadcastManager within this app's process.
     */
    public static void broadcastState(Context context, boolean active, BillingManager.VerificationState state) {
        Intent intent = new Intent("disable_ads_option_state_announce");
        intent.putExtra("is_disable_ads_option_enabled", active);
        intent.putExtra("verification_state_of_purchase_signature", state);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Stores, under the free-trial key, whether Play's subscription history holds any record for
     * the ad-free SKU. Nothing is written when the SKU is empty, subscriptions are unsupported or
     * the history query fails.
     */
    public void queryFreeTrial() {
        final Context context_ = context;
        final BillingClient billingClient_ = billingClient;
        final Handler mainHandler_ = mainHandler;
        if (billingClient_ == null || context_ == null || mainHandler_ == null) {
            return;
        }

        final String sku = getSubscriptionSku(context_);
        if(TextUtils.isEmpty(sku)) {
            return;
        }

        if(!isConnected()) {
            billingClient_.startConnection(new BillingClientStateListener() {

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if(billingResult.getResponseCode() == 0) {
                        setConnected(true);
                        queryFreeTrial();
                    } else {
                        setConnected(false);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    setConnected(false);
                    if(retryCheck != null) {
                        mainHandler_.postDelayed(retryCheck, 1500);
                    }
                }
            });
        } else {
            BillingResult result = billingClient_.isFeatureSupported("subscriptions");
            if(result.getResponseCode() == 0) {
                billingClient_.queryPurchaseHistoryAsync("subs", new PurchaseHistoryResponseListener() {

                    @Override
                    public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
                        if(billingResult.getResponseCode() != 0) {
                            return;
                        }
                        BillingManager.PurchaseRecord purchase = null;
                        List<PurchaseHistoryRecord> purchases = list;
                        if(purchases != null) {
                            for(PurchaseHistoryRecord record : purchases) {
                                if(record.getSkus().contains(sku)) {
                                    purchase = new BillingManager.PurchaseRecord(record.getOriginalJson(), record.getSignature(), BillingManager.VerificationState.NotYet);
                                    break;
                                }
                            }
                        }
                        // Example: a history with one record listing the SKU stores true, while an
                        // empty or null history stores false.
                        boolean isFreeTrialNotAvailableForThisUser = purchase != null;
                        SharedPreferences preferences_ = context_.getSharedPreferences("map", 0);
                        SharedPreferences.Editor editor = preferences_.edit();
                        editor.putBoolean("is_free_trial_of_disable_ads_option_confirmed_not_available_for_this_user", isFreeTrialNotAvailableForThisUser);
                        editor.commit();
                    }
                });
            }
        }
    }
}
