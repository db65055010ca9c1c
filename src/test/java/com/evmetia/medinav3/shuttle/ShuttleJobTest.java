/*
 * Runs the shuttle tracker end to end under Robolectric against a local feed server whose clock is
 * fixed at 08:00:30 UTC. start() boots the test SDK, starts the feed, writes its URL into the
 * venue config in the SQLite store, and only then launches ShuttleActivity for the outside map, so
 * the screen reads that URL when it loads. The helpers poll the main looper until the fragment in
 * the container shows a given number of rows. They then lay its list out so rows can be read and
 * clicked, and count by reflection the shapes the map holds. One test drills from lines to stops
 * to arrivals and back; the other downloads a line's PDF schedule into the viewer.
 */
package com.evmetia.medinav3.shuttle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.map.OutsideRouteJobTest;
import com.evmetia.medinav3.shuttle.pdfviewer.PdfViewerFragment;
import com.evmetia.medinav3.ui.pdf.PdfDocumentJobTest;
import com.evmetia.sdk.TestSdk;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.shuttle.ShuttleFeedServer;

/**
 * The shuttle tracker as the directory tile starts it (mapType "outside"), fed by the feed
 * stand-in (venue config key "shuttle_feed_url") at a fixed clock, 08:00:30 UTC.
 */
@RunWith(RobolectricTestRunner.class)
public class ShuttleJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ShuttleFeedServer feed;
    /**
     * Kept so tearDown can pause and destroy the same activity that start() built.
     */
    private ActivityController<ShuttleActivity> controller;

    private ShuttleActivity start() throws Exception {
        TestSdk.start(app);
        App.helper().setSelectedMapId(TestSdk.MAP_ID);
        // With the clock fixed, every arrival time the feed reports is the same on each run, which
        // lets the tests assert exact minutes.
        feed = new ShuttleFeedServer(Clock.fixed(Instant.parse("2026-12-17T08:00:30Z"), ZoneOffset.UTC));
        feed.start(0);
        // Derives the databases directory as a sibling of the files directory, for example
        // .../app/files becomes .../app/databases; note that replace swaps every occurrence of
        // "files" in the path, not only the last one.
        File db = new File(app.getFilesDir().getPath().replace("files", "databases"), TestSdk.API_KEY + "/locations_en.db");
        SQLiteDatabase sql = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Replaces the whole config JSON of the test venue with one holding only the feed key, so
        // the activity built below reads lines and stops from the local server.
        sql.execSQL("UPDATE mod_venue SET config = ? WHERE id = ?",
                new Object[]{"{\"shuttle_feed_url\":\"" + feed.baseUrl() + "\"}", TestSdk.VENUE_ID});
        sql.close();
        Intent intent = new Intent(app, ShuttleActivity.class).putExtra("mapType", "outside");
        controller = Robolectric.buildActivity(ShuttleActivity.class, intent).setup();
        return controller.get();
    }

    @After
    public void tearDown() {
        // Paused, the panel's fragments cancel their feed tasks before the feed stops.
        controller.pause().stop().destroy();
        feed.stop();
    }

    /**
     * Polls up to 500 times, each time running the main looper's queued work (where background
     * results are delivered) and then sleeping 10 ms, so it gives up after about 5 s plus idle
     * time; the final idle and assert turn a timeout into a test failure.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Looked up afresh on each call because the container's fragment is replaced as the user moves
     * between lines, stops and arrivals.
     */
    private static Fragment panel(ShuttleActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The panel's list, laid out, once it shows the given number of rows. */
    private static RecyclerView list(final ShuttleActivity activity, final Class<?> fragment, final int id, final int rows) throws InterruptedException {
        waitFor(() -> fragment.isInstance(panel(activity)) && panel(activity).getView() != null
                && ((RecyclerView) panel(activity).getView().findViewById(id)).getAdapter().getItemCount() == rows);

        RecyclerView list = panel(activity).getView().findViewById(id);
        // A RecyclerView creates view holders only when laid out, so without measure and layout
        // findViewHolderForAdapterPosition returns null; 480 by 1600 leaves room for every row the
        // tests read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    /**
     * Only valid after list() has laid the RecyclerView out; otherwise the holder lookup yields
     * null.
     */
    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /** How many markers or polylines ("markers", "polylines") the Google Maps stand-in holds. */
    private static int drawn(ShuttleActivity activity, String shapes) {
        // Reads the private list named by shapes straight off the outside map object, so a renamed
        // field breaks the test here.
        return ReflectionHelpers.<List<?>>getField(activity.getMapFragment().getOutsideMap(), shapes).size();
    }

    @Test
    @Config(shadows = OutsideRouteJobTest.PlayServicesInstalled.class)
    public void theLinesAreListedAndDrawnAndAStopOfALineShowsItsNextArrivals() throws Exception {
        ShuttleActivity activity = start();
        // The outside map is requested 500 ms after its view exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        RecyclerView lines = list(activity, com.evmetia.medinav3.shuttle.schedule.ShuttleScheduleFragment.class, R.id.listShuttleLine, 2);
        assertEquals("Red Line", text(lines, 0, R.id.txtShuttleName));
        assertEquals("Blue Line", text(lines, 1, R.id.txtShuttleName));
        // Waits for more than the 6 stop markers, that is, until at least one vehicle marker has
        // arrived as well.
        waitFor(() -> drawn(activity, "markers") > 6);
        // Both lines, the 6 stops, and the vehicles in service (Red 2, Blue 1), each drawn once
        // though each stop lists them.
        assertEquals(2, drawn(activity, "polylines"));
        // 6 stops plus 2 Red vehicles plus 1 Blue vehicle gives 9 markers.
        assertEquals(6 + 2 + 1, drawn(activity, "markers"));

        // Position 1 is the Blue Line, as the names asserted above show.
        lines.findViewHolderForAdapterPosition(1).itemView.performClick();
        RecyclerView stops = list(activity, com.evmetia.medinav3.shuttle.line.ShuttleLineFragment.class, R.id.listShuttleLine, 3);
        assertEquals("Main Entrance", text(stops, 0, R.id.txtShuttleStopName));
        assertEquals("Research Center", text(stops, 1, R.id.txtShuttleStopName));
        // Only the Blue Line and its stops are left on the map.
        assertEquals(1, drawn(activity, "polylines"));
        assertEquals(3, drawn(activity, "markers"));

        // The Blue Line's vehicle left Main Entrance 30 s ago: Research Center in 330 s (5 min).
        stops.findViewHolderForAdapterPosition(1).itemView.performClick();
        RecyclerView vehicles = list(activity, com.evmetia.medinav3.shuttle.arrival.ShuttleArrivalFragment.class, R.id.listShuttleVehicle, 1);
        assertEquals("Blue Line shuttle 1", text(vehicles, 0, R.id.txtShuttleVehicleName));
        // 330 s is 5.5 min, and the row shows "5", so the displayed minutes drop the fraction
        // instead of rounding up.
        assertEquals("5", text(vehicles, 0, R.id.txtNextShuttleTime));
        // The Blue Line's 3 stop markers plus its single vehicle.
        assertEquals(3 + 1, drawn(activity, "markers"));

        // Back to the line, which draws its stops again, and on to another stop.
        activity.onBackPressed();
        // Waits until the line fragment is resumed and its private list task, read by reflection,
        // has finished, so its stops are redrawn before the next click.
        waitFor(() -> panel(activity) instanceof com.evmetia.medinav3.shuttle.line.ShuttleLineFragment && panel(activity).isResumed()
                && ReflectionHelpers.<AsyncTask<?, ?, ?>>getField(panel(activity), "mShuttleLineListAsync").getStatus() == AsyncTask.Status.FINISHED);
        // Position 2 is the third stop of the Blue Line, a different one from Research Center.
        list(activity, com.evmetia.medinav3.shuttle.line.ShuttleLineFragment.class, R.id.listShuttleLine, 3)
                .findViewHolderForAdapterPosition(2).itemView.performClick();
        list(activity, com.evmetia.medinav3.shuttle.arrival.ShuttleArrivalFragment.class, R.id.listShuttleVehicle, 1);
        // Still 3 + 1: the vehicle marker from the previous stop is not left behind alongside the
        // new one.
        assertEquals(3 + 1, drawn(activity, "markers"));
    }

    @Test
    @Config(shadows = PdfDocumentJobTest.ShadowPdfProcessor.class)
    public void aLinesPdfScheduleIsDownloadedAndShown() throws Exception {
        ShuttleActivity activity = start();
        RecyclerView lines = list(activity, com.evmetia.medinav3.shuttle.schedule.ShuttleScheduleFragment.class, R.id.listShuttleLine, 2);
        lines.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Position 0 is the Red Line, which lists 4 stops.
        list(activity, com.evmetia.medinav3.shuttle.line.ShuttleLineFragment.class, R.id.listShuttleLine, 4);

        panel(activity).getView().findViewById(R.id.btnShuttleLineDownload).performClick();

        waitFor(() -> panel(activity) instanceof PdfViewerFragment && panel(activity).getView() != null);
        // The schedule is saved under the files directory, in the API key's folder, as line-1.pdf.
        File pdf = new File(app.getFilesDir(), TestSdk.API_KEY + "/line-1.pdf");
        assertTrue(pdf.length() > 0);
        ViewGroup pdfView = panel(activity).getView().findViewById(R.id.mainPdfView);
        // The viewer's first child holds one view per page, and the shadow counted one MediaBox in
        // the downloaded file.
        assertEquals(1, ((ViewGroup) pdfView.getChildAt(0)).getChildCount());
    }
}
