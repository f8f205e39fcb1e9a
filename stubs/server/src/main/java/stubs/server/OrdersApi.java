// Cart and order endpoints of the stand-in shop server.
package stubs.server;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

final class OrdersApi {

    private static final List<String> ADDRESS_TAGS = List.of("FIRST_NAME", "FAMILY_NAME", "STREET_ADDRESS",
            "ZIP_CODE_ADDRESS", "CITY_ADDRESS", "COUNTRY_ADDRESS");
    private static final List<String> DATE_TAGS = List.of("DATE_PAYMENT", "DATE_EXPEDITION", "DATE_CANCELATION",
            "DATE_END");

    private final Store store;

    OrdersApi(Store store) {
        this.store = store;
    }

    void register(Map<String, ShopServer.Endpoint> routes) {
        routes.put("get_order", this::getOrder);
        routes.put("add_order", this::addOrder);
        routes.put("remove_order", this::removeOrder);
        routes.put("set_order", this::setOrder);
        routes.put("check_stock_before_payment", this::checkStock);
        routes.put("get_nb_order_to_prepare", f -> String.valueOf(nbOrdersToPrepare()));
    }

    private static boolean isCart(Map<String, String> o) {
        return o.get("DATE_PAYMENT").isEmpty() && o.get("DATE_CANCELATION").isEmpty();
    }

    private String getOrder(Map<String, String> f) throws Exception {
        String email = f.getOrDefault("email", "");
        boolean paid = "Y".equals(f.get("date_payment"));
        boolean closed = "Y".equals(f.get("date_cancelled"));
        Predicate<Map<String, String>> filter;
        if (!paid && !closed) {
            Map<String, String> user = store.user(email);
            if (user == null) {
                return "ERROR";
            }
            String cart = f.getOrDefault("local_cart", "");
            if (!cart.isBlank()) {
                mergeLocalCart(user, f.getOrDefault("name", ""), Xml.parseRecords(cart, "COMMAND"));
            }
            filter = o -> o.get("EMAIL").equalsIgnoreCase(email) && isCart(o);
        } else if (paid && !closed) {
            filter = o -> Store.isPaid(o) && o.get("DATE_END").isEmpty() && o.get("DATE_CANCELATION").isEmpty();
        } else if (!paid) {
            filter = o -> Store.isPaid(o) && !(o.get("DATE_END").isEmpty() && o.get("DATE_CANCELATION").isEmpty());
        } else if (!email.isEmpty()) {
            filter = o -> Store.isPaid(o) && o.get("EMAIL").equalsIgnoreCase(email);
        } else {
            filter = Store::isPaid;
        }
        return Xml.list("COMMANDS", "COMMAND", store.orders.stream().filter(filter).toList(), Store.ORDER_TAGS);
    }

    private void mergeLocalCart(Map<String, String> user, String name, List<Map<String, String>> lines) {
        for (Map<String, String> line : lines) {
            String objectId = line.getOrDefault("ID_REF_OBJECT", "");
            int nb = Store.intOr(line.get("NB_ITEM"), 1);
            if (objectId.isEmpty() || nb <= 0) {
                continue;
            }
            Map<String, String> same = null;
            for (Map<String, String> o : store.orders) {
                if (o.get("EMAIL").equalsIgnoreCase(user.get("EMAIL")) && isCart(o)
                        && o.get("ID_REF_OBJECT").equals(objectId)
                        && o.get("DESCRIPTION").equals(line.getOrDefault("DESCRIPTION", ""))
                        && o.get("GIFT").equals(line.getOrDefault("GIFT", ""))) {
                    same = o;
                }
            }
            if (same != null) {
                same.put("NB_ITEM", String.valueOf(Store.intOr(same.get("NB_ITEM"), 1) + nb));
                same.put("PRICE", Store.money(Store.num(same.get("PRICE")) + Store.num(line.get("PRICE"))));
                same.put("SHIPPING_PRICE", Store.money(Store.num(same.get("SHIPPING_PRICE"))
                        + Store.num(line.get("SHIPPING_PRICE"))));
                continue;
            }
            Map<String, String> fields = new LinkedHashMap<>();
            for (String tag : List.of("ID_REF_OBJECT", "IMAGE", "DESCRIPTION", "DOWNLOAD_LINK", "GIFT",
                    "SHIPPING_MODE")) {
                fields.put(tag, line.getOrDefault(tag, ""));
            }
            fields.put("NB_ITEM", String.valueOf(nb));
            fields.put("PRICE", Store.money(Store.num(line.get("PRICE"))));
            fields.put("SHIPPING_PRICE", Store.money(Store.num(line.get("SHIPPING_PRICE"))));
            fields.put("WEIGHT", String.valueOf(Store.intOr(line.get("WEIGHT"), 0)));
            fields.put("EMAIL", user.get("EMAIL"));
            fields.put("NAME", name.isBlank() ? user.get("FIRST_NAME") + " " + user.get("FAMILY_NAME") : name);
            ADDRESS_TAGS.forEach(tag -> fields.put(tag, user.get(tag)));
            store.addOrder(fields);
        }
    }

    private String addOrder(Map<String, String> f) {
        String email = f.getOrDefault("email", "");
        String price = f.getOrDefault("price", "").trim().replace(',', '.');
        String shipping = f.getOrDefault("shipping_price", "").trim().replace(',', '.');
        String weight = f.getOrDefault("weight", "").trim();
        String nb = f.getOrDefault("nb_item", "1").trim();
        if (email.isEmpty() || store.object(f.getOrDefault("id_ref_object", "")) == null || !Store.isDecimal(price)
                || !(shipping.isEmpty() || Store.isDecimal(shipping)) || !(weight.isEmpty() || Store.isInt(weight))
                || !Store.isInt(nb) || Integer.parseInt(nb) <= 0) {
            return "ERROR";
        }
        Map<String, String> fields = new LinkedHashMap<>();
        for (String tag : List.of("ID_REF_OBJECT", "IMAGE", "EMAIL", "NAME", "DESCRIPTION", "DOWNLOAD_LINK",
                "GIFT", "SHIPPING_MODE", "FIRST_NAME", "FAMILY_NAME", "STREET_ADDRESS", "ZIP_CODE_ADDRESS",
                "CITY_ADDRESS", "COUNTRY_ADDRESS")) {
            fields.put(tag, f.getOrDefault(tag.toLowerCase(), ""));
        }
        fields.put("NB_ITEM", nb);
        fields.put("PRICE", price);
        fields.put("SHIPPING_PRICE", shipping.isEmpty() ? "0" : shipping);
        fields.put("DISCOUNT_PRICE", "0");
        fields.put("WEIGHT", weight.isEmpty() ? "0" : weight);
        store.addOrder(fields);
        return "OK";
    }

    private String removeOrder(Map<String, String> f) {
        Map<String, String> line = Store.find(store.orders, "ID", f.getOrDefault("id", ""));
        String delta = f.getOrDefault("ndelta", "");
        if (line == null || !isCart(line) || !Store.isInt(delta)) {
            return "ERROR";
        }
        int nb = Store.intOr(line.get("NB_ITEM"), 1) + Integer.parseInt(delta);
        if (nb <= 0) {
            store.orders.remove(line);
            return "OK";
        }
        String price = f.getOrDefault("price", "").trim().replace(',', '.');
        String shipping = f.getOrDefault("shipping_price", "").trim().replace(',', '.');
        if ((!price.isEmpty() && !Store.isDecimal(price)) || (!shipping.isEmpty() && !Store.isDecimal(shipping))) {
            return "ERROR";
        }
        line.put("NB_ITEM", String.valueOf(nb));
        if (!price.isEmpty()) {
            line.put("PRICE", price);
        }
        if (!shipping.isEmpty()) {
            line.put("SHIPPING_PRICE", shipping);
        }
        return "OK";
    }

    private String setOrder(Map<String, String> f) {
        Map<String, String> line = Store.find(store.orders, "ID", f.getOrDefault("id", ""));
        String stockDelta = f.getOrDefault("with_stock_management", "0").trim();
        if (line == null || !(stockDelta.isEmpty() || Store.isInt(stockDelta))) {
            return "ERROR";
        }
        Map<String, String> updated = new LinkedHashMap<>(line);
        for (String tag : Store.ORDER_TAGS) {
            String value = f.get(tag.toLowerCase());
            if (tag.equals("ID") || value == null) {
                continue;
            }
            if (DATE_TAGS.contains(tag)) {
                value = Store.asciiDigits(value.trim());
                if (!value.isEmpty() && !Store.isDate(value)) {
                    return "ERROR";
                }
            } else if (tag.equals("PRICE") || tag.equals("SHIPPING_PRICE") || tag.equals("DISCOUNT_PRICE")) {
                value = value.trim().replace(',', '.');
                if (value.isEmpty() && !tag.equals("PRICE")) {
                    value = "0";
                }
                if (!Store.isDecimal(value)) {
                    return "ERROR";
                }
            } else if (tag.equals("NB_ITEM") || tag.equals("WEIGHT")) {
                value = value.trim().isEmpty() && tag.equals("WEIGHT") ? "0" : value.trim();
                if (!Store.isInt(value)) {
                    return "ERROR";
                }
            }
            updated.put(tag, value);
        }
        line.putAll(updated);
        Map<String, String> object = store.object(line.get("ID_REF_OBJECT"));
        if (object != null && !stockDelta.isEmpty() && !stockDelta.equals("0")) {
            int stock = Store.intOr(object.get("STOCK"), 0) + Integer.parseInt(stockDelta);
            object.put("STOCK", String.valueOf(Math.max(0, stock)));
        }
        String voucherId = f.getOrDefault("voucher_id", "");
        if (!voucherId.isEmpty()) {
            store.vouchers.removeIf(v -> v.get("ID").equals(voucherId));
        }
        return "OK";
    }

    private String checkStock(Map<String, String> f) {
        String[] ids = f.getOrDefault("ids", "").split(";");
        String[] nbs = f.getOrDefault("nbs", "").split(";");
        if (ids.length != nbs.length) {
            return "ERROR";
        }
        Map<String, Integer> wanted = new LinkedHashMap<>();
        for (int i = 0; i < ids.length; i++) {
            if (ids[i].isEmpty()) {
                continue;
            }
            if (!Store.isInt(nbs[i])) {
                return "ERROR";
            }
            wanted.merge(ids[i], Integer.parseInt(nbs[i]), Integer::sum);
        }
        for (Map.Entry<String, Integer> e : wanted.entrySet()) {
            Map<String, String> object = store.object(e.getKey());
            if (object == null || Store.intOr(object.get("STOCK"), 0) < e.getValue()) {
                return "ERROR";
            }
        }
        return "OK";
    }

    private int nbOrdersToPrepare() {
        Set<String> refs = new HashSet<>();
        for (Map<String, String> o : store.orders) {
            if (Store.isPaid(o) && o.get("DATE_EXPEDITION").isEmpty() && o.get("DATE_END").isEmpty()
                    && o.get("DATE_CANCELATION").isEmpty()) {
                refs.add(o.get("PAYPAL_REF"));
            }
        }
        return refs.size();
    }
}
