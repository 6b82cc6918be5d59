/*
 * Stand-in for the purchase verification of the app's PHP API ("android_verify_in_app_billing_purchase"),
 * which checks a store purchase's signature with the app's store key. That key is not here, so no
 * signature can be verified: every purchase is refused with <error error_code="invalid_signature"/>
 * and kept in the list of refused purchases; a request without purchase or signature gets
 * <error error_code="insufficient_input_parameters"/>.
 */
package localserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class PurchaseVerification {
    private static final List<String[]> refused = new ArrayList<String[]>();

    void addTo(ApiHandler api) {
        api.command("android_verify_in_app_billing_purchase", this::verify);
    }

    /** The purchases refused so far, each as {purchase JSON, signature}. */
    public static synchronized List<String[]> refused() {
        return new ArrayList<String[]>(refused);
    }

    private String verify(Map<String, String> form) {
        String json = form.get("android_in_app_billing_purchase_json");
        String signature = form.get("android_in_app_billing_signature_in_base64");
        if (json == null || json.isEmpty() || signature == null || signature.isEmpty()) {
            return ApiHandler.error("insufficient_input_parameters");
        }
        synchronized (PurchaseVerification.class) {
            refused.add(new String[] {json, signature});
        }
        return ApiHandler.error("invalid_signature");
    }
}
