// Account endpoints of the stand-in shop server: login/registration, activation, user records.
package stubs.server;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Handles account requests by name through routes filled by register, each reading form fields and
 * answering a plain string or XML. connexion registers an unknown well-formed email with a
 * non-empty password as a WAITING customer with a fresh key, and mails a link to the activate page
 * under store.baseUrl. activate sets ACTIVATED when that key matches. removeAccount refuses to
 * remove the last administrator, and drops the user's unpaid orders, vouchers and avatar. User
 * replies list the stored user tags plus NB_COMMAND and TOTAL_COMMAND, written from
 * store.withTotals(user).
 */
final class AccountsApi {

    private static final List<String> USER_REPLY_TAGS;

    static {
        List<String> tags = new ArrayList<>(Store.USER_TAGS);
        tags.add("NB_COMMAND");
        tags.add("TOTAL_COMMAND");
        USER_REPLY_TAGS = List.copyOf(tags);
    }

    private final Store store;

    AccountsApi(Store store) {
        this.store = store;
    }

    void register(Map<String, ShopServer.Endpoint> routes) {
        routes.put("connexion", this::connexion);
        routes.put("get_user", this::getUser);
        routes.put("set_user", this::setUser);
        routes.put("remove_account", this::removeAccount);
        routes.put("forgot_password", this::forgotPassword);
        routes.put("get_all_accounts", this::getAllAccounts);
        routes.put("set_favorite", this::setFavorite);
    }

    private String connexion(Map<String, String> f) throws IOException {
        String email = f.getOrDefault("email", "").trim();
        String password = f.getOrDefault("password", "");
        Map<String, String> user = store.user(email);
        if (user == null) {
            if (!email.matches("[^\\s@]+@[^\\s@]+") || password.isEmpty()) {
                return "ERROR";
            }
            user = store.addUser(email, password, "CUSTOMER", "WAITING");
            user.put("KEY", Store.newKey());
            user.put("LANG", f.getOrDefault("lang", ""));
            sendActivationMail(user);
            return "WAITING";
        }
        if (!user.get("PASSWORD").equals(password)) {
            return "ERROR";
        }
        if (user.get("STATUS").equals("WAITING")) {
            if (user.get("KEY").isEmpty()) {
                user.put("KEY", Store.newKey());
            }
            sendActivationMail(user);
            return "WAITING";
        }
        return user.get("STATUS").equals("ACTIVATED") ? "OK (Connexion)" : "ERROR";
    }

    private void sendActivationMail(Map<String, String> user) throws IOException {
        String link = store.baseUrl + "activate?email=" + ShopServer.encode(user.get("EMAIL"))
                + "&key=" + user.get("KEY");
        String shop = store.params.getOrDefault("store_name", "");
        boolean fr = user.get("LANG").toLowerCase().startsWith("fr");
        String subject = fr ? "Activez votre compte " + shop : "Activate your " + shop + " account";
        String body = fr
                ? "Bonjour,<BR><BR>Pour activer votre compte, cliquez sur ce lien :<BR><a href=\"" + link + "\">"
                        + link + "</a><BR><BR>" + shop
                : "Hello,<BR><BR>To activate your account, click this link:<BR><a href=\"" + link + "\">"
                        + link + "</a><BR><BR>" + shop;
        store.sendMail(user.get("EMAIL"), "", store.params.getOrDefault("email_contact", ""), subject, body);
    }

    /** The activation page (GET /mbc/activate?email=&key=), linked from the registration mail. */
    String activate(String email, String key) {
        synchronized (store) {
            Map<String, String> user = store.user(email);
            boolean ok = user != null && key != null && !user.get("KEY").isEmpty() && user.get("KEY").equals(key);
            if (ok) {
                user.put("STATUS", "ACTIVATED");
            }
            String text = ok ? "Compte activé / Account activated" : "Lien invalide / Invalid link";
            return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + text + "</title></head><body><p>"
                    + text + "</p></body></html>";
        }
    }

    private String getUser(Map<String, String> f) {
        Map<String, String> user = store.user(f.get("email"));
        return user == null ? "ERROR" : Xml.one("USER", store.withTotals(user), USER_REPLY_TAGS);
    }

    private String setUser(Map<String, String> f) {
        Map<String, String> user = store.user(f.get("email"));
        if (user == null) {
            return "ERROR";
        }
        // TYPE and STATUS are kept: the edit form never changes them (SERVER.md §3.1).
        for (String tag : List.of("PASSWORD", "FIRST_NAME", "FAMILY_NAME", "STREET_ADDRESS", "ZIP_CODE_ADDRESS",
                "CITY_ADDRESS", "COUNTRY_ADDRESS", "FAVORITE")) {
            String value = f.get(tag.toLowerCase());
            if (value != null) {
                user.put(tag, value);
            }
        }
        return "OK";
    }

    private String removeAccount(Map<String, String> f) {
        Map<String, String> user = store.user(f.get("email"));
        if (user == null || !user.get("TYPE").equals(f.get("type"))) {
            return "ERROR";
        }
        if (user.get("TYPE").equals("ADMINISTRATOR")
                && store.users.stream().filter(u -> u.get("TYPE").equals("ADMINISTRATOR")).count() <= 1) {
            return "ERROR";
        }
        String email = user.get("EMAIL");
        store.users.remove(user);
        store.orders.removeIf(o -> o.get("EMAIL").equalsIgnoreCase(email) && !Store.isPaid(o));
        store.vouchers.removeIf(v -> v.get("EMAIL").equalsIgnoreCase(email));
        if (FilesApi.safeName(email + ".jpg")) {
            new File(store.dir("avatar"), email + ".jpg").delete();
        }
        return "OK";
    }

    private String forgotPassword(Map<String, String> f) {
        Map<String, String> user = store.user(f.get("email"));
        return user == null ? "ERROR" : user.get("PASSWORD");
    }

    private String getAllAccounts(Map<String, String> f) {
        List<Map<String, String>> rows = new ArrayList<>();
        store.users.forEach(u -> rows.add(store.withTotals(u)));
        return Xml.list("USERS", "USER", rows, USER_REPLY_TAGS);
    }

    private String setFavorite(Map<String, String> f) {
        Map<String, String> user = store.user(f.get("email"));
        if (user == null) {
            return "ERROR";
        }
        user.put("FAVORITE", f.getOrDefault("favorite", ""));
        return "OK";
    }
}
