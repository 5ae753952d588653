/*
 * Covers the satellite list that the app downloads from the TLE mirror, stores in DatabaseTable
 * and shows in a searchable ListView. Most tests first press refresh and wait until both the
 * timestamp text and the entry count show that the download finished. One test freezes the mirror
 * process to force a failure. The last test feeds a file straight to DatabaseTable with no
 * network.
 */
package lannolin.tracker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.database.Cursor;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;

/** The satellite list, downloaded from the TLE mirror stand-in that stubs/run starts. */
@RunWith(RobolectricTestRunner.class)
public class TleListTest {
    @After
    public void close() {
        AppHost.closeAll();
    }

    /**
     * The mirror's file holds 8 entries, 3 of them NOAA satellites.
     */
    private static final int MIRROR_ENTRIES = 8, MIRROR_NOAA = 3;

    private static MainActivity launchWithDownloadedList() throws Exception {
        MainActivity activity = AppHost.launch();
        TextView stamp = activity.findViewById(R.id.keplerTimestamp);
        ListView list = activity.findViewById(R.id.listview);
        // A fresh launch has never downloaded, so the stamp reads "never".
        assertEquals("Last update never", stamp.getText().toString());
        activity.findViewById(R.id.btn_refreshTLE).performClick();
        // Both conditions are needed: the stamp shows the download finished, and the count shows
        // the list was refilled.
        AppHost.waitFor(() -> stamp.getText().toString().startsWith("List updated ") && list.getCount() == MIRROR_ENTRIES, 20000);
        assertTrue(activity.findViewById(R.id.btn_refreshTLE).isEnabled());
        return activity;
    }

    @Test
    public void updateThenSearchAndClear() throws Exception {
        MainActivity activity = launchWithDownloadedList();
        ListView list = activity.findViewById(R.id.listview);
        SearchView search = activity.findViewById(R.id.searchView);
        // With submit false the list filters as the query is typed.
        search.setQuery("NOAA", false);
        AppHost.waitFor(() -> list.getCount() == MIRROR_NOAA, 5000);
        // A catalogue number matches exactly one entry.
        search.setQuery("33591", false);
        AppHost.waitFor(() -> list.getCount() == 1, 5000);

        // The clear button has a platform id, so it is looked up by name.
        int close = search.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);
        search.findViewById(close).performClick();
        AppHost.waitFor(() -> list.getCount() == MIRROR_ENTRIES, 5000);
        // Clearing restores all 8 entries and empties the query.
        assertEquals("", search.getQuery().toString());
    }

    @Test
    public void pickingAnEntrySavesItAndRestarts() throws Exception {
        MainActivity activity = launchWithDownloadedList();
        ListView list = activity.findViewById(R.id.listview);
        // Picking saves the entry and restarts the app, so System.exit must be kept from ending
        // the test JVM.
        AppHost.withoutExit(() -> list.performItemClick(null, 0, list.getItemIdAtPosition(0)));
        // The name field shows the catalogue number before the name.
        assertEquals("25544 ISS (ZARYA)", ((TextView) activity.findViewById(R.id.editText_tle1)).getText().toString());
        assertEquals("1 25544U 98067A   26340.51234567  .00016717  00000-0  30270-3 0  9995",
                activity.getSharedPreferences("SattrackSettings", Context.MODE_PRIVATE).getString("TLE2", ""));
        assertNotNull(shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    @Test
    public void mirrorDownShowsErrorAndEnablesTheButton() throws Exception {
        String mirror = Files.readString(Path.of("target/stubs/mirror.pid")).trim();
        // SIGSTOP freezes the mirror, so the connection hangs instead of being refused.
        new ProcessBuilder("kill", "-STOP", mirror).start().waitFor();
        try {
            MainActivity activity = AppHost.launch();
            Button update = activity.findViewById(R.id.btn_refreshTLE);
            update.performClick();
            // The button is disabled while a download runs, so it cannot be pressed twice.
            assertTrue(!update.isEnabled());
            TextView empty = activity.findViewById(android.R.id.empty);
            AppHost.waitFor(() -> "Error connecting to server, try again".contentEquals(empty.getText()), 20000);
            assertTrue(update.isEnabled());
        } finally {
            // SIGCONT resumes the mirror even if the test fails, so later tests can reach it.
            new ProcessBuilder("kill", "-CONT", mirror).start().waitFor();
        }
    }

    @Test
    public void refreshStoresEveryEntryOfTheFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (FileWriter file = new FileWriter(context.getFilesDir() + "/celestrak.txt")) {
            // The first 9 lines are three 3-line entries, hence the count of 3 below.
            file.write(String.join("\n", Files.readAllLines(Path.of("stubs/celestrak.txt")).subList(0, 9)) + "\n");
        }
        DatabaseTable db = new DatabaseTable(context);
        // Reads celestrak.txt from the app's files directory, where the test wrote it.
        db.refreshSatellites(context);
        Cursor all = db.query(null, null, null);
        assertEquals(3, all.getCount());
        // The SAT column holds the catalogue number and name together.
        assertEquals("25544 ISS (ZARYA)", all.getString(all.getColumnIndex("SAT")));
    }
}
