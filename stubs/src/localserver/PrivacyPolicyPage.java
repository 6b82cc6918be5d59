/*
 * Stand-in for the app's privacy-policy web page (string privacy_policy_web_page_url), whose host
 * cannot be had here: serves the page as HTML at /privacy_policy.html.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Answers every request handed to it, whatever its method, with status 200 and the same fixed
 * UTF-8 HTML page, declaring the encoded byte length as the response length.
 */
public final class PrivacyPolicyPage implements HttpHandler {
    static final String PATH = "/privacy_policy.html";
    private static final String PAGE = "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>Privacy policy</title></head><body>\n"
            + "<h1>Privacy policy</h1>\n"
            + "<p>The app sends the spots, comments and pictures that you post, with the name you give, to its server, which shows them to every user.</p>\n"
            + "<p>Your location is used on the device to check that you are near a spot when you take its stamp; it is not sent.</p>\n"
            + "<p>An account keeps your e-mail address and password on the server until you delete the account.</p>\n"
            + "<p>Ad networks and the analytics service receive the advertising id of the device once you have agreed to the end-user licence agreement.</p>\n"
            + "</body></html>\n";

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] bytes = PAGE.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
