/*
 * Builds DisableAdsActivity in Robolectric, where no billing store answers, and reads its text
 * views, its subscribe button and the error dialogs it leaves in the fragment manager. The test
 * calls setViewStateByOptionDetails directly with SkuDetails built from JSON. This checks the
 * description and annotation for each plan case without a store. The helpers read the text of one
 * view, gather all text under a view tree, and count error dialogs that show a given message.
 */
package com.lanrelia.geoobjectmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.SkuDetails;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The disable-ads screen with no store on the device: the placeholder price, the subscription state
 * unknown, subscribing refused with billing's message, and the EULA read from its link.
 */
@RunWith(RobolectricTestRunner.class)
public class DisableAdsActivityTest {
    @Test
    public void showsUnpaidStateAndRefusesToSubscribeWithoutAStore() throws Exception {
        DisableAdsActivity activity = Robolectric.buildActivity(DisableAdsActivity.class).setup().get();
        // Runs the callbacks posted while the screen started, including the result of the failed
        // billing connection.
        ShadowLooper.idleMainLooper();

        String price = activity.getString(StringResources.alternative_text_for_price_of_disable_ads_subscription);
        // With no details from the store, the description gets an empty trial part and the
        // placeholder price.
        assertEquals(activity.getString(StringResources.description_of_disable_ads_subscription, "", price),
                text(activity, IdResources.activity_disableAds_TextView_description));
        Button subscribe = activity.findViewById(IdResources.activity_disableAds_Button_subscribe);
        assertFalse(subscribe.isEnabled());
        String unavailable = activity.getString(StringResources.unable_to_connect_to_google_play_billing_service);
        // The failed connection has already shown one error dialog before any click.
        assertEquals(1, errorMessages(activity, unavailable));

        // The click still reaches the button's listener even though the button is disabled, and
        // the listener shows a second dialog with the same message.
        subscribe.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, errorMessages(activity, unavailable));

        TextView eulaLink = activity.findViewById(IdResources.activity_disableAds_TextView_eulaLink);
        Spanned link = (Spanned) eulaLink.getText();
        // The EULA is opened by calling onClick on the first clickable span in the link text.
        link.getSpans(0, link.length(), ClickableSpan.class)[0].onClick(eulaLink);
        ShadowLooper.idleMainLooper();
        DialogFragment eula = null;
        // If more than one EulaDialogFragment is found, the last one is kept; the test expects
        // one.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof EulaDialogFragment) {
                eula = (DialogFragment) fragment;
            }
        }
        // The dialog's wording is gathered from every TextView in its window.
        String eulaText = texts(eula.getDialog().getWindow().getDecorView());
        assertTrue(eulaText.contains("licence agreement of " + activity.getString(StringResources.app_name)));
        ((AlertDialog) eula.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // read from the purchase screen, the EULA is not agreed to
        assertFalse(activity.getSharedPreferences("map", 0).contains("is_eula_2.0_agreed"));
    }

    private static String text(DisableAdsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void planTextFollowsPeriodAndFreeTrialRules() throws Exception {
        DisableAdsActivity activity = Robolectric.buildActivity(DisableAdsActivity.class).setup().get();
        // A monthly plan priced $2.00 with a one-week free trial.
        String monthly = "{\"productId\":\"disable_ads_subscription\",\"type\":\"subs\",\"price\":\"$2.00\","
                + "\"price_amount_micros\":2000000,\"price_currency_code\":\"USD\",\"subscriptionPeriod\":\"P1M\",\"freeTrialPeriod\":\"P1W\"}";
        activity.setViewStateByOptionDetails(new SkuDetails(monthly));
        // The trial part starts with two line breaks, and P1W is worded as "7 days".
        String trial = "\n\n" + activity.getString(StringResources.desc_of_free_trial_of_subscription, "7 days");
        assertEquals(activity.getString(StringResources.description_of_disable_ads_subscription, trial, "$2.00"),
                text(activity, IdResources.activity_disableAds_TextView_description));
        // While a trial is offered, the annotation starts with one line break.
        assertEquals("\n" + activity.getString(StringResources.desc_of_free_trial_of_subscription_annotation),
                text(activity, IdResources.activity_disableAds_TextView_annotation));

        // a user who had the subscription before gets no free trial
        activity.getSharedPreferences("map", 0).edit()
                .putBoolean("is_free_trial_of_disable_ads_option_confirmed_not_available_for_this_user", true).commit();
        activity.setViewStateByOptionDetails(new SkuDetails(monthly));
        assertEquals(activity.getString(StringResources.description_of_disable_ads_subscription, "", "$2.00"),
                text(activity, IdResources.activity_disableAds_TextView_description));
        // With no trial, the annotation is empty.
        assertEquals("", text(activity, IdResources.activity_disableAds_TextView_annotation));

        // only a monthly plan is offered with its price
        activity.setViewStateByOptionDetails(new SkuDetails(monthly.replace("P1M", "P1Y")));
        // A yearly period makes the description fall back to the placeholder price, the same text
        // as when no details are known.
        String price = activity.getString(StringResources.alternative_text_for_price_of_disable_ads_subscription);
        assertEquals(activity.getString(StringResources.description_of_disable_ads_subscription, "", price),
                text(activity, IdResources.activity_disableAds_TextView_description));
    }

    /**
     * Walks the tree depth first. A TextView gives its text and a line break, a ViewGroup joins
     * its children's results in order, and any other view gives an empty string.
     */
    public static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    /**
     * Counts the fragments that are AlertMessageDialog, tagged "error_dialog", and whose "message"
     * argument equals the text. In the first test this count is one after start and two after the
     * click.
     */
    private static int errorMessages(DisableAdsActivity activity, String message) {
        int count = 0;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AlertMessageDialog && "error_dialog".equals(fragment.getTag())
                    && message.equals(fragment.getArguments().getString("message"))) {
                count++;
            }
        }
        return count;
    }
}
