// Boutique zip export/import/archives and the users/orders spreadsheets of the stand-in shop server.
package stubs.server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Registers endpoints that export the boutique as a zip, import or restore one, list archives, and
 * export users and orders as xlsx, all working on the shared lists and params of Store.
 * writeArchive packs boutique.xlsx (objects, parameter slots, shipping modes, lists), params.csv
 * without Store.PLATFORM_KEYS, and the photos, logo and download folders. importBoutique first
 * archives the current boutique, reads entry names as UTF-8 and falls back to IBM437, and reads
 * the slot sheet before the objects so slot types can check the P_n values. Only when Parsed holds
 * no error does apply replace the lists, merge params and refill the media folders.
 */
final class ImportExportApi {

    static final String EXCEL_NAME = "boutique.xlsx";
    static final List<String> MEDIA_FOLDERS = List.of("photos", "logo", "download");
    /** Objects sheet: column headers and the object tag in each column (slot columns are headed by slot names). */
    private static final List<String> OBJECT_HEADERS;
    private static final List<String> OBJECT_COLUMNS;
    private static final List<String> SLOT_HEADERS = List.of("ID2", "NAME2", "TYPE2", "UNIT2", "VALUES2");
    private static final List<String> SHIPPING_HEADERS = List.of("ID3", "NAME3", "WEIGHT3", "PRICE3", "SHIPPINGTIME3");
    private static final List<String> LIST_HEADERS = List.of("ID4", "STATUS4", "TYPE4", "TITLE4", "LESSTHAN4",
            "CATEGORY4");
    private static final Set<String> LIST_TYPES = Set.of("PROMO", "NEW", "LESS_THAN", "CATEGORY");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS");
    private static final DateTimeFormatter DISPLAY = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static {
        List<String> headers = new ArrayList<>(List.of("ID", "STATUS", "STOCK", "PROMO", "PRICE", "SHIP_PRICE",
                "WEIGHT", "DISCOUNT_PRICE", "GIFT", "GIFT_PRICE"));
        List<String> columns = new ArrayList<>(List.of("ID", "STATUS", "STOCK", "PROMO", "PRICE", "PRICE_SHIPPING",
                "WEIGHT", "PRICE_PROMO", "GIFT", "PRICE_GIFT"));
        for (int n = 1; n <= 20; n++) {
            headers.add("P_" + n);
            columns.add("P_" + n);
        }
        List<String> tail = List.of("NAME", "DESCRIPTION", "IMAGES", "CATEGORIES", "SHIPPING_MODE", "DOWNLOAD_LINK");
        headers.addAll(tail);
        columns.addAll(tail);
        OBJECT_HEADERS = List.copyOf(headers);
        OBJECT_COLUMNS = List.copyOf(columns);
    }

    private final Store store;

    ImportExportApi(Store store) {
        this.store = store;
    }

    void register(Map<String, ShopServer.Endpoint> routes) {
        routes.put("export_boutique", this::exportBoutique);
        routes.put("import_boutique", this::importBoutique);
        routes.put("get_archive_file", this::getArchiveFile);
        routes.put("export_users", this::exportUsers);
        routes.put("export_all_orders", this::exportAllOrders);
    }

    // ---------------------------------------------------------------- export and archives

    private String exportBoutique(Map<String, String> f) throws IOException {
        File zip = writeArchive();
        Files.copy(zip.toPath(), new File(store.dir("export"), zip.getName()).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        return store.baseUrl + "export/" + zip.getName();
    }

    /** Writes the whole boutique (spreadsheet, settings, media) as a new zip in archive/. */
    private File writeArchive() throws IOException {
        String stamp = LocalDateTime.now().format(STAMP);
        File zip = new File(store.dir("archive"), "boutique_" + stamp + ".zip");
        for (int k = 2; zip.exists(); k++) {
            zip = new File(store.dir("archive"), "boutique_" + stamp + "_" + k + ".zip");
        }
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(EXCEL_NAME));
            writeBoutiqueWorkbook(out);
            out.closeEntry();
            out.putNextEntry(new ZipEntry("params.csv"));
            StringBuilder csv = new StringBuilder("NAME,VALUE\r\n");
            store.params.forEach((name, value) -> {
                if (!Store.PLATFORM_KEYS.contains(name)) {
                    csv.append(csvField(name)).append(',').append(csvField(value)).append("\r\n");
                }
            });
            out.write(csv.toString().getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
            for (String folder : MEDIA_FOLDERS) {
                out.putNextEntry(new ZipEntry(folder + "/"));
                out.closeEntry();
                File[] files = store.dir(folder).listFiles(File::isFile);
                Arrays.sort(files == null ? new File[0] : files);
                for (File file : files == null ? new File[0] : files) {
                    out.putNextEntry(new ZipEntry(folder + "/" + file.getName()));
                    Files.copy(file.toPath(), out);
                    out.closeEntry();
                }
            }
        }
        return zip;
    }

    private void writeBoutiqueWorkbook(OutputStream out) throws IOException {
        try (Workbook wb = new XSSFWorkbook()) {
            List<String> headers = new ArrayList<>(OBJECT_HEADERS);
            for (int n = 1; n <= 20; n++) {
                String name = store.paramBoutique.get(n - 1).get("PARAM_NAME");
                if (!name.isEmpty()) {
                    headers.set(9 + n, name);
                }
            }
            List<List<String>> rows = new ArrayList<>();
            for (Map<String, String> o : store.objects) {
                rows.add(OBJECT_COLUMNS.stream().map(o::get).toList());
            }
            fillSheet(wb.createSheet("Objets"), headers, rows);

            rows = new ArrayList<>();
            for (int n = 1; n <= 20; n++) {
                Map<String, String> slot = store.paramBoutique.get(n - 1);
                if (!slot.get("PARAM_NAME").isEmpty()) {
                    rows.add(List.of(String.valueOf(n), slot.get("PARAM_NAME"), slot.get("PARAM_TYPE"),
                            slot.get("PARAM_UNIT"), slot.get("PARAM_VALUES")));
                }
            }
            fillSheet(wb.createSheet("Paramètres"), SLOT_HEADERS, rows);

            rows = new ArrayList<>();
            for (Map<String, String> s : store.shippingModes) {
                rows.add(List.of(String.valueOf(rows.size() + 1), s.get("NAME"), s.get("MAX_WEIGHT"), s.get("PRICE"),
                        s.get("TIME")));
            }
            fillSheet(wb.createSheet("Frais de port"), SHIPPING_HEADERS, rows);

            rows = new ArrayList<>();
            for (Map<String, String> l : store.lists) {
                rows.add(List.of(String.valueOf(rows.size() + 1), l.get("STATUS"), l.get("TYPE"), l.get("TITLE"),
                        l.get("LESS_THAN"), l.get("CATEGORY")));
            }
            fillSheet(wb.createSheet("Liste des catégories"), LIST_HEADERS, rows);
            wb.write(out);
        }
    }

    private static void fillSheet(Sheet sheet, List<String> headers, List<List<String>> rows) {
        Row head = sheet.createRow(0);
        for (int c = 0; c < headers.size(); c++) {
            head.createCell(c).setCellValue(headers.get(c));
        }
        for (int r = 0; r < rows.size(); r++) {
            Row row = sheet.createRow(r + 1);
            List<String> values = rows.get(r);
            for (int c = 0; c < values.size(); c++) {
                row.createCell(c).setCellValue(values.get(c));
            }
        }
    }

    private String exportSpreadsheet(String prefix, List<String> headers, List<Map<String, String>> records)
            throws IOException {
        File file = new File(store.dir("export"), prefix + "_" + LocalDateTime.now().format(STAMP) + ".xlsx");
        try (Workbook wb = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
            List<List<String>> rows = new ArrayList<>();
            records.forEach(r -> rows.add(headers.stream().map(h -> r.getOrDefault(h, "")).toList()));
            fillSheet(wb.createSheet(prefix), headers, rows);
            wb.write(out);
        }
        return store.baseUrl + "export/" + file.getName();
    }

    private String exportUsers(Map<String, String> f) throws IOException {
        List<String> headers = new ArrayList<>(Store.USER_TAGS);
        headers.remove("PASSWORD");
        headers.addAll(List.of("NB_COMMAND", "TOTAL_COMMAND", "DATE_CREATED"));
        return exportSpreadsheet("users", headers, store.users.stream().map(store::withTotals).toList());
    }

    private String exportAllOrders(Map<String, String> f) throws IOException {
        return exportSpreadsheet("orders", Store.ORDER_TAGS, store.orders);
    }

    private String getArchiveFile(Map<String, String> f) {
        File[] files = store.dir("archive").listFiles((dir, name) -> name.endsWith(".zip"));
        List<File> zips = new ArrayList<>(Arrays.asList(files == null ? new File[0] : files));
        zips.sort(Comparator.comparing(File::getName).reversed());
        List<Map<String, String>> rows = new ArrayList<>();
        for (File zip : zips) {
            String date = LocalDateTime.ofInstant(Instant.ofEpochMilli(zip.lastModified()), ZoneId.systemDefault())
                    .format(DISPLAY);
            rows.add(Store.record(List.of("FILE", "DATE", "SIZE"), "FILE", zip.getName(), "DATE", date,
                    "SIZE", String.format(Locale.ROOT, "%.2f", zip.length() / (1024.0 * 1024.0))));
        }
        return Xml.list("ARCHIVES", "ARCHIVE", rows, List.of("FILE", "DATE", "SIZE"));
    }

    // ---------------------------------------------------------------- import / restore

    private String importBoutique(Map<String, String> f) throws IOException {
        boolean restore = "Y".equals(f.get("restore"));
        String name = f.getOrDefault("zipfile", "");
        File zip = new File(store.dir(restore ? "archive" : "tmp"), name);
        if (!FilesApi.safeName(name) || !zip.isFile()) {
            return "ERROR:ZIP_NOT_FOUND:" + name;
        }
        writeArchive();
        byte[] bytes = Files.readAllBytes(zip.toPath());
        Map<String, byte[]> entries;
        try {
            entries = readZip(bytes, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            entries = null; // entry names not in UTF-8: read them as the legacy zip code page
        } catch (IOException e) {
            return "ERROR:ZIP_INVALID:" + name;
        }
        try {
            entries = entries != null ? entries : readZip(bytes, Charset.forName("IBM437"));
        } catch (IOException | IllegalArgumentException e) {
            return "ERROR:ZIP_INVALID:" + name;
        }
        if (!entries.containsKey(EXCEL_NAME)) {
            return "ERROR:EXCEL_FILENAME:" + EXCEL_NAME;
        }
        Parsed parsed = new Parsed();
        try (Workbook wb = new XSSFWorkbook(new ByteArrayInputStream(entries.get(EXCEL_NAME)))) {
            if (wb.getNumberOfSheets() < 4) {
                return "ERROR:EXCEL_SHEETS:" + wb.getNumberOfSheets();
            }
            readSlots(wb.getSheetAt(1), parsed);
            readObjects(wb.getSheetAt(0), parsed);
            readShipping(wb.getSheetAt(2), parsed);
            readLists(wb.getSheetAt(3), parsed);
        } catch (IOException | RuntimeException e) {
            return "ERROR:EXCEL_INVALID:" + EXCEL_NAME;
        }
        if (entries.containsKey("params.csv")) {
            readParams(new String(entries.get("params.csv"), StandardCharsets.UTF_8), parsed);
        }
        if (parsed.errors.length() > 0) {
            return parsed.errors.toString();
        }
        apply(parsed, entries);
        if (!restore) {
            zip.delete();
        }
        return "OK";
    }

    private static Map<String, byte[]> readZip(byte[] bytes, Charset charset) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(bytes), charset)) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                if (!e.isDirectory()) {
                    entries.put(e.getName(), in.readAllBytes());
                }
            }
        }
        return entries;
    }

    /** What an import read, and its errors. */
    private static final class Parsed {
        final StringBuilder errors = new StringBuilder();
        final List<Map<String, String>> objects = new ArrayList<>();
        final List<Map<String, String>> slots = new ArrayList<>();
        final List<Map<String, String>> shipping = new ArrayList<>();
        final List<Map<String, String>> lists = new ArrayList<>();
        final Map<String, String> params = new LinkedHashMap<>();

        void error(String code, int line, String value) {
            errors.append("ERROR:").append(code).append(":Line=").append(line);
            if (value != null) {
                errors.append(":Value=").append(value);
            }
        }
    }

    private void apply(Parsed parsed, Map<String, byte[]> entries) throws IOException {
        store.objects.clear();
        store.objects.addAll(parsed.objects);
        parsed.objects.forEach(o -> store.noteObjectId(Integer.parseInt(o.get("ID"))));
        store.paramBoutique.clear();
        store.paramBoutique.addAll(parsed.slots);
        store.shippingModes.clear();
        store.shippingModes.addAll(parsed.shipping);
        store.lists.clear();
        store.lists.addAll(parsed.lists);
        store.params.putAll(parsed.params);
        for (String folder : MEDIA_FOLDERS) {
            File dir = store.dir(folder);
            Store.deleteTree(dir);
            dir.mkdirs();
        }
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            String[] parts = e.getKey().split("/");
            if (parts.length == 2 && MEDIA_FOLDERS.contains(parts[0]) && FilesApi.safeName(parts[1])) {
                Files.write(new File(store.dir(parts[0]), parts[1]).toPath(), e.getValue());
            }
        }
    }

    private static void readSlots(Sheet sheet, Parsed p) {
        for (int n = 1; n <= 20; n++) {
            p.slots.add(Store.record(Store.SLOT_TAGS, "PARAM_TYPE", "STRING"));
        }
        for (Row row : dataRows(sheet)) {
            int line = row.getRowNum() + 1;
            String id = text(row, 0);
            String name = text(row, 1);
            String type = text(row, 2).isEmpty() ? "STRING" : text(row, 2).toUpperCase(Locale.ROOT);
            String values = text(row, 4);
            if (id.isEmpty()) {
                p.error("ID2_EMPTY", line, null);
            } else if (!Store.isInt(id) || Integer.parseInt(id) < 1 || Integer.parseInt(id) > 20) {
                p.error("ID2_INT", line, id);
            } else if (name.isEmpty()) {
                p.error("NAME2_EMPTY", line, null);
            } else if (!CatalogApi.SLOT_TYPES.contains(type)) {
                p.error("TYPE2", line, type);
            } else if (type.equals("LIST") && values.isEmpty()) {
                p.errors.append("ERROR:VALUES_EMPTY:").append(line);
            } else {
                p.slots.set(Integer.parseInt(id) - 1, Store.record(Store.SLOT_TAGS, "PARAM_NAME", name,
                        "PARAM_TYPE", type, "PARAM_UNIT", text(row, 3), "PARAM_VALUES", values));
            }
        }
    }

    private static void readObjects(Sheet sheet, Parsed p) {
        Set<String> ids = new HashSet<>();
        for (Row row : dataRows(sheet)) {
            int line = row.getRowNum() + 1;
            Map<String, String> o = Store.record(Store.OBJECT_TAGS);
            for (int c = 0; c < OBJECT_COLUMNS.size(); c++) {
                o.put(OBJECT_COLUMNS.get(c), text(row, c));
            }
            String id = o.get("ID");
            if (id.isEmpty()) {
                p.error("ID_EMPTY", line, null);
            } else if (!Store.isInt(id) || Integer.parseInt(id) <= 0) {
                p.error("ID_INT", line, id);
            } else if (!ids.add(id)) {
                p.error("ID_DUPLICATE", line, id);
            }
            if (!Store.OBJECT_STATUSES.contains(o.get("STATUS"))) {
                p.error("STATUS", line, o.get("STATUS"));
            }
            if (!Store.isInt(o.get("STOCK"))) {
                p.error("STOCK_INT", line, o.get("STOCK"));
            } else if (Integer.parseInt(o.get("STOCK")) < 0) {
                p.error("STOCK_GT_0", line, o.get("STOCK"));
            }
            if (o.get("PROMO").isEmpty()) {
                o.put("PROMO", "N");
            }
            if (!o.get("PROMO").matches("[YN]")) {
                p.error("DISCOUNT_YN", line, o.get("PROMO"));
            }
            if (o.get("WEIGHT").isEmpty()) {
                o.put("WEIGHT", "0");
            }
            if (!Store.isInt(o.get("WEIGHT"))) {
                p.error("WEIGHT_INT", line, o.get("WEIGHT"));
            }
            if (!o.get("GIFT").matches("[YN]?")) {
                p.error("GIFT_YN", line, o.get("GIFT"));
            }
            checkDecimal(p, o, "PRICE", "PRICE_DBL", line);
            checkDecimal(p, o, "PRICE_SHIPPING", "SHIP_PRICE_DBL", line);
            checkDecimal(p, o, "PRICE_PROMO", "DISCOUNT_PRICE_DBL", line);
            checkDecimal(p, o, "PRICE_GIFT", "GIFT_PRICE_DBL", line);
            for (int n = 1; n <= 20; n++) {
                Map<String, String> slot = p.slots.get(n - 1);
                String value = o.get("P_" + n);
                boolean bad = switch (slot.get("PARAM_TYPE")) {
                    case "INT" -> !Store.isInt(value);
                    case "DOUBLE" -> !Store.isDecimal(value);
                    case "LIST" -> !value.matches("[YN]");
                    default -> false;
                };
                if (!value.isEmpty() && bad) {
                    String code = switch (slot.get("PARAM_TYPE")) {
                        case "INT" -> "VALUE_INT";
                        case "DOUBLE" -> "VALUE_DBL";
                        default -> "VALUE_LIST";
                    };
                    p.error(code + ":" + slot.get("PARAM_NAME"), line, value);
                }
            }
            p.objects.add(o);
        }
    }

    /** The empty code when the value is empty, else the bad code when the check refuses it. */
    private static void checkRequired(Parsed p, String value, Predicate<String> check, String emptyCode, String badCode, int line) {
        if (value.isEmpty()) {
            p.error(emptyCode, line, null);
        } else if (!check.test(value)) {
            p.error(badCode, line, value);
        }
    }

    private static void checkDecimal(Parsed p, Map<String, String> o, String tag, String code, int line) {
        String value = o.get(tag);
        if (!value.isEmpty() && !Store.isDecimal(value)) {
            p.error(code, line, value);
        }
    }

    private static void readShipping(Sheet sheet, Parsed p) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Row row : dataRows(sheet)) {
            int line = row.getRowNum() + 1;
            String id = text(row, 0);
            String name = text(row, 1);
            String weight = text(row, 2);
            String price = text(row, 3);
            String time = text(row, 4);
            int before = p.errors.length();
            checkRequired(p, id, Store::isInt, "ID3_EMPTY", "ID3_INT", line);
            if (name.isEmpty()) {
                p.error("NAME3_EMPTY", line, null);
            }
            checkRequired(p, weight, Store::isInt, "WEIGHT3_EMPTY", "WEIGHT3_INT", line);
            checkRequired(p, price, Store::isDecimal, "PRICE3_EMPTY", "PRICE3_DBL", line);
            checkRequired(p, time, Store::isInt, "SHIPPINGTIME3_EMPTY", "SHIPPINGTIME3_INT", line);
            if (p.errors.length() == before) {
                rows.add(Store.record(List.of("ID", "NAME", "MAX_WEIGHT", "PRICE", "TIME"), "ID", id, "NAME", name,
                        "MAX_WEIGHT", weight, "PRICE", price, "TIME", time));
            }
        }
        // Rows of one NAME contiguous (first appearance order by ID), MAX_WEIGHT ascending.
        rows.sort(Comparator.comparingInt(r -> Integer.parseInt(r.get("ID"))));
        List<String> names = rows.stream().map(r -> r.get("NAME")).distinct().toList();
        rows.sort(Comparator.comparingInt((Map<String, String> r) -> names.indexOf(r.get("NAME")))
                .thenComparingInt(r -> Integer.parseInt(r.get("MAX_WEIGHT"))));
        for (Map<String, String> r : rows) {
            r.remove("ID");
            p.shipping.add(r);
        }
    }

    private static void readLists(Sheet sheet, Parsed p) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Row row : dataRows(sheet)) {
            int line = row.getRowNum() + 1;
            String id = text(row, 0);
            String status = text(row, 1);
            String type = text(row, 2);
            String lessThan = text(row, 4);
            int before = p.errors.length();
            checkRequired(p, id, Store::isInt, "ID4_EMPTY", "ID4_INT", line);
            if (!status.matches("[YN]")) {
                p.error("STATUS4", line, status);
            }
            if (!LIST_TYPES.contains(type)) {
                p.error("TYPE4", line, type);
            }
            if (!lessThan.isEmpty() && !Store.isDecimal(lessThan)) {
                p.error("LESSTHAN4_DBL", line, lessThan);
            }
            if (p.errors.length() == before) {
                rows.add(Store.record(List.of("ID", "TYPE", "STATUS", "TITLE", "LESS_THAN", "CATEGORY"), "ID", id,
                        "TYPE", type, "STATUS", status, "TITLE", text(row, 3), "LESS_THAN", lessThan,
                        "CATEGORY", text(row, 5)));
            }
        }
        rows.sort(Comparator.comparingInt(r -> Integer.parseInt(r.get("ID"))));
        if (p.errors.length() == 0 && rows.size() < 3) {
            p.errors.append("ERROR:LISTS_LESS_THAN_3:").append(rows.size());
        }
        for (Map<String, String> r : rows) {
            r.remove("ID");
            p.lists.add(r);
        }
    }

    private static void readParams(String csv, Parsed p) {
        List<List<String>> rows = parseCsv(csv);
        for (int i = 1; i < rows.size(); i++) {
            List<String> row = rows.get(i);
            if (row.size() < 2 || row.get(0).isEmpty() || Store.PLATFORM_KEYS.contains(row.get(0))) {
                continue;
            }
            if (!CatalogApi.validParam(row.get(0), row.get(1))) {
                p.errors.append("ERROR:PARAM:").append(row.get(0)).append(":Line=").append(i + 1)
                        .append(":Value=").append(row.get(1));
            }
            p.params.put(row.get(0), row.get(1));
        }
    }

    // ---------------------------------------------------------------- cells and CSV

    /** The data rows of a sheet (header row 0 skipped, blank rows skipped). */
    private static List<Row> dataRows(Sheet sheet) {
        List<Row> rows = new ArrayList<>();
        for (Row row : sheet) {
            if (row.getRowNum() == 0) {
                continue;
            }
            boolean blank = true;
            for (Cell cell : row) {
                blank &= text(row, cell.getColumnIndex()).isEmpty();
            }
            if (!blank) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static String text(Row row, int col) {
        Cell cell = row.getCell(col);
        if (cell == null) {
            return "";
        }
        CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        return switch (type) {
            case STRING -> cell.getStringCellValue().trim();
            case NUMERIC -> BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
            case BOOLEAN -> cell.getBooleanCellValue() ? "Y" : "N";
            default -> "";
        };
    }

    private static String csvField(String value) {
        if (value.matches("[^\",\\r\\n]*")) {
            return value;
        }
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

    private static List<List<String>> parseCsv(String csv) {
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < csv.length(); i++) {
            char c = csv.charAt(i);
            if (quoted) {
                if (c == '"' && i + 1 < csv.length() && csv.charAt(i + 1) == '"') {
                    field.append('"');
                    i++;
                } else if (c == '"') {
                    quoted = false;
                } else {
                    field.append(c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                row.add(field.toString());
                field.setLength(0);
            } else if (c == '\n' || c == '\r') {
                if (c == '\r' && i + 1 < csv.length() && csv.charAt(i + 1) == '\n') {
                    i++;
                }
                row.add(field.toString());
                field.setLength(0);
                rows.add(row);
                row = new ArrayList<>();
            } else {
                field.append(c);
            }
        }
        if (field.length() > 0 || !row.isEmpty()) {
            row.add(field.toString());
            rows.add(row);
        }
        return rows;
    }
}
