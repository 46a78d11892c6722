/*
 * Robolectric tests for the book opening path in AksaramayaApp: a stored archive named after the
 * book URL is found, unzipped with a password derived from the pass and security version, and the
 * result is handed to the matching screen (the reader library's activity, PDFAct, EPubReaderAct,
 * or the calling screen for media). setUp stores an email, since stored names carry it, and runs
 * background work inline so one main looper idle delivers the result. open drives one call and
 * returns the next started intent, or null when none started. Tests cover download lookup, each
 * security version, epub repacking, media, low free space and broken archives.
 */
package mam.reader.ilibrary.app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.aksaramaya.bookreader.activities.BookReaderActivity;
import com.aksaramaya.bookreader.app.MocoBookModel;
import com.example.drmlib.AESCrypt;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import mam.reader.ilibrary.bookdetail.BookDetail;
import mam.reader.ilibrary.bookdetail.VideoDetail;
import mam.reader.ilibrary.epubreader.EPubReaderAct;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.pdfreader.PDFAct;
import mam.reader.ilibrary.util.Constant;
import mam.reader.ilibrary.util.Sha512;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookTest {

    static final String EMAIL = "reader@example.com";
    /**
     * USER_ID and BOOK_ID build the pass keys; EPUSTAKA_ID joins them only for version 4.
     */
    static final int EPUSTAKA_ID = 3, USER_ID = 7;
    static final long BOOK_ID = 42;

    AksaramayaApp app;
    BookDetail screen;

    @Before
    public void setUp() {
        app = (AksaramayaApp) RuntimeEnvironment.getApplication();
        // commit, not apply, so the email is on disk before openBook builds stored names from it.
        app.getSharedPreferences().edit().putString(Constant.EMAIL, EMAIL).commit();
        // The screen openBook starts from; its fragment manager, dialogs and content are what the
        // tests inspect.
        screen = Robolectric.buildActivity(BookDetail.class).setup().get();
        // PrepareBookTask's background work runs at once; its result waits for the main looper
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                // The work finishes inside execute on the test thread, so the test never races a
                // background thread.
                command.run();
            }
        });
    }

    File stored(String name) {
        // A leading dot, the email, an underscore, then the name; book-1.zip becomes a hidden file
        // in the books folder.
        return new File(Constant.bookDirectory(app), "." + EMAIL + "_" + name);
    }

    /** a zip of name/content pairs, encrypted when password is not null */
    File zip(String name, String password, String... entries) throws Exception {
        File file = stored(name);
        ZipFile zip = new ZipFile(file);
        // entries alternate name and content, so i steps by two and an odd count reads past the
        // end.
        for (int i = 0; i < entries.length; i += 2) {
            ZipParameters parameters = new ZipParameters();
            parameters.setFileNameInZip(entries[i]);
            // The content comes from a stream, so the name inside the zip is the one set above.
            parameters.setSourceExternalStream(true);
            if (password != null) {
                parameters.setEncryptFiles(true);
                // Standard zip encryption, opened with the same password string.
                parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
                parameters.setPassword(password);
            }
            zip.addStream(new ByteArrayInputStream(entries[i + 1].getBytes("UTF-8")), parameters);
        }
        return file;
    }

    /** the pass as the server sends it: the plain pass under AES, keyed from the ids */
    static String pass(String ids, String plain) throws Exception {
        // Same key rule as Sha512.decrypt, so pass("7:42", p) is exactly what decrypt(7, 42, ...)
        // reverses back to p.
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(ids.getBytes("UTF-8")), 16);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        // NO_WRAP gives one unbroken line; decoding with DEFAULT still accepts it.
        return Base64.encodeToString(cipher.doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    Intent open(String out, String extension, int secVersion, String pass) {
        // The trailing URL is what PDFAct and EPubReaderAct get back as their url extra, as the
        // tests check.
        app.openBook(screen, EPUSTAKA_ID, USER_ID, BOOK_ID, "A Title", out, "", extension, secVersion, pass,
                null, "http://books.example/" + out);
        // Idle runs the posted result, which starts the next screen, plays media, or shows a
        // dialog or toast.
        shadowOf(getMainLooper()).idle();
        // null means openBook started nothing, which the media and failure tests rely on.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void isAlreadyDownloadedFindsTheStoredBookFile() throws Exception {
        String mdrm = "http://localhost:9000/files/uploads/book/2014/07/book-1.mdrm";
        String zip = "http://localhost:9000/files/uploads/book/2016/02/ZzoZ-gL0SW1.zip";
        // Nothing is stored yet, so the mdrm URL is not found.
        assertFalse(app.isAlreadyDownloaded(mdrm));
        // An .mdrm URL is looked up under its base name with .zip, so book-1.mdrm finds the stored
        // book-1.zip.
        assertTrue(stored("book-1.zip").createNewFile());
        assertTrue(app.isMdrmBook(mdrm));
        assertTrue(app.isAlreadyDownloaded(mdrm));
        // A plain .zip URL is looked up by its own file name.
        assertFalse(app.isAlreadyDownloaded(zip));
        assertTrue(stored("ZzoZ-gL0SW1.zip").createNewFile());
        assertTrue(app.isAlreadyDownloaded(zip));
        assertTrue(stored("book-1.pdf").createNewFile());
        // A stored file named like a .pdf URL still does not count as downloaded.
        assertFalse(app.isAlreadyDownloaded("http://localhost:9000/book-1.pdf"));
    }

    @Test
    public void openBookShowsAPlainPdfInTheReader() throws Exception {
        // An archive without a password; the pass still reaches the reader in hashed form.
        zip("plain.zip", null, "book.pdf", "%PDF-1.4");
        // With freePdf at its default the PDF goes to BookReaderActivity; the next test sets it
        // false to get PDFAct.
        Intent intent = open("http://books.example/plain.mdrm", "pdf", 2, "secret");
        assertEquals(BookReaderActivity.class.getName(), intent.getComponent().getClassName());
        MocoBookModel model = (MocoBookModel) intent.getSerializableExtra("moco_book_model");
        // The entry is extracted to the app files folder with a leading dot, so book.pdf becomes
        // .book.pdf.
        assertEquals(new File(app.getFilesDir(), ".book.pdf").getAbsolutePath(), model.path);
        assertEquals("%PDF-1.4", app.readText("book.pdf"));
        // The reader gets the lowercase SHA-256 hex of the plain pass as its password.
        assertEquals(Sha512.encrypt("SHA-256", "secret"), model.password);
        // openBook also records the book id as text in a static field.
        assertEquals(String.valueOf(BOOK_ID), AksaramayaApp.TEMP_BOOK_ID);
    }

    @Test
    public void eachSecurityVersionOpensOnlyWithItsPass() throws Exception {
        // Version 3 keys the pass on user and book, 7:42; version 4 adds the epustaka id, 7:42:3.
        String ids = USER_ID + ":" + BOOK_ID, drmIds = ids + ":" + EPUSTAKA_ID;
        // Each row varies how the pass is read and which hash feeds the zip and PDFAct; version 3
        // takes a 28-char SHA-1 slice and a 54-char SHA-256 slice.
        String[][] books = {
                // version, pass, zip password, PDFAct's password
                {"1", "plain", Sha512.encrypt("SHA-1", "plain"), Sha512.encrypt("SHA-1", "plain")},
                {"2", "plain", Sha512.encrypt("SHA-1", "plain"), Sha512.encrypt("SHA-256", "plain")},
                {"3", pass(ids, "plain"), Sha512.encrypt("SHA-1", "plain").substring(5, 33),
                        Sha512.encrypt("SHA-256", "plain").substring(3, 57)},
                {"4", pass(drmIds, "plain"), AESCrypt.SHA1("plain"), AESCrypt.SHA256("plain")}};
        // false sends PDFs to PDFAct, whose extras this test reads.
        app.freePdf = false;
        for (String[] book : books) {
            // Each version gets its own archive, so no earlier file can satisfy a later row.
            zip("v" + book[0] + ".zip", book[2], "book.pdf", "%PDF v" + book[0]);
            Intent intent = open("v" + book[0] + ".zip", "pdf", Integer.parseInt(book[0]), book[1]);
            assertEquals(PDFAct.class.getName(), intent.getComponent().getClassName());
            assertEquals(book[3], intent.getStringExtra("PDFPswd"));
            File pdf = new File(app.getFilesDir(), ".book.pdf");
            assertEquals(pdf.getAbsolutePath(), intent.getStringExtra("PDFPath"));
            assertEquals("%PDF v" + book[0], app.readText("book.pdf"));
            assertEquals(BOOK_ID, intent.getLongExtra("bookId", 0));
            assertEquals("A Title", intent.getStringExtra("PDFTitle"));
            assertEquals("http://books.example/v" + book[0] + ".zip", intent.getStringExtra("PDFUrl"));
            // Removed so the next row cannot pass on a file left from this one.
            pdf.delete();

            // Same password as before, but opened below with a wrong pass.
            zip("w" + book[0] + ".zip", book[2], "book.pdf", "%PDF");
            // Version 1 takes the pass as text, so a wrong word is enough; the others get an
            // encrypted wrong word. Any wrong pass must start nothing and end in the Unknown Book
            // toast.
            assertNull(open("w" + book[0] + ".zip", "pdf", Integer.parseInt(book[0]), book[0].equals("1") ? "wrong" : pass(drmIds, "wrong")));
            assertEquals("Unknown Book", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void epubIsRepackedWithAndWithoutTheUploadsLayout() throws Exception {
        // The second layout nests the entries under an uploads path; both must repack with
        // mimetype and OEBPS at the root.
        String[] layouts = {"", "files/uploads/book/2016/"};
        for (String layout : layouts) {
            // For version 2 the archive password is the SHA-256 hex of the pass p.
            zip("e.zip", Sha512.encrypt("SHA-256", "p"), layout + "mimetype", "application/epub+zip",
                    layout + "OEBPS/content.opf", "<package/>");
            Intent intent = open("e.zip", "epub", 2, "p");
            assertEquals(EPubReaderAct.class.getName(), intent.getComponent().getClassName());
            assertEquals("A Title", intent.getStringExtra("content_title"));
            assertEquals("http://books.example/e.zip", intent.getStringExtra("content_url"));
            assertEquals(BOOK_ID, ((BookItem) intent.getSerializableExtra("book")).getBook().getId());
            File epub = new File(intent.getStringExtra("result"));
            // The repacked epub lands in the files folder under a dot, the email, and the archive
            // base name with .epub.
            assertEquals(new File(app.getFilesDir(), "." + EMAIL + "_e.epub"), epub);
            ZipFile repacked = new ZipFile(epub);
            // Finding both headers at root paths shows that any uploads prefix was stripped.
            assertTrue(repacked.getFileHeader("mimetype") != null && repacked.getFileHeader("OEBPS/content.opf") != null);
            // Removed so the second layout starts without the first result.
            epub.delete();
        }
    }

    @Test
    public void audioAndVideoPlayOnTheCallingScreen() throws Exception {
        // VideoDetail inherits the task callback, so prepared media plays on that screen.
        screen = Robolectric.buildActivity(VideoDetail.class).setup().get();
        String[] media = {"mp4", "mp3"};
        for (String extension : media) {
            zip("m." + extension + ".zip", Sha512.encrypt("SHA-256", "p"), "clip." + extension, "media");
            // Media starts no new screen; the calling screen's onTaskCompleted gets the path
            // instead.
            assertNull(open("m." + extension + ".zip", extension, 2, "p"));
            // onTaskCompleted made a VideoView the only child of the content frame.
            VideoView video = (VideoView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(new File(app.getFilesDir(), ".clip." + extension).getAbsolutePath(), shadowOf(video).getVideoPath());
            // START shows the view was told to play.
            assertEquals(org.robolectric.shadows.ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        }
    }

    @Test
    public void aBookTooBigForTheFreeSpaceIsNotPrepared() throws Exception {
        RandomAccessFile file = new RandomAccessFile(stored("huge.zip"), "rw");
        // setLength grows the file without writing data, to the larger of the two free-space
        // figures, so there is no room to unpack it anywhere.
        file.setLength(Math.max(app.getInternalStorageFreeSpace(), app.getExternalStorageFreeSpace()));
        file.close();
        // Refused before any work: an alert asks to remove the file.
        assertNull(open("huge.zip", "pdf", 1, "p"));
        assertEquals(app.getString(mam.reader.imartapura.R.string.problem_reading_book) + ", "
                + app.getString(mam.reader.imartapura.R.string.please_remove_file),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // No progress fragment was added under the prepare-book tag, so the task never started.
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("prepare-book"));
        // No toast either, unlike the broken-archive failures below.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aBrokenOrUnsafeArchiveShowsAnErrorAndLeavesNothing() throws Exception {
        // Text that is not a zip archive at all.
        org.apache.commons.io.FileUtils.writeStringToFile(stored("broken.zip"), "not a zip", "UTF-8");
        // A valid archive whose second entry, ../x, would land outside the target folder.
        zip("unsafe.zip", null, "book.pdf", "%PDF", "../x", "outside");
        String[] books = {"broken.zip", "unsafe.zip"};
        for (String book : books) {
            assertNull(open(book, "pdf", 1, "p"));
            // the error dialog, shown before the progress dialog that the task's work ran under
            Dialog error = ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
            // Still showing, and not the progress dialog.
            assertTrue(error.isShowing() && !(error instanceof ProgressDialog));
            assertEquals("Unknown Book", ShadowToast.getTextOfLatestToast());
            // Whatever extraction began, the temp folder is left empty after either failure.
            assertArrayEquals(new String[0], Constant.tempDirectory(app).list());
            // Dismissed so it cannot be mistaken for the next book's still-showing error.
            error.dismiss();
        }
    }
}
