/*
 * Lets the user buy or give up an ad-removal subscription through Google Play Billing. onStart
 * connects the billing client. A successful setup reads owned subscriptions to set the buttons and
 * queries product details to fill in the price and free-trial text. A disconnect resets the view
 * and retries 1.5 seconds later. Subscribe queries the product details again and launches the
 * purchase flow, whose outcome returns through onPurchasesUpdated and rereads the purchase state,
 * while cancelling asks for confirmation and then opens the Play Store app. A synchronized
 * connected flag is checked before each billing request, and error and progress dialogs are posted
 * to the UI thread so billing callbacks can show them.
 */
package com.lanrelia.geoobjectmap;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.ironsource.mediationsdk.IronSource;

import java.util.ArrayList;
import java.util.List;

/**
 * An Activity for users to subscribe Disable Ads program
 */

public class DisableAdsActivity extends FragmentActivity implements PurchasesUpdatedListener,
        View.OnClickListener, ProgressDialogFragment.ProgressCancelListener,
        YesNoDialogFragment.YesNoDialogListener, EulaDialogFragment.EulaListener {
    /**
     * Tag under which the loading dialog is added to the fragment manager; the show and hide
     * methods switch on it and do nothing for any other tag.
     */
    protected static final String TAG_PROGRESS_DIALOG_FOR_INITIAL_LOADING = "tag_progress_dialog_for_initial_loading";
    /**
     * Tag of the unsubscribe confirmation; onYesNoDialogYes compares against it, so only this
     * dialog opens the Play Store.
     */
    protected static final String TAG_YES_NO_DIALOG_FOR_UNSUBSCRIBE = "tag_yes_no_dialog_for_unsubscribe";

    /**
     * Result of reading owned purchases. setViewStateBySubscriptionState maps each value to the
     * visibility and enabled state of the two buttons, and Unknown is used whenever the client is
     * not connected or a query fails, which leaves subscribing disabled.
     */
    public enum SubscriptionState { Subscribed, SubscribedButNotAutoRenewing, NotSubscribed, Unknown };

    protected TextView textViewDescription;
    protected TextView textViewAlreadySubscribed;
    protected Button buttonSubscribe;
    protected Button buttonCancelSubscription;
    protected TextView textViewEULALink;
    protected TextView textViewAnnotation;

    /**
     * Created in onCreate and destroyed and nulled in onDestroy; in this activity it is only asked
     * to queryFreeTrial after each purchase update.
     */
    protected BillingManager disableAdsOptionStateManager;

    protected com.android.billingclient.api.BillingClient mBillingClient;
    /**
     * Written from the billing connection callbacks and read before every billing request;
     * volatile plus the synchronized accessors keep reads consistent across threads.
     */
    protected volatile boolean billingClientConnected = false;
    /**
     * Built once in onCreate as non-cancelable, then added and removed as a fragment around each
     * connection attempt.
     */
    protected ProgressDialogFragment progressDialogForInitialLoading;
    /**
     * Main-looper handler used only to schedule reconnectRunnable; onDestroy removes pending posts
     * so no reconnect runs after the activity is gone.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Posted 1500 ms after the billing service disconnects, retrying the connection through
     * connectBillingClient.
     */
    protected Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            connectBillingClient();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutResources.activity_disable_ads);

        setTitle(StringResources.disable_ads_subscription);

        progressDialogForInitialLoading = ProgressDialogFragment.newInstance(this, getString(StringResources.loading));
        progressDialogForInitialLoading.setCancelable(false);

        // Pending purchases are enabled and this activity is the purchases-updated listener, so
        // results of launchBillingFlow arrive in onPurchasesUpdated.
        com.android.billingclient.api.BillingClient.Builder builder = com.android.billingclient.api.BillingClient.newBuilder(this);
        builder.enablePendingPurchases();
        builder.setListener(this);
        mBillingClient = builder.build();

        disableAdsOptionStateManager = new BillingManager(this);

        textViewDescription = (TextView) findViewById(IdResources.activity_disableAds_TextView_description);
        textViewAlreadySubscribed = (TextView) findViewById(IdResources.activity_disableAds_TextView_alreadySubscribed);

        buttonSubscribe = (Button) findViewById(IdResources.activity_disableAds_Button_subscribe);
        buttonSubscribe.setOnClickListener(this);

        buttonCancelSubscription = (Button) findViewById(IdResources.activity_disableAds_Button_cancelSubscription);
        buttonCancelSubscription.setOnClickListener(this);

        textViewEULALink = (TextView) findViewById(IdResources.activity_disableAds_TextView_eulaLink);
        String appEula = getString(StringResources.eula);
        String text = getString(StringResources.please_see_xxx_details_of_purchasing_options, appEula);
        // Only the EULA name inside the sentence becomes a link, and it opens the EULA dialog with
        // justForViewingRating set to true.
        LinkText.linkify(textViewEULALink, text, appEula, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEULADialog(true);
            }
        });
        textViewAnnotation = (TextView) findViewById(IdResources.activity_disableAds_TextView_annotation);

        // Start with the subscribe button disabled and the placeholder price until billing
        // answers; the real state is filled in after onStart connects.
        setViewStateBySubscriptionState(SubscriptionState.Unknown);
        setViewStateByOptionDetails(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending reconnect first, otherwise it could call connectBillingClient on a
        // destroyed activity after endConnection.
        handler.removeCallbacks(reconnectRunnable);
        disconnectBillingClient();
        disableAdsOptionStateManager.destroy();
        disableAdsOptionStateManager = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so returning from the Play Store rereads purchases; an already
        // connected client only refreshes the purchase state.
        connectBillingClient();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwards resume to the IronSource SDK, paired with the onPause call below.
        IronSource.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        IronSource.onPause(this);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();

        if (viewId == IdResources.activity_disableAds_Button_subscribe) {
            startBillingFlow();
        }
        else if (viewId == IdResources.activity_disableAds_Button_cancelSubscription) {
            startUnsubscribeFlow();
        }
    }

    @Override
    public void onClickEULADialogButton(boolean needsRatingInput, String tagOfFragment) {
        // Agreement is recorded in the "map" preferences only when needsRatingInput is false;
        // commit writes synchronously before returning.
        if (!needsRatingInput) {
            SharedPreferences sharedPreferences = getSharedPreferences("map", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("is_eula_2.0_agreed", true);
            editor.commit();
        }
    }

    @Override
    public void onProgressCancel(String tagOfFragment) {

    }

    @Override
    public void onYesNoDialogYes(YesNoDialogFragment fragment, String tagOfFragment) {
        // The same listener serves any yes/no dialog, so the tag decides; only the unsubscribe
        // confirmation leads to the Play Store, and No does nothing.
        if (TAG_YES_NO_DIALOG_FOR_UNSUBSCRIBE.equals(tagOfFragment)) {
            gotoGooglePlayStoreApp();
        }
    }

    @Override
    public void onYesNoDialogNo(YesNoDialogFragment fragment, String tagOfFragment) {

    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        billingResult.getResponseCode();

        // no matter what the result is, try to find its current state.
        getAndAffectPurchaseState(true);
        // After rereading the purchase state with alerts enabled, the state manager is asked to
        // query the free trial; the price text is not refreshed here.
        disableAdsOptionStateManager.queryFreeTrial();
    }

    /**
     * Entry point for each connection attempt, from onStart and from reconnectRunnable. With no
     * client it does nothing, and with a live connection it only rereads purchases. Otherwise it
     * shows the loading dialog and starts an asynchronous connection whose callbacks hide it.
     */
    protected void connectBillingClient() {
        if (mBillingClient == null) {
            return;
        }

        if (isBillingClientConnected()) {
            getAndAffectPurchaseState(true);
            return;
        }

        showProgressDialogForInitialLoading(TAG_PROGRESS_DIALOG_FOR_INITIAL_LOADING);

        mBillingClient.startConnection(new com.android.billingclient.api.BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                hideProgressDialogForInitialLoading(TAG_PROGRESS_DIALOG_FOR_INITIAL_LOADING);

                // 0 is the billing library's OK response code. On success purchases are read with
                // alerts, and the price is loaded silently (false), so a missing product only
                // leaves the placeholder text.
                if (billingResult.getResponseCode() == 0) {
                    setBillingClientConnected(true);

                    getAndAffectPurchaseState(true);
                    getAndAffectItemPrice(false);
                }
                else {
                    // A failed setup marks the client disconnected, so every later billing request
                    // stops at its connection check, and shows an error; no retry is scheduled on
                    // this path, only on disconnect.
                    setBillingClientConnected(false);
                    setViewStateBySubscriptionState(SubscriptionState.Unknown);
                    showErrorDialog(StringResources.unable_to_connect_to_google_play_billing_service);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // disconnected
                hideProgressDialogForInitialLoading(TAG_PROGRESS_DIALOG_FOR_INITIAL_LOADING);

                // The flag is cleared before the view is reset so any request made meanwhile fails
                // its check; each disconnect posts one reconnect 1500 ms later.
                setBillingClientConnected(false);
                setViewStateBySubscriptionState(SubscriptionState.Unknown);

                // try to reconnect
                handler.postDelayed(reconnectRunnable, 1500);
            }
        });
    }

    /**
     * Ends the connection only when the flag says connected, then clears the flag so later
     * requests stop at their check.
     */
    protected void disconnectBillingClient() {
        if (mBillingClient != null && isBillingClientConnected())
        {
            mBillingClient.endConnection();
            setBillingClientConnected(false);
        }
    }

    /**
     * Loads the product details for the subscription id and, when the response contains that id,
     * fills in the price and description. Connection or feature-support errors become dialogs only
     * when showAlertToUserIfError is true; a null or non-matching response changes nothing.
     */
    protected void getAndAffectItemPrice(boolean showAlertToUserIfError) {
        if (!isBillingClientConnected()) {
            if (showAlertToUserIfError)
                showErrorDialog(StringResources.unable_to_connect_to_google_play_billing_service);
            return;
        }

        // A non-zero code means subscriptions cannot be used on this device's billing service, so
        // no query is made.
        if (mBillingClient.isFeatureSupported("subscriptions").getResponseCode() != 0) {
            if (showAlertToUserIfError)
                showErrorDialog(StringResources.unable_to_use_subscription_in_google_play_billing_service);
            return;
        }

        // Retrieve the sku ids
        final String skuId = getSkuIdOfDisablingAdsSubscription();

        List<String> skuIds = new ArrayList<>();
        skuIds.add(skuId);

        SkuDetailsParams.Builder querySkuDetailsBuilder = SkuDetailsParams.newBuilder();
        querySkuDetailsBuilder.setType("subs");
        querySkuDetailsBuilder.setSkusList(skuIds);
        SkuDetailsParams querySkuDetailsRequest = querySkuDetailsBuilder.build();

        mBillingClient.querySkuDetailsAsync(querySkuDetailsRequest, new com.android.billingclient.api.SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                // The response code is not checked; only the first list entry with exactly this id
                // is used.
                if (skuDetailsList != null) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        if (skuId.equals(skuDetails.getSku())) {
                            // set view
                            setViewStateByOptionDetails(skuDetails);
                            break;
                        }
                    }
                }
            }
        });
    }

    /**
     * Reads owned subscriptions synchronously from the client and turns them into a
     * SubscriptionState for the view. Each failing step (not connected, subscriptions unsupported,
     * non-zero query code) sets Unknown and shows a dialog only if showAlertToUserIfError is true.
     */
    protected void getAndAffectPurchaseState(boolean showAlertToUserIfError) {
        if (!isBillingClientConnected()) {
            setViewStateBySubscriptionState(SubscriptionState.Unknown);
            if (showAlertToUserIfError)
                showErrorDialog(StringResources.unable_to_connect_to_google_play_billing_service);
            return;
        }

        if (mBillingClient.isFeatureSupported("subscriptions").getResponseCode() != 0) {
            setViewStateBySubscriptionState(SubscriptionState.Unknown);
            if (showAlertToUserIfError)
                showErrorDialog(StringResources.unable_to_use_subscription_in_google_play_billing_service);
            return;
        }

        Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases("subs");
        if (purchasesResult.getResponseCode() != 0) {
            setViewStateBySubscriptionState(SubscriptionState.Unknown);
            if (showAlertToUserIfError)
                showErrorDialog(StringResources.unknown_error_occurred_at_inapp_billing);
            return;
        }

        // Process the result.
        List<Purchase> purchaseList = purchasesResult.getPurchasesList();

        final String skuId = getSkuIdOfDisablingAdsSubscription();

        // With a null list or no purchase whose SKUs hold the subscription id, the state is
        // NotSubscribed. The first matching purchase decides the state, and any later ones are
        // ignored.
        SubscriptionState state = SubscriptionState.NotSubscribed;

        if (purchaseList != null) {
            for (Purchase purchase : purchaseList) {
                // Example: a list with one purchase whose SKUs contain the id and whose
                // isAutoRenewing is false yields SubscribedButNotAutoRenewing, so the subscribe
                // button offers subscribing again and the cancel button is hidden.
                if (purchase.getSkus().contains(skuId)) {
                    if (purchase.isAutoRenewing()) {
                        // auto renewing
                        state = SubscriptionState.Subscribed;
                    }
                    else {
                        // not auto renewing
                        state = SubscriptionState.SubscribedButNotAutoRenewing;
                    }

                    break;
                }
            }
        }

        setViewStateBySubscriptionState(state);
    }

    /**
     * Tries the Play Store app's main page first. If no activity handles that, it tries this app's
     * details page, and if that also fails it shows a not-found error. Both intents are pinned to
     * the com.android.vending package, so no other app resolves them.
     */
    protected void gotoGooglePlayStoreApp() {
        // start play store program
        try {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse("https://play.google.com/store/"));
            marketIntent.setPackage("com.android.vending");
            startActivity(marketIntent);
        }
        catch(ActivityNotFoundException exception) {
            // not found

            // try to go to current package market
            try {
                String packageName = getPackageName();
                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                marketIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                marketIntent.setPackage("com.android.vending");
                startActivity(marketIntent);
            }
            catch(ActivityNotFoundException exception1)
            {
                // not found
                showErrorDialog(StringResources.google_play_store_app_not_found);
            }
        }
    }

    /**
     * Removal is posted to the UI thread because it is called from billing callbacks, and
     * commitAllowingStateLoss lets it run even after state is saved. Unknown tags are ignored.
     */
    protected void hideProgressDialogForInitialLoading(final String tagOfFragment) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (tagOfFragment) {
                    case TAG_PROGRESS_DIALOG_FOR_INITIAL_LOADING:
                        if (progressDialogForInitialLoading != null) {
                            getSupportFragmentManager().beginTransaction()
                                    .remove(progressDialogForInitialLoading)
                                    .commitAllowingStateLoss();
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Synchronized accessors for the connected flag, which is shared by the billing callbacks and
     * UI code.
     */
    protected synchronized boolean isBillingClientConnected() {
        return billingClientConnected;
    }

    protected synchronized void setBillingClientConnected(boolean connected) {
        billingClientConnected = connected;
    }

    /**
     * Fills the description and annotation from product details. Details are used only when the id
     * matches, the price is non-empty, the type is "subs" and the period is "P1M", the ISO 8601
     * form of one month. Otherwise the placeholder price goes into the description with no trial
     * text, and the annotation is cleared.
     */
    protected void setViewStateByOptionDetails(SkuDetails skuDetails) {
        String strPrice = "";
        String strDescription = "";
        String strAnnotation = "";

        if (skuDetails != null && skuDetails.getSku().equals(getSkuIdOfDisablingAdsSubscription())
                && !TextUtils.isEmpty(skuDetails.getPrice())
                && "subs".equals(skuDetails.getType()) && "P1M".equals(skuDetails.getSubscriptionPeriod())) {
            // check free trial
            SharedPreferences sharedPreferences = getSharedPreferences("map", MODE_PRIVATE);
            // The preference flag means the trial was confirmed unavailable, so eligibility is its
            // negation and defaults to true when the flag was never set.
            boolean isFreeTrialAvailableForThisUser =
                    !sharedPreferences.getBoolean("is_free_trial_of_disable_ads_option_confirmed_not_available_for_this_user", false);

            strPrice = skuDetails.getPrice();

            String introductoryPricePeriodString = "";
            if(isFreeTrialAvailableForThisUser) {
                try {
                    // Example: with a non-empty trial period and an eligible user, the first
                    // format argument becomes two newlines plus the trial text built from the
                    // formatted period, and the annotation gets a newline plus the trial note. If
                    // formatting throws, the trial text stays empty but eligibility remains true,
                    // so the annotation is still added.
                    String introductoryPricePeriodZeroString = skuDetails.getFreeTrialPeriod();
                    if (!TextUtils.isEmpty(introductoryPricePeriodZeroString)) {
                        isFreeTrialAvailableForThisUser = true;

                        String introductoryPricePeriodString1 = PeriodFormatter.formatPeriod(this, introductoryPricePeriodZeroString);

                        introductoryPricePeriodString = "\n\n" + getString(StringResources.desc_of_free_trial_of_subscription, introductoryPricePeriodString1);
                    }
                }
                catch (Exception exception) {
                    // leave the free trial description out
                }
            }

            // The description format takes the trial text first and the price second; an
            // ineligible user gets "" in place of the trial text.
            strDescription = isFreeTrialAvailableForThisUser
                    ? getString(StringResources.description_of_disable_ads_subscription
                    , introductoryPricePeriodString, strPrice)
                    : getString(StringResources.description_of_disable_ads_subscription
                    , "", strPrice);

            // The annotation needs both a non-empty free trial period and an eligible user. Otherwise it
            // is cleared to "".
            if (!TextUtils.isEmpty(skuDetails.getFreeTrialPeriod()) && isFreeTrialAvailableForThisUser) {
                strAnnotation += "\n" + getString(StringResources.desc_of_free_trial_of_subscription_annotation);
            }
        }
        else {
            strPrice = getString(StringResources.alternative_text_for_price_of_disable_ads_subscription);

            strDescription = getString(StringResources.description_of_disable_ads_subscription, "", strPrice);
        }

        textViewDescription.setText(strDescription);
        textViewAnnotation.setText(strAnnotation);
    }
    /**
     * Subscribed returns early, so the cancel button stays visible and enabled. Every other state
     * falls out of the switch, which hides and disables it. Unknown and NotSubscribed look the
     * same except that the subscribe button is disabled for Unknown.
     */
    protected void setViewStateBySubscriptionState(SubscriptionState subscriptionState) {
        switch(subscriptionState)
        {
            case Subscribed:
                textViewAlreadySubscribed.setText(StringResources.you_have_already_subscribed_disable_ads);
                textViewAlreadySubscribed.setVisibility(View.VISIBLE);

                buttonSubscribe.setVisibility(View.GONE);
                buttonSubscribe.setText(StringResources.subscribe_disable_ads);
                buttonSubscribe.setEnabled(false);

                buttonCancelSubscription.setVisibility(View.VISIBLE);
                buttonCancelSubscription.setEnabled(true);
                return;
            case SubscribedButNotAutoRenewing:
                textViewAlreadySubscribed.setText(StringResources.you_have_already_unsubscribed_disable_ads);
                textViewAlreadySubscribed.setVisibility(View.VISIBLE);

                buttonSubscribe.setVisibility(View.VISIBLE);
                buttonSubscribe.setText(StringResources.subscribe_disable_ads_agin);
                buttonSubscribe.setEnabled(true);
                break;
            case NotSubscribed:
                textViewAlreadySubscribed.setText(StringResources.you_have_already_subscribed_disable_ads);
                textViewAlreadySubscribed.setVisibility(View.GONE);

                buttonSubscribe.setVisibility(View.VISIBLE);
                buttonSubscribe.setText(StringResources.subscribe_disable_ads);
                buttonSubscribe.setEnabled(true);
                break;
            default:
                textViewAlreadySubscribed.setText(StringResources.you_have_already_subscribed_disable_ads);
                textViewAlreadySubscribed.setVisibility(View.GONE);

                buttonSubscribe.setVisibility(View.VISIBLE);
                buttonSubscribe.setText(StringResources.subscribe_disable_ads);
                buttonSubscribe.setEnabled(false);
                break;
        }

        buttonCancelSubscription.setVisibility(View.GONE);
        buttonCancelSubscription.setEnabled(false);
    }

    /**
     * If show throws, the same dialog is retried once 1000 ms later on the main looper, added
     * under an empty tag with commitAllowingStateLoss.
     */
    protected void showEULADialog(boolean justForViewingRating) {
        EulaDialogFragment dialogFragment = new EulaDialogFragment(
                justForViewingRating,
                this);

        try {
            dialogFragment.show(getSupportFragmentManager(), "");
        }
        catch (Exception exception) {
            // try postponing to show this dialog.
            new Handler(getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    getSupportFragmentManager().beginTransaction()
                            .add(dialogFragment, "")
                            .show(dialogFragment)
                            .commitAllowingStateLoss();
                }
            }, 1000);
        }
    }

    /**
     * Resolves the string resource id and delegates to the String overload.
     */
    protected void showErrorDialog(int errorMessageId) {
        showErrorDialog(getString(errorMessageId));
    }

    /**
     * Posts to the UI thread so billing callbacks can call it. Each call adds a new dialog under
     * the tag "error_dialog", and commitAllowingStateLoss lets it run after state is saved.
     */
    protected void showErrorDialog(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertMessageDialog dialogFragment = AlertMessageDialog.newInstance(
                        getString(StringResources.error),
                        errorMessage
                );
                getSupportFragmentManager().beginTransaction()
                        .add(dialogFragment, "error_dialog")
                        .commitAllowingStateLoss();
            }
        });
    }

    /**
     * Mirror of hideProgressDialogForInitialLoading; it adds the single dialog instance created in
     * onCreate under its tag.
     */
    protected void showProgressDialogForInitialLoading(final String tagOfFragment) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (tagOfFragment) {
                    case TAG_PROGRESS_DIALOG_FOR_INITIAL_LOADING:
                        if (progressDialogForInitialLoading != null) {
                            getSupportFragmentManager().beginTransaction()
                                    .add(progressDialogForInitialLoading, tagOfFragment)
                                    .commitAllowingStateLoss();
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Checks the connection and subscription support, then queries fresh product details for the
     * subscription id and launches the purchase flow. The purchase outcome comes back in
     * onPurchasesUpdated, not here.
     */
    protected void startBillingFlow() {
        if (!isBillingClientConnected()) {
            // A missing connection also resets the view to Unknown, which disables subscribing
            // until a reconnect succeeds.
            setViewStateBySubscriptionState(SubscriptionState.Unknown);
            showErrorDialog(StringResources.unable_to_connect_to_google_play_billing_service);
            return;
        }

        if (mBillingClient.isFeatureSupported("subscriptions").getResponseCode() != 0) {
            showErrorDialog(StringResources.unable_to_use_subscription_in_google_play_billing_service);
            return;
        }

        // Retrieve the sku ids
        final String skuId = getSkuIdOfDisablingAdsSubscription();

        List<String> skuIds = new ArrayList<>();
        skuIds.add(skuId);

        SkuDetailsParams.Builder querySkuDetailsBuilder = SkuDetailsParams.newBuilder();
        querySkuDetailsBuilder.setType("subs");
        querySkuDetailsBuilder.setSkusList(skuIds);
        SkuDetailsParams querySkuDetailsRequest = querySkuDetailsBuilder.build();

        mBillingClient.querySkuDetailsAsync(querySkuDetailsRequest, new com.android.billingclient.api.SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                final SkuDetails foundSkuDetails;
                if (skuDetailsList != null) {
                    SkuDetails temp = null;
                    for (SkuDetails skuDetails : skuDetailsList) {
                        if (skuId.equals(skuDetails.getSku())) {
                            temp = skuDetails;
                            break;
                        }
                    }
                    foundSkuDetails = temp;
                }
                else {
                    foundSkuDetails = null;
                }

                // The flow is launched from the UI thread with this activity as host. A non-zero
                // launch result shows a generic billing error, and no matching product shows a
                // message asking to check for an update.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (foundSkuDetails != null) {
                            com.android.billingclient.api.BillingFlowParams.Builder flowParamsBuilder = com.android.billingclient.api.BillingFlowParams.newBuilder();
                            flowParamsBuilder.setSkuDetails(foundSkuDetails);
                            com.android.billingclient.api.BillingFlowParams flowParams = flowParamsBuilder.build();

                            BillingResult billResult = mBillingClient.launchBillingFlow(DisableAdsActivity.this, flowParams);
                            if (billResult.getResponseCode() != 0) {
                                showErrorDialog(StringResources.unknown_error_occurred_at_inapp_billing);
                            }
                        }
                        else {
                            showErrorDialog(StringResources.unknown_error_occurred_please_check_update);
                        }
                    }
                });
            }
        });
    }

    /**
     * Only asks for confirmation; a Yes answer is handled in onYesNoDialogYes, which opens the
     * Play Store app.
     */
    protected void startUnsubscribeFlow() {
        String title = getString(StringResources.unsubscribe_disable_ads);
        String message = getString(StringResources.description_of_unsubscribe);
        YesNoDialogFragment dialogFragment = new YesNoDialogFragment(
                title,
                message,
                this
        );
        getSupportFragmentManager().beginTransaction()
                .add(dialogFragment, TAG_YES_NO_DIALOG_FOR_UNSUBSCRIBE)
                .commitAllowingStateLoss();
    }

    /**
     * Single source of the product id, read from a string resource and shared by the price query,
     * the purchase check, the option-details check and the purchase launch.
     */
    protected String getSkuIdOfDisablingAdsSubscription() {
        return getString(StringResources.inapp_billing_sku_id_disable_ads_subscription);
    }
}
