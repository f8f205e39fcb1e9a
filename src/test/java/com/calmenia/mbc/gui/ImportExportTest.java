/*
 * Drives the admin's import, restore, export and catalogue PDF screens through Robolectric against
 * the shop data in the inherited store, and checks toasts, dialogs, shared intents and the files
 * written. Each test seeds the store, opens the admin screen, taps an entry and polls with waitFor
 * until the background task's toast or view appears. It then asserts on both the store maps and
 * the Session static fields the app refreshes. The export helper follows a screen to its share
 * chooser and returns the downloaded file. serverExport and withCell build import zips straight
 * from the server's own export instead of going through the app.
 */
package com.calmenia.mbc.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.calmenia.mbc.R;
import com.calmenia.mbc.ShopTest;
import com.calmenia.mbc.task.createPdf.CreatePdf;
import com.calmenia.mbc.task.importBoutique.ImportBoutique;
import com.calmenia.mbc.utils.UtilsApp;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** Jobs A23 to A28: import, restore, the exports and the catalogue PDF. */
public class ImportExportTest extends ShopTest {

    /**
     * MIME type that the share intent of both spreadsheet exports must carry; export compares it
     * with the send intent's type.
     */
    private static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    @Test
    public void exportedShopSharesAndComesBackByImport() throws Exception {   // A25 then A23
        // The IMAGES value names teapot.jpg, and the next line writes its bytes, so the exported
        // archive holds a photo that the final checks expect back after it is deleted.
        store.addObject(Map.of("NAME", "Teapot", "STOCK", "3", "PRICE", "12.5", "IMAGES", "teapot.jpg;"));
        Files.write(new File(store.dir("photos"), "teapot.jpg").toPath(), new byte[]{1, 2, 3});
        AdminActivity admin = admin();
        // The returned file is the downloaded zip; its bytes are fed back to the import further
        // down.
        File zip = export(admin, R.id.tv_export_boutique, AdminExportBoutiqueActivity.class,
                R.id.tv_export_boutique_done, R.string.export_boutique_file_available, () -> Session._sUrlExportBoutiqueFileName,
                "application/zip");

        // Three changes after the export (rename, an extra object, the photo removed) that the
        // import has to undo for every following assertion to pass.
        store.objects.get(0).put("NAME", "Kettle");
        store.addObject(Map.of("NAME", "Cup"));
        new File(store.dir("photos"), "teapot.jpg").delete();
        importFile(admin, Files.readAllBytes(zip.toPath()), "shop.zip");
        // The import runs in the background, so the test polls for the done toast before reading
        // any state.
        waitFor(() -> admin.getString(R.string.import_boutique_done).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, store.objects.size());
        assertEquals("Teapot", store.objects.get(0).get("NAME"));
        assertTrue(new File(store.dir("photos"), "teapot.jpg").isFile());
        // Session's in-memory product list is checked as well, because the import must refresh it
        // and not only the server data.
        assertEquals(1, Session._objectsBoutique.size());
        assertEquals("Teapot", Session._objectsBoutique.get(0).sName);
        // The import entry showing again means the screen has left its in-progress state.
        assertTrue(shown(admin, R.id.tv_import_boutique));
    }

    @Test
    public void importRefusesAFileThatIsNoZipAndABadStock() throws Exception {   // A23 error paths
        store.addObject(Map.of("NAME", "Teapot", "STOCK", "3"));
        // Row index 1 of sheet 0 is the second spreadsheet row, which the expected stock error
        // further down reports as line "2" with value "abc".
        byte[] bad = withCell(serverExport(), 0, 1, 2, "abc");
        AdminActivity admin = admin();
        // A plain text file is refused before any upload: a toast, the button back, no progress
        // bar and no copy left in the tmp folder.
        importFile(admin, "hello".getBytes(StandardCharsets.UTF_8), "notes.txt");
        assertEquals(admin.getString(R.string.not_a_boutique_zipfile), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(admin, R.id.tv_import_boutique));
        assertFalse(shown(admin, R.id.progress_bar));
        assertFalse(new File(store.dir("tmp"), "notes.txt").exists());

        importFile(admin, bad, "bad.zip");
        // The stock error comes back as a dialog rather than a toast, and its text is read from
        // the platform message view.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains(admin.getString(R.string.error_stock_int,
                admin.getString(R.string.app_name), "2", "abc")));
        // A rejected import leaves the server stock at its old value of 3.
        assertEquals("3", store.objects.get(0).get("STOCK"));
    }

    @Test
    public void importRunningWhileTheAdminScreenRotatesEndsOnTheNewScreen() throws Exception {
        store.addObject(Map.of("NAME", "Teapot", "STOCK", "3"));
        byte[] zip = serverExport();
        // A controller is needed so that the activity can be recreated while the import is still
        // running.
        ActivityController<AdminActivity> admin = adminScreenController();
        synchronized (store) {   // the stand-in answers once the screen has rotated
            importFile(admin.get(), zip, "shop.zip");
            // The test waits for the task to report it is in progress, so the recreate happens
            // while the request is in flight and the task's result has to reach the new activity.
            waitFor(() -> ImportBoutique.getInstance().isInProgress());
            admin.recreate();
        }
        // The application context is used because the admin activity the test started has been
        // replaced.
        waitFor(() -> app().getString(R.string.import_boutique_done).equals(ShadowToast.getTextOfLatestToast()));
        // admin.get() now returns the recreated activity, and its import entry being shown proves
        // the finished task updated the new screen.
        assertTrue(shown(admin.get(), R.id.tv_import_boutique));
    }

    @Test
    public void restoreBringsBackTheShopBeforeTheImport() throws Exception {   // A24
        // addObject returns the live map, so the edits change the store: the export is taken while
        // the name is "After", then the name is set back to "Before" before importing.
        Map<String, String> teapot = store.addObject(Map.of("NAME", "Before"));
        teapot.put("NAME", "After");
        byte[] after = serverExport();
        teapot.put("NAME", "Before");
        AdminActivity admin = admin();
        importFile(admin, after, "after.zip");
        waitFor(() -> admin.getString(R.string.import_boutique_done).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("After", store.objects.get(0).get("NAME"));

        click(admin, R.id.tv_download_old_archive);
        AdminRestoreFromArchiveActivity restore = start(admin, AdminRestoreFromArchiveActivity.class);
        ListView list = restore.findViewById(R.id.lv_archives);
        // The list loads asynchronously, so the test waits until it holds both entries and is
        // visible.
        waitFor(() -> list.getAdapter().getCount() == 2 && list.isShown());
        // populateItems lays out the rows so that getChildAt returns real row views.
        shadowOf(list).populateItems();
        // The first archive's date is used in both its row label and the confirmation message.
        String date = Session._archiveFiles.get(0).sDate;
        assertEquals(restore.getString(R.string.file_in_mb, date, Session._archiveFiles.get(0).sSizeMb),
                ((TextView) list.getChildAt(0).findViewById(R.id.tv_file)).getText().toString());
        // Tapping the first archive is expected to bring back the pre-import shop, so the name
        // returns to "Before" in both the store and Session.
        list.performItemClick(list.getChildAt(0), 0, 0);
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(restore.getString(R.string.please_confirm_restore_archive, date),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> restore.getString(R.string.restore_done).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Before", store.objects.get(0).get("NAME"));
        assertEquals("Before", Session._objectsBoutique.get(0).sName);
    }

    @Test
    public void customerListDownloadsAsASpreadsheetAndShares() throws Exception {   // A26
        // addUser returns the user map; a city is added so that a non-key column has to appear in
        // the sheet.
        store.addUser("ann@shop.example", "secret1", "CUSTOMER", "ACTIVATED").put("CITY_ADDRESS", "Lyon");
        AdminActivity admin = admin();
        String cells = cells(export(admin, R.id.tv_export_excel_user_list, AdminExportUsersActivity.class,
                R.id.tv_export_users_done, R.string.export_users_file_available, () -> Session._sUrlExportUsersFileName, XLSX));
        // cells() wraps every cell in pipes, so "|x|" matches a whole cell rather than a
        // substring; the inherited ADMIN account must be listed too, and the password must not be.
        assertTrue(cells, cells.contains("|ann@shop.example|") && cells.contains("|Lyon|") && cells.contains("|" + ADMIN + "|"));
        assertFalse(cells.contains("secret1"));
    }

    @Test
    public void allOrdersDownloadAsASpreadsheetAndShare() throws Exception {   // A27
        store.addOrder(Map.of("EMAIL", "ann@shop.example", "NAME", "Teapot", "PRICE", "12.5", "PAYPAL_REF", "PAY-1"));
        store.addOrder(Map.of("EMAIL", "bob@shop.example", "NAME", "Cup", "PRICE", "4", "PAYPAL_REF", "PAY-2"));
        AdminActivity admin = admin();
        String cells = cells(export(admin, R.id.tv_export_all_commands, AdminExportAllOrdersActivity.class,
                R.id.tv_export_all_commands_done, R.string.export_all_commands_file_available,
                () -> Session._sUrlExportAllOrdersFileName, XLSX));
        assertTrue(cells, cells.contains("|ann@shop.example|Teapot|") && cells.contains("|bob@shop.example|Cup|")
                && cells.contains("|PAY-2|"));
    }

    @Test
    public void exportsThatCannotBeStoredOnTheDeviceReportIt() throws Exception {   // A26, A27
        AdminActivity admin = admin();
        // The device's storage can't take the downloaded file: the app folder is not a folder.
        File folder = new File(Session.getAppfolder());
        for (File file : folder.listFiles()) file.delete();
        // The app folder is emptied and replaced by an empty file of the same name, so any export
        // written into it fails.
        assertTrue(folder.delete() && folder.createNewFile());
        try {
            click(admin, R.id.tv_export_excel_user_list);
            Activity users = start(admin, AdminExportUsersActivity.class);
            // Each export screen finishes itself after a failed download and shows its own failure
            // toast.
            waitFor(users::isFinishing);
            assertEquals(users.getString(R.string.export_users_failed), ShadowToast.getTextOfLatestToast());
            click(admin, R.id.tv_export_all_commands);
            Activity orders = start(admin, AdminExportAllOrdersActivity.class);
            waitFor(orders::isFinishing);
            assertEquals(orders.getString(R.string.export_all_commands_failed), ShadowToast.getTextOfLatestToast());
        } finally {
            // The finally block turns the file back into a real folder even when an assertion
            // fails, so later tests can still write there.
            assertTrue(folder.delete() && folder.mkdirs());
        }
    }

    @Test
    public void cataloguePdfHoldsThePublishedProductsAndOpens() throws Exception {   // A28
        // Only the first product should reach the PDF; the others are excluded, one by EDIT status
        // and one by zero stock.
        store.addObject(Map.of("NAME", "Teapot", "STOCK", "3", "PRICE", "12.5"));
        store.addObject(Map.of("NAME", "Draft", "STATUS", "EDIT"));
        store.addObject(Map.of("NAME", "Sold out", "STOCK", "0"));
        AdminActivity admin = admin();
        click(admin, R.id.tv_create_pdf);
        AdminCreatePdfActivity pdf = start(admin, AdminCreatePdfActivity.class);
        // The test waits for the task to stop and for the file to exist, because the screen's
        // state alone could be read before the PDF is written.
        waitFor(() -> !CreatePdf.getInstance().isInProgress() && new File(store.dir("pdf"), "catalogue.pdf").isFile());
        assertTrue(shown(pdf, R.id.tv_share_this_file));
        assertEquals(pdf.getString(R.string.export_pdf_file_available), text(pdf, R.id.tv_pdf_done));
        click(pdf, R.id.tv_share_this_file);
        // Unlike the exports, the share link here wraps an ACTION_VIEW intent inside the chooser.
        Intent view = shadowOf(pdf).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        String body;
        // The view intent's data is opened through java.net.URL, and PDFBox extracts the text of
        // the loaded document.
        try (InputStream in = new URL(view.getData().toString()).openStream()) {
            body = new PDFTextStripper().getText(Loader.loadPDF(in.readAllBytes()));
        }
        // The price is expected in the PDF as "12.5 EUR".
        assertTrue(body, body.contains("Teapot") && body.contains("12.5 EUR"));
        assertFalse(body, body.contains("Draft") || body.contains("Sold out"));
    }

    @Test
    public void importErrorRepliesAreDecodedPerCode() {
        // Error records are concatenated with no separator, each starting with "ERROR:";
        // getErrorMessage splits them and maps each code to its own string resource.
        Session._sResultImportArchive = "ERROR:STOCK_INT:Line=4:Value=abcERROR:PRICE3_DBL:Line=2:Value=1,5"
                + "ERROR:SHIP_PRICE_DBL:Line=3:Value=xERROR:STATUS4:Line=2:Value=QERROR:VALUE_INT:Size:Line=5:Value=big"
                + "ERROR:VALUE_LIST:Colour:Line=6:Value=maybeERROR:ID2_EMPTY:Line=7ERROR:VALUES_EMPTY:8"
                + "ERROR:EXCEL_FILENAME:boutique.xlsxERROR:UPLOAD_ZIP_FAILED";
        android.content.Context c = app();
        String app = c.getString(R.string.app_name);
        // Worked examples: a digit after the code picks a sheet title (PRICE3 gives "Frais de
        // port", STATUS4 the category list, ID2 the settings). STOCK_INT, SHIP_PRICE_DBL,
        // VALUE_INT, VALUE_LIST and VALUES_EMPTY use the app name. UPLOAD_ZIP_FAILED falls back to
        // error_msg with the raw code, and the whole text starts with the restore_failed header
        // followed by an empty error_msg.
        assertEquals(c.getString(R.string.error_msg, c.getString(R.string.restore_failed)) + c.getString(R.string.error_msg, "")
                + c.getString(R.string.error_stock_int, app, "4", "abc")
                + c.getString(R.string.error_price_dbl, "Frais de port", "2", "1,5")
                + c.getString(R.string.error_ship_price_dbl, app, "3", "x")
                + c.getString(R.string.error_status_yn, "Liste des cat\u00e9gories", "2", "Q")
                + c.getString(R.string.error_value_int, app, "5", "Size", "big")
                + c.getString(R.string.error_value_list, app, "6", "Colour", "maybe")
                + c.getString(R.string.error_id_empty, "Param\u00e8tres", "7")
                + c.getString(R.string.error_values_empty, app, "8")
                + c.getString(R.string.error_msg_excel_filename, "boutique.xlsx")
                + c.getString(R.string.error_msg, "UPLOAD_ZIP_FAILED"), UtilsApp.getErrorMessage(c));
    }

    // ------------------------------------------------------------------ helpers

    /** The admin logged in, from the welcome screen through the main menu to the admin screen. */
    private AdminActivity admin() {
        AdminActivity admin = adminScreen();
        // Later clicks would act on a dead screen if login had sent the admin elsewhere.
        assertFalse(admin.isFinishing());
        return admin;
    }

    /** Taps "import", and the system picker answers with the given content. */
    private void importFile(AdminActivity admin, byte[] content, String name) {
        click(admin, R.id.tv_import_boutique);
        // The import entry has to ask the system picker with ACTION_GET_CONTENT before the
        // inherited pick answers it with the named content.
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(admin).peekNextStartedActivityForResult().intent.getAction());
        pick(admin, name, content);
    }

    /**
     * Taps the admin entry; the export screen names the file downloaded into the app folder, and
     * its share link starts a chooser whose send intent carries that file, of the given type, through
     * the FileProvider.
     */
    private static File export(AdminActivity admin, int entry, Class<? extends Activity> screen, int done,
                               int available, Supplier<String> path, String type) {
        click(admin, entry);
        Activity activity = start(admin, screen);
        // The done text ends in .zip or .xlsx only once the download path is set, and that is the
        // signal to continue.
        waitFor(() -> text(activity, done).matches(".*\\.(zip|xlsx)"));
        File file = new File(path.get());
        // The downloaded file must sit directly in the app folder that Session reports.
        assertEquals(new File(Session.getAppfolder()), file.getParentFile());
        assertEquals(activity.getString(available, file.getPath()), text(activity, done));
        // FileProvider caches its roots statically: drop those of an earlier test's sandbox folders.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        click(activity, R.id.tv_share_this_file);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(type, send.getType());
        // The read grant lets the receiving app open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI comes from the app's FileProvider authority, and its last segment is the file
        // name.
        assertEquals("com.calmenia.mbc.provider", uri.getAuthority());
        assertEquals(file.getName(), uri.getLastPathSegment());
        assertTrue(file.isFile());
        return file;
    }

    /** Every cell of the workbook's first sheet, row by row, as "|a|b|...|". */
    private static String cells(File file) throws Exception {
        StringBuilder out = new StringBuilder();
        try (Workbook wb = new XSSFWorkbook(file)) {
            // Iterating a POI row visits only the cells stored in the file, so a missing cell adds
            // no empty pipe pair.
            for (Row row : wb.getSheetAt(0)) {
                out.append('|');
                for (Cell cell : row) {
                    out.append(cell.toString()).append('|');
                }
                out.append('\n');
            }
        }
        return out.toString();
    }

    /** A boutique zip from the stand-in's own export (set-up, not the app's path). */
    private byte[] serverExport() throws Exception {
        // Posting check_mbc=Y makes the server write its export. The reply is a URL whose last
        // path segment names the file, which is read directly from the store's export folder; for
        // example, a reply ending in "/x.zip" reads export/x.zip.
        HttpURLConnection http = (HttpURLConnection) new URL(app().getString(R.string.http_export_boutique)).openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write("check_mbc=Y".getBytes(StandardCharsets.UTF_8));
        }
        String url = new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return Files.readAllBytes(new File(store.dir("export"), url.substring(url.lastIndexOf('/') + 1)).toPath());
    }

    /** The zip with one cell of its spreadsheet replaced. */
    private static byte[] withCell(byte[] zip, int sheet, int row, int col, String value) throws Exception {
        // Entries are kept by name so that boutique.xlsx can be swapped; the rebuilt zip follows
        // HashMap order, not the original order.
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                entries.put(e.getName(), in.readAllBytes());
            }
        }
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        // The zip must contain boutique.xlsx, and the row and cell must already exist, because the
        // POI getters return null otherwise and the edit fails.
        try (Workbook wb = new XSSFWorkbook(new ByteArrayInputStream(entries.get("boutique.xlsx")))) {
            Sheet s = wb.getSheetAt(sheet);
            s.getRow(row).getCell(col).setCellValue(value);
            wb.write(xlsx);
        }
        entries.put("boutique.xlsx", xlsx.toByteArray());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                z.putNextEntry(new ZipEntry(e.getKey()));
                z.write(e.getValue());
                z.closeEntry();
            }
        }
        return out.toByteArray();
    }
}
