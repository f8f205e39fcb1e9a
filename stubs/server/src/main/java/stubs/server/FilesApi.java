// File endpoints of the stand-in shop server: multipart upload, picture rotate/remove, media removal, PDF catalogue.
package stubs.server;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

/**
 * Registers named endpoints in a route map; each takes a form-field map and replies with a string
 * such as "OK" or "ERROR", and every file name passes safeName before a file in a Store folder is
 * touched. upload splits a multipart body on its boundary and writes files only after every part
 * has parsed and passed the name check, so one bad part writes nothing. removePicture also strips
 * the name from each object's semicolon-separated IMAGES list, and removeBannerFile clears
 * banner_picture when it named the deleted file. writePdf lists the shown objects through
 * PdfWriter, which wraps lines, drops characters Helvetica cannot encode and opens A4 pages as
 * needed, then saves to a temporary file that is moved over catalogue.pdf.
 */
final class FilesApi {

    private static final Set<String> UPLOAD_FOLDERS = Set.of("photos", "avatar", "logo", "download", "tmp");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE);

    private final Store store;

    FilesApi(Store store) {
        this.store = store;
    }

    void register(Map<String, ShopServer.Endpoint> routes) {
        routes.put("remove_picture", this::removePicture);
        routes.put("rotate_picture", this::rotatePicture);
        routes.put("remove_banner_file", this::removeBannerFile);
        routes.put("remove_download_file", f -> deleteIn("download", f.get("download_file")));
        routes.put("get_pdf", f -> writePdf());
    }

    /** A bare file name: no path separators, no "..", no control characters. */
    static boolean safeName(String name) {
        return name != null && !name.isBlank() && !name.contains("/") && !name.contains("\\")
                && !name.contains("..") && !name.equals(".") && name.chars().noneMatch(c -> c < 0x20 || c == 0x7F);
    }

    // ---------------------------------------------------------------- upload

    /** Stores every file part of a multipart body under its Content-Disposition file name in folder rep. */
    String upload(String rep, String contentType, byte[] body) throws IOException {
        Matcher boundary = BOUNDARY.matcher(contentType == null ? "" : contentType);
        if (rep == null || !UPLOAD_FOLDERS.contains(rep) || !boundary.find()) {
            return "ERROR";
        }
        byte[] delimiter = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        List<String> names = new ArrayList<>();
        List<byte[]> contents = new ArrayList<>();
        int pos = indexOf(data, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') {
                break;
            }
            int headerEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = headerEnd < 0 ? -1 : indexOf(data, delimiter, headerEnd + 4);
            if (next < 0) {
                return "ERROR";
            }
            Matcher name = FILENAME.matcher(new String(data, start, headerEnd - start, StandardCharsets.UTF_8));
            if (name.find()) {
                if (!safeName(name.group(1))) {
                    return "ERROR";
                }
                names.add(name.group(1));
                contents.add(Arrays.copyOfRange(data, headerEnd + 4, next));
            }
            pos = next;
        }
        if (names.isEmpty()) {
            return "ERROR";
        }
        for (int i = 0; i < names.size(); i++) {
            Files.write(new File(store.dir(rep), names.get(i)).toPath(), contents.get(i));
        }
        return "OK";
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- pictures and media

    private String deleteIn(String folder, String name) {
        if (!safeName(name)) {
            return "ERROR";
        }
        new File(store.dir(folder), name).delete();
        return "OK";
    }

    private String removePicture(Map<String, String> f) {
        String name = f.get("picture");
        if (!safeName(name)) {
            return "ERROR";
        }
        new File(store.dir("photos"), name).delete();
        for (Map<String, String> object : store.objects) {
            String images = ";" + object.get("IMAGES");
            if (images.contains(";" + name + ";")) {
                object.put("IMAGES", images.replace(";" + name + ";", ";").substring(1));
            }
        }
        return "OK";
    }

    private String removeBannerFile(Map<String, String> f) {
        String name = f.get("banner_file");
        String reply = deleteIn("logo", name);
        if (reply.equals("OK") && name.equals(store.params.get("banner_picture"))) {
            store.params.put("banner_picture", "");
        }
        return reply;
    }

    /** Rotates photos/name, ../avatar/name or ../logo/name by ±90 degrees (positive = clockwise). */
    private String rotatePicture(Map<String, String> f) throws IOException {
        String picture = f.getOrDefault("picture", "");
        String angle = f.getOrDefault("angle", "").trim();
        String folder = "photos";
        for (String other : List.of("avatar", "logo")) {
            if (picture.startsWith("../" + other + "/")) {
                folder = other;
                picture = picture.substring(other.length() + 4);
            }
        }
        String ext = picture.substring(picture.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String format = ext.equals("png") ? "png" : ext.equals("jpg") || ext.equals("jpeg") ? "jpg" : null;
        File file = new File(store.dir(folder), picture);
        if (!safeName(picture) || format == null || !(angle.equals("90") || angle.equals("-90")) || !file.isFile()) {
            return "ERROR";
        }
        BufferedImage src = ImageIO.read(file);
        if (src == null) {
            return "ERROR";
        }
        int w = src.getWidth();
        int h = src.getHeight();
        BufferedImage dst = new BufferedImage(h, w,
                format.equals("png") ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = dst.createGraphics();
        if (angle.equals("90")) {
            g.translate(h, 0);
            g.rotate(Math.PI / 2);
        } else {
            g.translate(0, w);
            g.rotate(-Math.PI / 2);
        }
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return ImageIO.write(dst, format, file) ? "OK" : "ERROR";
    }

    // ---------------------------------------------------------------- PDF catalogue

    private String writePdf() throws IOException {
        Map<String, String> p = store.params;
        String currency = p.getOrDefault("default_currency", "EUR");
        boolean showAll = "Y".equals(p.get("show_object_if_no_stock"));
        File target = new File(store.dir("pdf"), "catalogue.pdf");
        File tmp = new File(store.dir("pdf"), "catalogue.pdf.tmp");
        try (PDDocument doc = new PDDocument()) {
            PdfWriter out = new PdfWriter(doc);
            out.line(p.getOrDefault("store_name", ""), out.bold, 18);
            out.line(p.getOrDefault("slogan", ""), out.regular, 12);
            out.gap(10);
            for (Map<String, String> o : store.objects) {
                if (!Store.PUBLIC_STATUSES.contains(o.get("STATUS"))
                        || !(showAll || o.get("STATUS").equals("ON COMMAND") || Store.intOr(o.get("STOCK"), 0) > 0)) {
                    continue;
                }
                out.line(o.get("NAME"), out.bold, 13);
                if (!o.get("PRICE").isEmpty()) {
                    boolean promo = "Y".equals(o.get("PROMO")) && !o.get("PRICE_PROMO").isEmpty();
                    out.line(promo ? o.get("PRICE_PROMO") + " " + currency + " (au lieu de / instead of "
                            + o.get("PRICE") + " " + currency + ")" : o.get("PRICE") + " " + currency, out.regular, 11);
                }
                out.line(o.get("DESCRIPTION"), out.regular, 10);
                for (int n = 1; n <= 20; n++) {
                    Map<String, String> slot = store.paramBoutique.get(n - 1);
                    String value = o.get("P_" + n);
                    if (slot.get("PARAM_NAME").isEmpty() || value.isEmpty()) {
                        continue;
                    }
                    if (slot.get("PARAM_TYPE").equals("LIST")) {
                        if (!value.equals("Y")) {
                            continue;
                        }
                        value = slot.get("PARAM_VALUES").replace(";", ", ").replaceAll(",\\s*$", "");
                    }
                    out.line(slot.get("PARAM_NAME") + ": " + value + " " + slot.get("PARAM_UNIT"), out.regular, 10);
                }
                if (!o.get("CATEGORIES").isEmpty()) {
                    out.line(o.get("CATEGORIES").replace(";", ", ").replaceAll(",\\s*$", ""), out.italic, 10);
                }
                out.gap(10);
            }
            out.close();
            doc.save(tmp);
        }
        Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return "OK";
    }

    /** Writes wrapped text lines top-down over as many A4 pages as needed. */
    private static final class PdfWriter {
        private static final float MARGIN = 50;
        final PDType1Font regular = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        final PDType1Font bold = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
        final PDType1Font italic = new PDType1Font(Standard14Fonts.FontName.HELVETICA_OBLIQUE);
        private final PDDocument doc;
        private PDPageContentStream page;
        private float y;

        PdfWriter(PDDocument doc) {
            this.doc = doc;
        }

        void gap(float height) {
            y -= height;
        }

        void line(String text, PDType1Font font, float size) throws IOException {
            for (String paragraph : text.replace("\r", "").split("\n")) {
                for (String row : wrap(encodable(paragraph, font), font, size)) {
                    if (page == null || y < MARGIN + size) {
                        newPage();
                    }
                    y -= size * 1.3f;
                    page.beginText();
                    page.setFont(font, size);
                    page.newLineAtOffset(MARGIN, y);
                    page.showText(row);
                    page.endText();
                }
            }
        }

        private void newPage() throws IOException {
            close();
            PDPage p = new PDPage(PDRectangle.A4);
            doc.addPage(p);
            page = new PDPageContentStream(doc, p);
            y = PDRectangle.A4.getHeight() - MARGIN;
        }

        void close() throws IOException {
            if (page != null) {
                page.close();
                page = null;
            }
        }

        private static String encodable(String text, PDType1Font font) {
            StringBuilder out = new StringBuilder();
            text.replace('\t', ' ').codePoints().forEach(c -> {
                String s = new String(Character.toChars(c));
                try {
                    font.encode(s);
                    out.append(s);
                } catch (IOException | IllegalArgumentException e) {
                    // dropped: the standard font cannot show it
                }
            });
            return out.toString();
        }

        private static List<String> wrap(String text, PDType1Font font, float size) throws IOException {
            float width = PDRectangle.A4.getWidth() - 2 * MARGIN;
            List<String> rows = new ArrayList<>();
            StringBuilder row = new StringBuilder();
            for (String word : text.split(" ")) {
                String candidate = row.length() == 0 ? word : row + " " + word;
                if (row.length() > 0 && font.getStringWidth(candidate) / 1000 * size > width) {
                    rows.add(row.toString());
                    row = new StringBuilder(word);
                } else {
                    row = new StringBuilder(candidate);
                }
            }
            if (row.length() > 0) {
                rows.add(row.toString());
            }
            return rows;
        }
    }
}
