/*
 * Checks what the app sends to the rotator by reading target/stubs/rotator.log, where each request
 * shows up as an "el=… az=…" text. The log persists across tests, so each test counts occurrences
 * of a position string before acting and waits for that count to grow. Positions come either from
 * the pickers, set by index and sent with an ACTION_UP touch, or from tracking a geostationary
 * satellite built with its epoch at the current time. Failures are read from the latest toast and
 * from the tracker toggle switching itself off.
 */
package lannolin.tracker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.widget.NumberPicker;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.TimeZone;

/** Manual control and automatic tracking, against the rotator stand-in that stubs/run starts. */
@RunWith(RobolectricTestRunner.class)
public class RotatorTest {
    @After
    public void close() {
        AppHost.closeAll();
    }

    /**
     * Re-read on every poll; any I/O failure becomes an AssertionError, failing the test.
     */
    private static String rotatorLog() {
        try {
            return Files.readString(Path.of("target/stubs/rotator.log"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Pickers hold indices: azimuth counts 10° steps and elevation 5° steps, so (12, 9) sends
     * az=120 and el=45.
     */
    private static void pressControl(MainActivity activity, int azimuthIndex, int elevationIndex) {
        ((NumberPicker) activity.findViewById(R.id.PickAzimuth)).setValue(azimuthIndex);
        ((NumberPicker) activity.findViewById(R.id.PickElevation)).setValue(elevationIndex);
        activity.findViewById(R.id.btnManualCtrl).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void manualControlSendsThePickedDirection() throws Exception {
        // The limit -1 keeps trailing empty strings, so the piece count is always occurrences + 1,
        // even when the log ends with the match.
        int sent = rotatorLog().split("el=45 az=120", -1).length;
        MainActivity activity = AppHost.launch("SatIP", AppHost.ROTATOR);
        pressControl(activity, 12, 9);
        assertEquals("Sending directions to Lannolin", ShadowToast.getTextOfLatestToast());
        AppHost.waitFor(() -> rotatorLog().split("el=45 az=120", -1).length > sent, 5000);

        // Volley worker threads are counted before a second send; an unchanged count shows the
        // request queue is reused, not rebuilt per press.
        long workers = volleyWorkers();
        int again = rotatorLog().split("el=45 az=130", -1).length;
        pressControl(activity, 13, 9);
        AppHost.waitFor(() -> rotatorLog().split("el=45 az=130", -1).length > again, 5000);
        assertEquals(workers, volleyWorkers());
    }

    private static long volleyWorkers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof com.android.volley.NetworkDispatcher).count();
    }

    @Test
    public void rotatorErrorOrNoConnectionStopsTracking() throws Exception {
        // The saved address makes the el that the app appends part of another parameter, so the rotator refuses it
        MainActivity activity = AppHost.launch("SatIP", AppHost.ROTATOR + "/tracker?x=");
        ToggleButton tracker = activity.findViewById(R.id.toggle_tracker);
        // Tracking is switched on first so that the failed send can be seen switching it off.
        tracker.setChecked(true);
        pressControl(activity, 12, 9);
        AppHost.waitFor(() -> !tracker.isChecked(), 5000);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Rotator error"));

        // No server answers on this port, so the request ends in a connection failure.
        MainActivity unreachable = AppHost.launch("SatIP", "http://127.0.0.1:9");
        ToggleButton toggle = unreachable.findViewById(R.id.toggle_tracker);
        toggle.setChecked(true);
        pressControl(unreachable, 12, 9);
        // A longer wait than elsewhere leaves time for the connection attempt to fail.
        AppHost.waitFor(() -> !toggle.isChecked(), 25000);
        assertEquals("No connection", ShadowToast.getTextOfLatestToast());
    }

    /** A geostationary satellite over 30 degrees east, with its epoch now, so that it stands still above the observer. */
    private static MainActivity launchOverGeostationary(String rotator) {
        // The UTC calendar gives the year and day of year for the epoch field.
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Converts now to the app's day numbers; per the date test, -3651.0 is 1 Jan 1970 00:00
        // UTC.
        double daynum = System.currentTimeMillis() / 86400000.0 - 3651.0;
        // Day of year plus today's fraction, e.g. 340 + 0.25 = 340.25 for 06:00 UTC on day 340.
        double day = now.get(Calendar.DAY_OF_YEAR) + (daynum - Math.floor(daynum));
        // GMST in degrees plus 30, brought into [0, 360); with zero RAAN and perigee this puts the
        // satellite over 30° E. A negative sum such as -10 becomes 350.
        double meanAnomaly = ((SharedFunctions.gmst(daynum) / SharedFunctions.deg2rad + 30.0) % 360.0 + 360.0) % 360.0;
        // %012.8f zero-pads to 12 characters, so day 45.5 prints as 045.50000000 and keeps the TLE
        // columns.
        String line1 = String.format("1 99001U 26001A   %02d%012.8f  .00000000  00000-0  00000-0 0  9990", now.get(Calendar.YEAR) % 100, day);
        // A mean motion of 1.00271 revolutions per day makes the app treat the orbit as
        // geostationary.
        String line2 = String.format("2 99001   0.0500   0.0000 0001000   0.0000 %8.4f  1.00271000  1000", meanAnomaly);
        return AppHost.launch("TLE1", "GEO TEST", "TLE2", line1, "TLE3", line2, "latitude", 30.0f, "longitude", 20.0f, "SatIP", rotator);
    }

    @Test
    public void trackingSendsThePositionAndMovesThePickers() throws Exception {
        MainActivity activity = launchOverGeostationary(AppHost.ROTATOR);
        AppHost.waitFor(() -> "Satellite orbit is geostationary".contentEquals(
                ((android.widget.TextView) activity.findViewById(R.id.AosInfo)).getText()), 5000);
        // Positions are truncated to whole degrees, matching the text the log must show.
        int azimuth = (int) activity.sf.sat_azi, elevation = (int) activity.sf.sat_ele;
        // From 30° N, 20° E a satellite over 30° E stands high, well above 40°.
        assertTrue(elevation > 40);
        String position = "el=" + elevation + " az=" + azimuth;
        int sent = rotatorLog().split(position, -1).length;
        ((ToggleButton) activity.findViewById(R.id.toggle_tracker)).setChecked(true);
        AppHost.waitFor(() -> rotatorLog().split(position, -1).length > sent, 10000);
        // The pickers follow the sent position in whole steps, e.g. azimuth 137 gives index 13.
        assertEquals(azimuth / 10, ((NumberPicker) activity.findViewById(R.id.PickAzimuth)).getValue());
        assertEquals(elevation / 5, ((NumberPicker) activity.findViewById(R.id.PickElevation)).getValue());
        assertTrue(((ToggleButton) activity.findViewById(R.id.toggle_tracker)).isChecked());
    }

    @Test
    public void trackingWithAShortAddressSaysSo() throws Exception {
        // "http:/" is too short an address; tracking must report it rather than send.
        MainActivity activity = launchOverGeostationary("http:/");
        // Waits for the satellite to be above the horizon so tracking has a position to send.
        AppHost.waitFor(() -> activity.sf.sat_ele > 0, 5000);
        ((ToggleButton) activity.findViewById(R.id.toggle_tracker)).setChecked(true);
        AppHost.waitFor(() -> ShadowToast.showedToast("Rotator address error"), 10000);
    }
}
