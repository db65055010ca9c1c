/*
 * Checks that a directory tile pointing at a PDF URL downloads the file once, shows a dialog
 * meanwhile, and opens PdfViewerActivity on the saved copy. It also checks that a 404 shows a
 * toast and is asked for again on the next press. A local HttpServer serves a two-page PDF built
 * in memory, and a latch holds each response until the test has seen the download dialog. Because
 * the native PDF engine does not run under Robolectric, ShadowPdfProcessor reports pages by
 * scanning the file for MediaBox entries, so page counts and sizes come from that scan.
 * directoryWithGuideTile must be called before pressTile, and nextStarted consumes the started
 * intent.
 */
package com.evmetia.medinav3.ui.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfProcessor;
import android.graphics.pdf.RenderParams;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.BaseClassFactory;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.favorites.ContainerActivity;
import com.evmetia.medinav3.main.MainDrawerActivity;
import com.evmetia.medinav3.main.MainScreenJobTest;
import com.evmetia.sdk.TestSdk;
import com.pdfview.PDFView;
import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PdfDocumentJobTest.ShadowPdfProcessor.class)
public class PdfDocumentJobTest {

    /**
     * PdfRenderer's engine (pdfium, behind PdfProcessor) is native and does not run under
     * Robolectric: this stands in for it, one page per MediaBox of the file, drawing nothing.
     */
    @Implements(value = PdfProcessor.class, isInAndroidSdk = false)
    public static class ShadowPdfProcessor {
        /**
         * One {width, height} pair per page, in file order, so the list index is the page number.
         */
        private final List<int[]> pages = new ArrayList<>();

        @Implementation
        protected void create(ParcelFileDescriptor input, LoadParams params) throws java.io.IOException {
            // Reads the whole descriptor into memory; its size comes from getStatSize and is cast
            // to int.
            byte[] data = new byte[(int) input.getStatSize()];
            new DataInputStream(new FileInputStream(input.getFileDescriptor())).readFully(data);
            // ISO-8859-1 maps each byte to one char, so binary content cannot break matching; only
            // boxes starting at 0 0 with integer sizes match, and for PDF below the scan yields
            // [612, 792] then [792, 612].
            Matcher box = Pattern.compile("/MediaBox \\[0 0 (\\d+) (\\d+)\\]").matcher(new String(data, StandardCharsets.ISO_8859_1));
            while (box.find()) pages.add(new int[] {Integer.parseInt(box.group(1)), Integer.parseInt(box.group(2))});
        }

        @Implementation
        protected int getNumPages() {
            // A file with no matching MediaBox reports zero pages.
            return pages.size();
        }

        @Implementation
        protected int getPageWidth(int page) {
            // A page index past the scanned boxes throws IndexOutOfBoundsException from the list.
            return pages.get(page)[0];
        }

        @Implementation
        protected int getPageHeight(int page) {
            return pages.get(page)[1];
        }

        @Implementation
        protected void retainPage(int page) {
        }

        @Implementation
        protected void releasePage(int page) {
        }

        /**
         * Leaves the bitmap as created, so pages render blank but still have the right size.
         */
        @Implementation
        protected void renderPage(int page, Bitmap bitmap, Rect clip, Matrix transform, RenderParams params, boolean forPrinting) {
        }

        @Implementation
        protected void ensurePdfDestroyed() {
        }
    }

    /**
     * Two pages, portrait 612 by 792 then landscape 792 by 612, encoded as ISO-8859-1 so the saved
     * file can be compared byte for byte.
     */
    private static final byte[] PDF = ("%PDF-1.4\n1 0 obj <</Type /Catalog /Pages 2 0 R>> endobj\n"
            + "2 0 obj <</Type /Pages /Kids [3 0 R 4 0 R] /Count 2>> endobj\n"
            + "3 0 obj <</Type /Page /Parent 2 0 R /MediaBox [0 0 612 792]>> endobj\n"
            + "4 0 obj <</Type /Page /Parent 2 0 R /MediaBox [0 0 792 612]>> endobj\n"
            + "trailer <</Root 1 0 R>>\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1);

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts every request the server receives across both contexts, so the tests can tell how
     * many times the app asked.
     */
    private final AtomicInteger downloads = new AtomicInteger();
    /**
     * Released once, by the test; later requests pass straight through, while one that arrives
     * before the release is held for up to 10 s.
     */
    private final CountDownLatch serve = new CountDownLatch(1);
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        TestSdk.start(app);
        // The platform creates the manifest's providers at start (Picasso takes its context there).
        Robolectric.setupContentProvider(PicassoProvider.class);
        App.helper().setSelectedMapId(TestSdk.MAP_ID);
        // Port 0 lets the system pick a free port, which directoryWithGuideTile reads back from
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/docs/visitor-guide.pdf", exchange -> {
            downloads.incrementAndGet();
            // Held until the test has seen the download dialog.
            try {
                // Keeps the response pending so the download dialog is still up when the test
                // looks for it; after 10 s the response is sent anyway.
                serve.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
            // The content length is exactly the PDF length, so the app can read the body to its
            // end.
            exchange.sendResponseHeaders(200, PDF.length);
            exchange.getResponseBody().write(PDF);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Builds a UI config with a single directory tile whose SQL query returns the served URL as
     * its url column, then opens the drawer activity on the directory.
     */
    private MainDrawerActivity directoryWithGuideTile(String path) throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        MainScreenJobTest.useUi("{\"directory\": {\"tiles\": {\"rows\": [{\"label\": \"Visitor guide\", \"target\": \"didPressOpenUrl\","
                + " \"query_key\": \"visitor_guide\"}]}}, \"queries\": {\"visitor_guide\": {\"model\": \"sdk\","
                + " \"query\": \"SELECT '" + url + "' AS url\", \"params\": {}}}}");
        Intent intent = new Intent(app, MainDrawerActivity.class).putExtra("initialTarget", "didPressDirectory");
        return Robolectric.buildActivity(MainDrawerActivity.class, intent).setup().get();
    }

    private void pressTile(MainDrawerActivity activity) {
        // The tile list lives in the directory fragment found by its factory tag.
        RecyclerView tiles = activity.getSupportFragmentManager().findFragmentByTag(BaseClassFactory.CLASS_MAIN_DIRECTORY_FRAGMENT)
                .getView().findViewById(R.id.recyclerTileList);
        // The list must be measured and laid out before a view holder exists to click.
        tiles.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        tiles.layout(0, 0, 1080, 1920);
        tiles.findViewHolderForAdapterPosition(0).itemView.performClick();
    }

    /**
     * Polls for up to 10 s of wall time, idling the main looper between checks, because the
     * download runs off the main thread; getNextStartedActivity removes the intent it returns.
     */
    private Intent nextStarted(MainDrawerActivity activity) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
        }
        throw new AssertionError("no screen started");
    }

    @Test
    public void aPdfTileDownloadsTheFileOnceAndShowsItsPages() throws Exception {
        MainDrawerActivity activity = directoryWithGuideTile("/docs/visitor-guide.pdf");
        pressTile(activity);
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is visible while the server still holds the response.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("PdfDownloadDialog"));
        serve.countDown();

        Intent viewer = nextStarted(activity);
        assertEquals(PdfViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // By the time the viewer starts, the dialog has been dismissed.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("PdfDownloadDialog"));
        // The saved file's path travels in the bundle stored under ContainerActivity's tag.
        String path = viewer.getBundleExtra(ContainerActivity.getBundleTag()).getString("pdfFile");
        assertArrayEquals(PDF, Files.readAllBytes(new File(path).toPath()));

        PdfViewerActivity pdf = Robolectric.buildActivity(PdfViewerActivity.class, viewer).setup().get();
        // PDFView's first child is a LinearLayout holding one ImageView per page.
        LinearLayout pages = (LinearLayout) ((PDFView) pdf.findViewById(R.id.mainPdfView)).getChildAt(0);
        assertEquals(2, pages.getChildCount());
        Bitmap landscape = ((BitmapDrawable) ((ImageView) pages.getChildAt(1)).getDrawable()).getBitmap();
        // The landscape page keeps its 792:612 ratio, for example a 612 px high bitmap must be 792
        // px wide; the delta of 1 allows for integer rounding.
        assertEquals(792 * landscape.getHeight() / 612, landscape.getWidth(), 1);

        // Already downloaded: the viewer opens at once, without asking the server again.
        pressTile(activity);
        // No idle is needed here: with the file already saved, the viewer intent is queued
        // synchronously by the press.
        assertEquals(path, shadowOf(activity).getNextStartedActivity().getBundleExtra(ContainerActivity.getBundleTag()).getString("pdfFile"));
        assertEquals(1, downloads.get());
    }

    @Test
    public void aGuideTheServerDoesNotHaveIsReportedAndAskedForAgain() throws Exception {
        // Answers 404 with no body (length -1), so nothing is saved.
        server.createContext("/docs/missing.pdf", exchange -> {
            downloads.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        MainDrawerActivity activity = directoryWithGuideTile("/docs/missing.pdf");
        // Two presses: since the failed download leaves no file, each press must reach the server
        // again, making the count 1 and then 2.
        for (int press = 1; press <= 2; press++) {
            // Cleared so the wait below sees only the toast from this press.
            ShadowToast.reset();
            pressTile(activity);
            for (long end = System.currentTimeMillis() + 10000; ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("PDF file was not downloaded!", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertEquals(press, downloads.get());
        }
    }
}
