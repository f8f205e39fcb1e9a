// Catalogue endpoints of the stand-in shop server: shop settings, attribute slots, home lists, shipping, products.
package stubs.server;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Handles catalogue requests routed by register: shop settings, twenty attribute slots, displayed
 * lists, shipping modes and products. Each answers with XML, OK, ERROR or a new object id. Stock,
 * weight, numeric settings and list thresholds are checked with Store.isInt or Store.isDecimal,
 * and commas in prices and decimal values become dots, so 4,50 is stored as 4.50. saveObject adds
 * the object when its id is unknown, copies only the fields sent and turns an empty weight into 0.
 * removeObject deletes photos whose names start with the prefix, the download file unless another
 * product shares it, F-prefixed favourite entries for the id and unpaid orders for the object.
 * setListDisplayed replaces every list at once and needs at least three rows.
 */
final class CatalogApi {

    static final Set<String> INT_PARAMS = Set.of("height_max", "default_sort_order");
    static final Set<String> DECIMAL_PARAMS = Set.of("pick_up_price", "min_price_for_free_shipping");
    static final Set<String> SLOT_TYPES = Set.of("STRING", "LIST", "INT", "DOUBLE");

    private final Store store;

    CatalogApi(Store store) {
        this.store = store;
    }

    void register(Map<String, ShopServer.Endpoint> routes) {
        routes.put("get_all_param", f -> paramsXml());
        routes.put("set_param", this::setParam);
        routes.put("get_param_boutique", f -> Xml.list("BOUTIQUE", "PARAM", store.paramBoutique, Store.SLOT_TAGS));
        routes.put("set_param_boutique", this::setParamBoutique);
        routes.put("get_list_displayed", f -> Xml.list("LISTS", "LIST", store.lists, Store.LIST_TAGS));
        routes.put("set_list_displayed", this::setListDisplayed);
        routes.put("get_shipping_price_table",
                f -> Xml.list("SHIPPING_MODES", "SHIPPING_MODE", store.shippingModes, Store.SHIPPING_TAGS));
        routes.put("get_objects", f -> Xml.list("OBJECTS", "OBJECT", store.objects, Store.OBJECT_TAGS));
        routes.put("new_object", this::newObject);
        routes.put("save_object", this::saveObject);
        routes.put("remove_object", this::removeObject);
        routes.put("update_stock", this::updateStock);
    }

    private String paramsXml() {
        List<Map<String, String>> rows = new ArrayList<>();
        store.params.forEach((k, v) -> rows.add(Store.record(List.of("NAME", "VALUE"), "NAME", k, "VALUE", v)));
        return Xml.list("PARAMS", "PARAM", rows, List.of("NAME", "VALUE"));
    }

    /** Whether a shop setting value is acceptable (settings the client reads as numbers). */
    static boolean validParam(String name, String value) {
        if (INT_PARAMS.contains(name)) {
            return Store.isInt(value);
        }
        if (DECIMAL_PARAMS.contains(name)) {
            return Store.isDecimal(value) || (name.equals("min_price_for_free_shipping") && value.isEmpty());
        }
        return true;
    }

    private String setParam(Map<String, String> f) {
        String name = f.getOrDefault("name", "").trim();
        String value = f.getOrDefault("value", "");
        if (DECIMAL_PARAMS.contains(name)) {
            value = value.trim().replace(',', '.');
        }
        if (name.isEmpty() || Store.PLATFORM_KEYS.contains(name) || !validParam(name, value)) {
            return "ERROR";
        }
        store.params.put(name, value);
        return "OK";
    }

    private String setParamBoutique(Map<String, String> f) {
        for (int n = 1; n <= 20; n++) {
            String type = f.getOrDefault("param_" + n + "_type", "STRING");
            store.paramBoutique.set(n - 1, Store.record(Store.SLOT_TAGS,
                    "PARAM_NAME", f.getOrDefault("param_" + n + "_name", ""),
                    "PARAM_TYPE", SLOT_TYPES.contains(type) ? type : "STRING",
                    "PARAM_UNIT", f.getOrDefault("param_" + n + "_unit", ""),
                    "PARAM_VALUES", f.getOrDefault("param_" + n + "_values", "")));
        }
        return "OK";
    }

    private String setListDisplayed(Map<String, String> f) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (int i = 0; f.containsKey("type_" + i); i++) {
            String lessThan = f.getOrDefault("less_than_" + i, "").trim().replace(',', '.');
            if (!lessThan.isEmpty() && !Store.isDecimal(lessThan)) {
                return "ERROR";
            }
            rows.add(Store.record(Store.LIST_TAGS, "TYPE", f.get("type_" + i),
                    "STATUS", "Y".equals(f.get("status_" + i)) ? "Y" : "N",
                    "TITLE", f.getOrDefault("title_" + i, ""), "LESS_THAN", lessThan,
                    "CATEGORY", f.getOrDefault("category_" + i, "")));
        }
        if (rows.size() < 3) {
            return "ERROR";
        }
        store.lists.clear();
        store.lists.addAll(rows);
        return "OK";
    }

    private String newObject(Map<String, String> f) {
        // EDIT keeps an abandoned blank object hidden; the first save sends the real status.
        return store.addObject(Map.of("STATUS", "EDIT")).get("ID");
    }

    private String saveObject(Map<String, String> f) {
        String id = f.getOrDefault("id", "");
        if (!Store.isInt(id)) {
            return "ERROR";
        }
        String stock = f.get("stock");
        String weight = f.get("weight");
        if ((stock != null && !Store.isInt(stock)) || (weight != null && !weight.isEmpty() && !Store.isInt(weight))
                || (f.containsKey("status") && !Store.OBJECT_STATUSES.contains(f.get("status")))) {
            return "ERROR";
        }
        Map<String, String> object = store.object(id);
        if (object == null) {
            object = store.addObject(Map.of("ID", id));
        }
        String[][] fields = {{"name", "NAME"}, {"description", "DESCRIPTION"}, {"status", "STATUS"},
                {"images", "IMAGES"}, {"stock", "STOCK"}, {"categories", "CATEGORIES"}, {"promo", "PROMO"},
                {"price", "PRICE"}, {"price_shipping", "PRICE_SHIPPING"}, {"price_promo", "PRICE_PROMO"},
                {"price_gift", "PRICE_GIFT"}, {"weight", "WEIGHT"}, {"shipping_mode", "SHIPPING_MODE"},
                {"gift", "GIFT"}, {"download_link", "DOWNLOAD_LINK"}};
        for (String[] field : fields) {
            String value = f.get(field[0]);
            if (value != null) {
                object.put(field[1], field[1].startsWith("PRICE") ? value.trim().replace(',', '.') : value);
            }
        }
        if (object.get("WEIGHT").isEmpty()) {
            object.put("WEIGHT", "0");
        }
        for (int n = 1; n <= 20; n++) {
            String value = f.get("param_" + n);
            if (value != null) {
                object.put("P_" + n, value);
            }
        }
        return "OK";
    }

    private String removeObject(Map<String, String> f) {
        String id = f.getOrDefault("id", "");
        String prefix = f.getOrDefault("prefix", "");
        if (!Store.isInt(id) || !prefix.endsWith(id + "-") || !FilesApi.safeName(prefix)) {
            return "ERROR";
        }
        Map<String, String> object = store.object(id);
        if (object != null) {
            store.objects.remove(object);
            String link = object.get("DOWNLOAD_LINK");
            if (FilesApi.safeName(link) && store.objects.stream().noneMatch(o -> o.get("DOWNLOAD_LINK").equals(link))) {
                new File(store.dir("download"), link).delete();
            }
        }
        File[] photos = store.dir("photos").listFiles((dir, name) -> name.startsWith(prefix));
        if (photos != null) {
            for (File photo : photos) {
                photo.delete();
            }
        }
        for (Map<String, String> user : store.users) {
            user.put("FAVORITE", Arrays.stream(user.get("FAVORITE").split(";"))
                    .filter(s -> !s.isEmpty() && !s.equals("F" + id)).map(s -> s + ";").collect(Collectors.joining()));
        }
        store.orders.removeIf(o -> o.get("ID_REF_OBJECT").equals(id) && !Store.isPaid(o));
        return "OK";
    }

    private String updateStock(Map<String, String> f) {
        Map<String, String> object = store.object(f.getOrDefault("id", ""));
        String stock = f.getOrDefault("stock", "");
        if (object == null || !Store.isInt(stock) || Integer.parseInt(stock) < 0) {
            return "ERROR";
        }
        object.put("STOCK", stock);
        return "OK";
    }
}
