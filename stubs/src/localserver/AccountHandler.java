/*
 * Stands in for the account server (/accounts/sp_app_apis/*.php) that the account screens use.
 * Accounts live in memory: registration, log-in with a checked password, access tokens issued at
 * log-in and expired at log-out, user info, e-mail change, password-reset request and deletion.
 * Requests are multipart/form-data POSTs; replies are JSON {status, error_code, ...}.
 * No mail is sent here, so a registration and an e-mail change take effect at once, and a
 * password-reset request only checks that the address is registered.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AccountHandler implements HttpHandler {
    private static final String[] COMMON_FIELDS = {"app_api_key", "server_api_version", "app_identifier", "os_name"};
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    private static final class Account {
        final String userId;
        String emailAddress;
        String password;

        Account(String userId, String emailAddress, String password) {
            this.userId = userId;
            this.emailAddress = emailAddress;
            this.password = password;
        }
    }

    private final Map<String, Account> accountsByEmail = new HashMap<>();
    private final Map<String, Account> accountsById = new HashMap<>();
    /** access token to user id; a deleted account's tokens stay until they are logged out */
    private final Map<String, String> userIdsByToken = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int lastUserId;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (!"POST".equals(exchange.getRequestMethod()) || !name.endsWith(".php")) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            Map<String, String> form = Multipart.parse(exchange);
            String reply;
            synchronized (this) {
                reply = answer(name.substring(0, name.length() - 4), form);
            }
            if (reply == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    /** Returns the JSON reply, or null for an unknown script. */
    private String answer(String script, Map<String, String> form) {
        for (String field : COMMON_FIELDS) {
            if (isEmpty(form.get(field))) {
                return error("insufficient_input_parameters");
            }
        }
        if (!"1".equals(form.get("server_api_version"))) {
            return error("app_update_required");
        }
        String email = form.get("email_address");
        String password = form.get("password");
        switch (script) {
            case "register_user": {
                if (isEmpty(email) || isEmpty(password)) {
                    return error("insufficient_input_parameters");
                }
                if (!EMAIL.matcher(email).matches()) {
                    return error("invalid_email_address");
                }
                if (accountsByEmail.containsKey(email)) {
                    return error("email_address_already_registered");
                }
                Account account = new Account(String.valueOf(++lastUserId), email, password);
                accountsByEmail.put(email, account);
                accountsById.put(account.userId, account);
                return "{\"status\":\"success\"}";
            }
            case "login_with_email_address": {
                if (isEmpty(email) || isEmpty(password)) {
                    return error("insufficient_input_parameters");
                }
                if (!EMAIL.matcher(email).matches()) {
                    return error("invalid_email_address");
                }
                Account account = checkPassword(email, password);
                if (account == null) {
                    return error("wrong_emai_address_or_password");
                }
                byte[] bytes = new byte[24];
                random.nextBytes(bytes);
                StringBuilder token = new StringBuilder();
                for (byte b : bytes) {
                    token.append(String.format("%02x", b));
                }
                userIdsByToken.put(token.toString(), account.userId);
                return "{\"status\":\"success\",\"user_id\":" + quote(account.userId) + ",\"access_token\":" + quote(token.toString()) + "}";
            }
            case "reset_password": {
                if (isEmpty(email)) {
                    return error("insufficient_input_parameters");
                }
                if (!EMAIL.matcher(email).matches()) {
                    return error("invalid_email_address");
                }
                if (!accountsByEmail.containsKey(email)) {
                    return error("email_address_not_registered");
                }
                return "{\"status\":\"success\"}";
            }
            case "get_user_info":
            case "logout": {
                String userId = form.get("user_id");
                String token = form.get("access_token");
                if (isEmpty(userId) || isEmpty(token)) {
                    return error("insufficient_input_parameters");
                }
                if (!userId.equals(userIdsByToken.get(token))) {
                    return error("wrong_access_token_or_user_id");
                }
                if ("logout".equals(script)) {
                    userIdsByToken.remove(token);
                    return "{\"status\":\"success\"}";
                }
                Account account = accountsById.get(userId);
                if (account == null) {
                    return error("account_not_found");
                }
                return "{\"status\":\"success\",\"user_information_set\":{\"user_id\":" + quote(account.userId)
                        + ",\"email_address\":" + quote(account.emailAddress) + "}}";
            }
            case "change_email_address": {
                String newEmail = form.get("new_email_address");
                if (isEmpty(email) || isEmpty(password) || isEmpty(newEmail)) {
                    return error("insufficient_input_parameters");
                }
                Account account = checkPassword(email, password);
                if (account == null) {
                    return error("wrong_emai_address_or_password");
                }
                if (!EMAIL.matcher(newEmail).matches()) {
                    return error("invalid_email_address");
                }
                if (accountsByEmail.containsKey(newEmail)) {
                    return error("email_address_already_registered");
                }
                accountsByEmail.remove(email);
                account.emailAddress = newEmail;
                accountsByEmail.put(newEmail, account);
                return "{\"status\":\"success\"}";
            }
            case "delete_user": {
                if (isEmpty(email) || isEmpty(password)) {
                    return error("insufficient_input_parameters");
                }
                if (!EMAIL.matcher(email).matches()) {
                    return error("invalid_email_address");
                }
                Account account = checkPassword(email, password);
                if (account == null) {
                    return error("wrong_emai_address_or_password");
                }
                accountsByEmail.remove(email);
                accountsById.remove(account.userId);
                return "{\"status\":\"success\"}";
            }
            default:
                return null;
        }
    }

    private Account checkPassword(String email, String password) {
        Account account = accountsByEmail.get(email);
        return account != null && account.password.equals(password) ? account : null;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String error(String code) {
        return "{\"status\":\"error\",\"error_code\":" + quote(code) + "}";
    }

    private static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20) {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"').toString();
    }

    /** Reads the text fields of a multipart/form-data body (the form the app's MultipartPoster sends). */
    static final class Multipart {
        private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
        private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

        static Map<String, String> parse(HttpExchange exchange) throws IOException {
            Map<String, String> fields = new HashMap<>();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            Matcher m = type == null ? null : BOUNDARY.matcher(type);
            if (m == null || !m.find()) {
                return fields;
            }
            // ISO-8859-1 keeps one char per byte, so the parts can be cut as text and decoded after
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            String delimiter = "--" + m.group(1);
            for (String part : body.split(Pattern.quote(delimiter))) {
                int headerEnd = part.indexOf("\r\n\r\n");
                if (headerEnd < 0) {
                    continue;
                }
                Matcher name = NAME.matcher(part.substring(0, headerEnd));
                if (!name.find() || part.substring(0, headerEnd).contains("filename=")) {
                    continue;
                }
                String value = part.substring(headerEnd + 4);
                if (value.endsWith("\r\n")) {
                    value = value.substring(0, value.length() - 2);
                }
                fields.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
            return fields;
        }
    }
}
