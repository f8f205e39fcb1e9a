// The stand-in shop server's data: settings, accounts, products, orders, vouchers, bills and data folders.
package stubs.server;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

public final class Store {

    static final List<String> USER_TAGS = List.of("EMAIL", "PASSWORD", "TYPE", "STATUS", "FIRST_NAME",
            "FAMILY_NAME", "STREET_ADDRESS", "ZIP_CODE_ADDRESS", "CITY_ADDRESS", "COUNTRY_ADDRESS", "FAVORITE");
    static final List<String> OBJECT_TAGS;
    static final List<String> ORDER_TAGS = List.of("ID", "ID_REF_OBJECT", "NB_ITEM", "IMAGE", "EMAIL", "NAME",
            "DESCRIPTION", "DOWNLOAD_LINK", "GIFT", "PRICE", "SHIPPING_PRICE", "DISCOUNT_PRICE", "WEIGHT",
            "SHIPPING_MODE", "FIRST_NAME", "FAMILY_NAME", "STREET_ADDRESS", "ZIP_CODE_ADDRESS", "CITY_ADDRESS",
            "COUNTRY_ADDRESS", "PAYPAL_REF", "DATE_PAYMENT", "DATE_EXPEDITION", "DATE_CANCELATION", "DATE_END");
    static final List<String> VOUCHER_TAGS = List.of("ID", "EMAIL", "TYPE", "DATE", "VALUE");
    static final List<String> SHIPPING_TAGS = List.of("NAME", "MAX_WEIGHT", "PRICE", "TIME");
    static final List<String> LIST_TAGS = List.of("TYPE", "STATUS", "TITLE", "LESS_THAN", "CATEGORY");
    static final List<String> SLOT_TAGS = List.of("PARAM_NAME", "PARAM_TYPE", "PARAM_UNIT", "PARAM_VALUES");
    static final List<String> BILL_TAGS = List.of("DATE_REQUESTED", "DATE_PAYMENT", "AMOUNT", "PAYPAL_ID");
    static final List<String> FOLDERS = List.of("photos", "avatar", "logo", "download", "tmp", "archive",
            "export", "pdf", "outbox");
    /** Settings only the platform sets: never changed by set_param, not exported. */
    static final Set<String> PLATFORM_KEYS = Set.of("lock_super_admin", "subscription_type", "subscription_price",
            "subscription_paypal_id", "subscription_paypal_environment", "subscription_paypal_return_url",
            "mbc_braintree_environment", "mbc_braintree_merchant_id", "mbc_braintree_public_key",
            "mbc_braintree_private_key");
    static final Set<String> PUBLIC_STATUSES = Set.of("PUBLISH", "PUBLISH NEW", "ON COMMAND");
    static final Set<String> OBJECT_STATUSES = Set.of("PUBLISH", "PUBLISH NEW", "EDIT", "ON COMMAND", "ARCHIVE");

    static {
        List<String> tags = new ArrayList<>(List.of("ID", "NAME", "DESCRIPTION", "STATUS", "IMAGES", "STOCK",
                "CATEGORIES", "PROMO", "PRICE", "PRICE_SHIPPING", "PRICE_PROMO", "WEIGHT", "SHIPPING_MODE", "GIFT",
                "PRICE_GIFT", "DOWNLOAD_LINK"));
        for (int n = 1; n <= 20; n++) {
            tags.add("P_" + n);
        }
        OBJECT_TAGS = List.copyOf(tags);
    }

    private static final Pattern INT = Pattern.compile("-?\\d{1,9}");
    private static final Pattern DECIMAL = Pattern.compile("-?(\\d+(\\.\\d*)?|\\.\\d+)");
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
    private static final SecureRandom RANDOM = new SecureRandom();

    public final Map<String, String> params = new LinkedHashMap<>();
    public final List<Map<String, String>> users = new ArrayList<>();
    public final List<Map<String, String>> objects = new ArrayList<>();
    public final List<Map<String, String>> orders = new ArrayList<>();
    public final List<Map<String, String>> vouchers = new ArrayList<>();
    public final List<Map<String, String>> subscriptions = new ArrayList<>();
    public final List<Map<String, String>> shippingModes = new ArrayList<>();
    public final List<Map<String, String>> lists = new ArrayList<>();
    public final List<Map<String, String>> paramBoutique = new ArrayList<>();

    final String baseUrl;
    private final File dataDir;
    private final File settingsFile;
    private Properties settings = new Properties();
    private int nextObjectId;
    private int nextOrderId;
    private int nextVoucherId;
    private int mailCount;

    Store(File dataDir, File settingsFile, String baseUrl) {
        this.dataDir = dataDir;
        this.settingsFile = settingsFile;
        this.baseUrl = baseUrl;
    }

    // ---------------------------------------------------------------- fresh shop

    public synchronized void reset() {
        settings = readSettings();
        params.clear();
        users.clear();
        objects.clear();
        orders.clear();
        vouchers.clear();
        subscriptions.clear();
        shippingModes.clear();
        lists.clear();
        paramBoutique.clear();
        nextObjectId = 1;
        nextOrderId = 1;
        nextVoucherId = 1;
        mailCount = 0;
        for (String folder : FOLDERS) {
            File dir = new File(dataDir, folder);
            deleteTree(dir);
            if (!dir.mkdirs()) {
                throw new IllegalStateException("cannot create " + dir);
            }
        }
        String adminEmail = setting("admin_email", "admin@shop.example");
        String[][] defaults = {
                {"store_name", "Ma boutique"}, {"slogan", ""}, {"advert", ""}, {"website", ""},
                {"email_contact", adminEmail}, {"store_phone_number", ""}, {"store_address", ""},
                {"background", "background_1"}, {"border", "border_1"}, {"dark_mode", "false"},
                {"card_border", "N"}, {"lock_admin", "N"}, {"default_currency", "EUR"},
                {"default_sort_order", "0"}, {"height_max", "80"}, {"show_stock", "Y"}, {"show_names", "Y"},
                {"show_sold", "N"}, {"show_object_if_no_stock", "N"}, {"pick_up_at_store_possible", "N"},
                {"pick_up_price", "0"}, {"shipping_possible", "Y"}, {"min_price_for_free_shipping", ""},
                {"welcome_message", ""}, {"welcome_picture", ""}, {"banner_picture", ""}, {"cgv", ""},
                {"url_facebook", ""}, {"url_twitter", ""}, {"url_instagram", ""}, {"url_pinterest", ""},
                {"url_youtube", ""}, {"url_google_play_store", ""}, {"url_tiktok", ""},
                {"google_analytics_id", ""}, {"paypal_environment", "sandbox"}, {"paypal_client_id", ""},
                {"paypal_return_url", ""}, {"braintree_environment", "sandbox"}, {"braintree_merchant_id", ""},
                {"braintree_public_key", ""}, {"braintree_private_key", ""},
                {"lock_super_admin", "N"}, {"subscription_type", "FREE"}, {"subscription_price", "0"},
                {"subscription_paypal_id", ""}, {"subscription_paypal_environment", "sandbox"},
                {"subscription_paypal_return_url", ""}, {"mbc_braintree_environment", "sandbox"},
                {"mbc_braintree_merchant_id", ""}, {"mbc_braintree_public_key", ""},
                {"mbc_braintree_private_key", ""}};
        for (String[] pair : defaults) {
            params.put(pair[0], PLATFORM_KEYS.contains(pair[0]) ? setting(pair[0], pair[1]) : pair[1]);
        }
        Map<String, String> admin = addUser(adminEmail, setting("admin_password", "admin"), "ADMINISTRATOR",
                "ACTIVATED");
        admin.put("FIRST_NAME", setting("admin_first_name", "Admin"));
        admin.put("FAMILY_NAME", setting("admin_family_name", "Shop"));
        for (int n = 1; n <= 20; n++) {
            paramBoutique.add(record(SLOT_TAGS, "PARAM_TYPE", "STRING"));
        }
        lists.add(record(LIST_TAGS, "TYPE", "PROMO", "STATUS", "N", "TITLE", "Promotions"));
        lists.add(record(LIST_TAGS, "TYPE", "NEW", "STATUS", "N", "TITLE", "Nouveautés"));
        lists.add(record(LIST_TAGS, "TYPE", "LESS_THAN", "STATUS", "N", "TITLE", "Moins de 20", "LESS_THAN", "20"));
        updateBills();
    }

    private Properties readSettings() {
        Properties p = new Properties();
        if (settingsFile != null && settingsFile.isFile()) {
            try (Reader in = Files.newBufferedReader(settingsFile.toPath(), StandardCharsets.UTF_8)) {
                p.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + settingsFile, e);
            }
        }
        return p;
    }

    private String setting(String key, String fallback) {
        String value = settings.getProperty(key);
        return value == null ? fallback : value.trim();
    }

    // ---------------------------------------------------------------- helpers used by tests and handlers

    public File dir(String name) {
        if (!FOLDERS.contains(name)) {
            throw new IllegalArgumentException("unknown folder " + name);
        }
        return new File(dataDir, name);
    }

    public synchronized Map<String, String> user(String email) {
        for (Map<String, String> u : users) {
            if (u.get("EMAIL").equalsIgnoreCase(email == null ? "" : email.trim())) {
                return u;
            }
        }
        return null;
    }

    public synchronized Map<String, String> object(String id) {
        return find(objects, "ID", id);
    }

    public synchronized Map<String, String> addUser(String email, String password, String type, String status) {
        Map<String, String> u = record(USER_TAGS, "EMAIL", email, "PASSWORD", password, "TYPE", type,
                "STATUS", status);
        u.put("KEY", "");
        u.put("LANG", "");
        u.put("DATE_CREATED", LocalDate.now().toString());
        users.add(u);
        return u;
    }

    public synchronized Map<String, String> addObject(Map<String, String> fields) {
        Map<String, String> o = record(OBJECT_TAGS, "STOCK", "1", "WEIGHT", "0", "PROMO", "N", "STATUS", "PUBLISH");
        fields.forEach((k, v) -> o.put(k, v == null ? "" : v));
        if (o.get("ID").isEmpty()) {
            o.put("ID", String.valueOf(nextObjectId));
        }
        nextObjectId = Math.max(nextObjectId, intOr(o.get("ID"), 0) + 1);
        objects.add(o);
        return o;
    }

    public synchronized Map<String, String> addOrder(Map<String, String> fields) {
        Map<String, String> o = record(ORDER_TAGS, "NB_ITEM", "1", "DISCOUNT_PRICE", "0", "SHIPPING_PRICE", "0",
                "WEIGHT", "0");
        fields.forEach((k, v) -> o.put(k, v == null ? "" : v));
        o.put("ID", String.valueOf(nextOrderId++));
        orders.add(o);
        return o;
    }

    public synchronized Map<String, String> addVoucher(String email, String type, String date, String value) {
        Map<String, String> v = record(VOUCHER_TAGS, "ID", String.valueOf(nextVoucherId++), "EMAIL", email,
                "TYPE", type, "DATE", date, "VALUE", value);
        vouchers.add(v);
        return v;
    }

    public synchronized List<File> outbox() {
        File[] files = dir("outbox").listFiles();
        List<File> mails = new ArrayList<>(files == null ? List.of() : Arrays.asList(files));
        mails.sort((a, b) -> a.getName().compareTo(b.getName()));
        return mails;
    }

    // ---------------------------------------------------------------- package helpers

    synchronized void sendMail(String to, String cc, String from, String subject, String html) throws IOException {
        mailCount++;
        String text = "To: " + oneLine(to) + "\r\nCc: " + oneLine(cc) + "\r\nFrom: " + oneLine(from)
                + "\r\nSubject: " + oneLine(subject) + "\r\nContent-Type: text/html; charset=UTF-8\r\n\r\n" + html;
        File file = new File(dir("outbox"), String.format(Locale.ROOT, "%04d.eml", mailCount));
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
    }

    synchronized int newObjectId() {
        return nextObjectId++;
    }

    synchronized void noteObjectId(int id) {
        nextObjectId = Math.max(nextObjectId, id + 1);
    }

    static String newKey() {
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 24; i++) {
            key.append("abcdefghijklmnopqrstuvwxyz0123456789".charAt(RANDOM.nextInt(36)));
        }
        return key.toString();
    }

    /** NB_COMMAND and TOTAL_COMMAND of an account, from its paid, non-cancelled order lines. */
    synchronized Map<String, String> withTotals(Map<String, String> user) {
        Set<String> refs = new HashSet<>();
        double total = 0;
        for (Map<String, String> o : orders) {
            if (o.get("EMAIL").equalsIgnoreCase(user.get("EMAIL")) && isPaid(o)
                    && o.get("DATE_CANCELATION").isEmpty()) {
                refs.add(o.get("PAYPAL_REF"));
                total += lineTotal(o);
            }
        }
        Map<String, String> out = new LinkedHashMap<>(user);
        out.put("NB_COMMAND", String.valueOf(refs.size()));
        out.put("TOTAL_COMMAND", money(total));
        return out;
    }

    /** Tops the bills up to one per month from subscription_start through the current month. */
    synchronized void updateBills() {
        YearMonth start;
        try {
            start = YearMonth.parse(setting("subscription_start", YearMonth.now().toString()));
        } catch (RuntimeException e) {
            start = YearMonth.now();
        }
        Set<String> present = new HashSet<>();
        subscriptions.forEach(b -> present.add(b.get("DATE_REQUESTED")));
        String type = params.getOrDefault("subscription_type", "FREE");
        double price = num(params.get("subscription_price"));
        for (YearMonth m = start; !m.isAfter(YearMonth.now()); m = m.plusMonths(1)) {
            String date = m.atDay(1).toString();
            if (present.contains(date)) {
                continue;
            }
            double amount = 0;
            if (type.equals("MONTHLY")) {
                amount = price;
            } else if (type.equals("MONTHLY_PERCENT")) {
                amount = price * salesOf(m.minusMonths(1)) / 100;
            }
            subscriptions.add(record(BILL_TAGS, "DATE_REQUESTED", date, "AMOUNT", money(amount)));
        }
    }

    private double salesOf(YearMonth month) {
        double total = 0;
        for (Map<String, String> o : orders) {
            if (isPaid(o) && o.get("DATE_CANCELATION").isEmpty()
                    && o.get("DATE_PAYMENT").startsWith(month.toString())) {
                total += lineTotal(o);
            }
        }
        return total;
    }

    static double lineTotal(Map<String, String> order) {
        return num(order.get("PRICE")) + num(order.get("SHIPPING_PRICE")) - num(order.get("DISCOUNT_PRICE"));
    }

    static boolean isPaid(Map<String, String> order) {
        return DATE.matcher(order.get("DATE_PAYMENT")).matches();
    }

    static Map<String, String> find(List<Map<String, String>> rows, String tag, String value) {
        for (Map<String, String> row : rows) {
            if (row.get(tag).equals(value)) {
                return row;
            }
        }
        return null;
    }

    static Map<String, String> record(List<String> tags, String... pairs) {
        Map<String, String> r = new LinkedHashMap<>();
        tags.forEach(t -> r.put(t, ""));
        for (int i = 0; i < pairs.length; i += 2) {
            r.put(pairs[i], pairs[i + 1]);
        }
        return r;
    }

    static boolean isInt(String s) {
        return s != null && INT.matcher(s).matches();
    }

    static boolean isDecimal(String s) {
        return s != null && DECIMAL.matcher(s).matches();
    }

    static boolean isDate(String s) {
        return s != null && DATE.matcher(s).matches();
    }

    static int intOr(String s, int fallback) {
        return isInt(s) ? Integer.parseInt(s) : fallback;
    }

    static double num(String s) {
        return isDecimal(s) ? Double.parseDouble(s) : 0;
    }

    static String money(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /** Turns localized digits into ASCII ones (dates may be formatted with Locale.getDefault()). */
    static String asciiDigits(String s) {
        StringBuilder out = new StringBuilder();
        for (char c : s.toCharArray()) {
            out.append(Character.isDigit(c) ? (char) ('0' + Character.digit(c, 10)) : c);
        }
        return out.toString();
    }

    private static String oneLine(String s) {
        return s == null ? "" : s.replaceAll("[\\r\\n]+", " ");
    }

    static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
