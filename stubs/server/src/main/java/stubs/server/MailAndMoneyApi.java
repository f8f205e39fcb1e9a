// Voucher, email (outbox) and platform-subscription endpoints of the stand-in shop server.
package stubs.server;

import java.util.Map;

final class MailAndMoneyApi {

    private final Store store;

    MailAndMoneyApi(Store store) {
        this.store = store;
    }

    void register(Map<String, ShopServer.Endpoint> routes) {
        routes.put("get_voucher", this::getVoucher);
        routes.put("add_voucher", this::addVoucher);
        routes.put("remove_voucher", this::removeVoucher);
        routes.put("send_email", this::sendEmail);
        routes.put("send_email_no_cc", this::sendEmailNoCc);
        routes.put("get_all_subscriptions", this::getAllSubscriptions);
        routes.put("set_subscription", this::setSubscription);
    }

    private String getVoucher(Map<String, String> f) {
        String email = f.get("email");
        return Xml.list("VOUCHERS", "VOUCHER", email == null ? store.vouchers
                : store.vouchers.stream().filter(v -> v.get("EMAIL").equalsIgnoreCase(email)).toList(),
                Store.VOUCHER_TAGS);
    }

    private String addVoucher(Map<String, String> f) throws Exception {
        String email = f.getOrDefault("email", "").trim();
        String type = f.getOrDefault("type", "");
        String date = Store.asciiDigits(f.getOrDefault("date", "").trim());
        String value = f.getOrDefault("value", "").trim().replace(',', '.');
        if (email.isEmpty() || !(type.equals("AMOUNT") || type.equals("PERCENTAGE")) || !Store.isDate(date)
                || !Store.isDecimal(value)) {
            return "ERROR";
        }
        store.addVoucher(email, type, date, value);
        store.sendMail(email, f.getOrDefault("email_cc", ""), store.params.getOrDefault("email_contact", ""),
                f.getOrDefault("title", ""), f.getOrDefault("msg", ""));
        return "OK";
    }

    private String removeVoucher(Map<String, String> f) {
        store.vouchers.removeIf(v -> v.get("ID").equals(f.getOrDefault("id", "")));
        return "OK";
    }

    private String sendEmail(Map<String, String> f) throws Exception {
        String to = f.getOrDefault("email", "").trim();
        if (to.isEmpty()) {
            return "ERROR";
        }
        store.sendMail(to, f.getOrDefault("email_cc", ""), store.params.getOrDefault("email_contact", ""),
                f.getOrDefault("title", ""), f.getOrDefault("msg", ""));
        return "OK";
    }

    private String sendEmailNoCc(Map<String, String> f) throws Exception {
        String to = f.getOrDefault("email", "").trim();
        if (to.isEmpty()) {
            return "ERROR";
        }
        String from = f.getOrDefault("from", "");
        store.sendMail(to, "", from.isEmpty() ? store.params.getOrDefault("email_contact", "") : from,
                f.getOrDefault("title", ""), f.getOrDefault("msg", ""));
        return "OK";
    }

    private String getAllSubscriptions(Map<String, String> f) {
        store.updateBills();
        return Xml.list("SUBSCRIPTIONS", "SUBSCRIPTION", store.subscriptions, Store.BILL_TAGS);
    }

    private String setSubscription(Map<String, String> f) {
        String date = Store.asciiDigits(f.getOrDefault("date_payment", "").trim());
        String paypalId = f.getOrDefault("paypal_id", "").trim();
        if (!Store.isDate(date) || paypalId.isEmpty()) {
            return "ERROR";
        }
        for (Map<String, String> bill : store.subscriptions) {
            if (Store.num(bill.get("AMOUNT")) > 0 && bill.get("PAYPAL_ID").isEmpty()) {
                bill.put("DATE_PAYMENT", date);
                bill.put("PAYPAL_ID", paypalId);
            }
        }
        return "OK";
    }
}
