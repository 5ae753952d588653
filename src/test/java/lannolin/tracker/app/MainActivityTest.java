/*
 * Drives MainActivity through AppHost and checks what the user would see and what gets stored.
 * Each test saves settings, launches the activity, then runs main-thread messages until a view
 * reaches the expected state. It then checks views, saved preferences, the scheduled alarm or the
 * public fields of the activity's SharedFunctions. Settings persist across launches, so a second
 * launch in one test reads what the first saved. The @After method ends every activity launched,
 * so one test's timers cannot tick into the next.
 */
package lannolin.tracker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After
    public void close() {
        AppHost.closeAll();
    }

    /**
     * Reads a view's shown text; callers trim or match it because the app pads some labels.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startsOnDefaultsWithPositionAndPass() throws Exception {
        MainActivity activity = AppHost.launch();
        // The azimuth label gains its degree sign only once a position has been computed, so the
        // checks below wait for that first tick.
        AppHost.waitFor(() -> text(activity, R.id.AziText).endsWith("°"), 5000);
        // Launching with no settings saves none, so the activity falls back to its default
        // satellite.
        assertEquals("ISS (ZARYA)", text(activity, R.id.SingleTrackText).trim());
        assertTrue(text(activity, R.id.AziText).matches("\\d+\\.\\d\\d°"));
        // Unlike azimuth, elevation may carry a sign because the satellite can be below the
        // horizon.
        assertTrue(text(activity, R.id.EleText).matches("[+-]?\\d+\\.\\d\\d°"));
        // Either text is valid: the next pass when the satellite is down, or its setting time when
        // it is up; the actual text is the failure message.
        assertTrue(text(activity, R.id.AosInfo),
                text(activity, R.id.AosInfo).matches("Next pass .+ local time|Disappears again .+"));
    }

    @Test
    public void eachMenuButtonShowsItsPanelOnly() {
        MainActivity activity = AppHost.launch();
        // Menus and panels are paired by index, so menus[m] must show panels[m] and hide the rest.
        int[] menus = {R.id.menu1, R.id.menu3, R.id.menu4, R.id.menu5};
        int[] panels = {R.id.mainLayout, R.id.ctrlLayout, R.id.keplersLayout, R.id.settingsLayout};
        for (int m = 0; m < menus.length; m++) {
            // An ACTION_UP touch, not performClick, is what makes the menu button react.
            activity.findViewById(menus[m]).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
            for (int p = 0; p < panels.length; p++) {
                assertEquals(p == m ? View.VISIBLE : View.GONE, activity.findViewById(panels[p]).getVisibility());
                int colour = ((ColorDrawable) activity.findViewById(menus[p]).getBackground()).getColor();
                // Only the chosen menu's button gets the lighter 0xFF555555 background; every
                // other button is 0xFF111111.
                assertEquals(p == m ? 0xFF555555 : 0xFF111111, colour);
            }
            // The map panel stays hidden whichever of these menus is chosen.
            assertEquals(View.GONE, activity.findViewById(R.id.mapLayout).getVisibility());
        }
    }

    @Test
    public void backKeepsTheAppOpen() {
        MainActivity activity = AppHost.launch();
        // Focus starts in a settings field so the test can see back move it away.
        activity.findViewById(R.id.editText3).requestFocus();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // Back is consumed by moving focus to the main panel rather than finishing the activity.
        assertTrue(activity.findViewById(R.id.mainLayout).isFocused());
    }

    @Test
    public void saveStoresSettingsAndRestartsTrackingThem() throws Exception {
        MainActivity activity = AppHost.launch();
        ((EditText) activity.findViewById(R.id.editText3)).setText("48.5");
        ((EditText) activity.findViewById(R.id.editText5)).setText("250");
        ((EditText) activity.findViewById(R.id.editText_tle1)).setText("NOAA 19");
        ((EditText) activity.findViewById(R.id.editText_tle2)).setText("1 33591U 09005A   26340.29876543  .00000048  00000-0  46263-4 0  9991");
        ((EditText) activity.findViewById(R.id.editText_tle3)).setText("2 33591  99.0414  12.9048 0013267 176.3331 183.7954 14.13387119913454");
        ((EditText) activity.findViewById(R.id.editText_uri)).setText(AppHost.ROTATOR + "/");
        // withoutExit stops any System.exit on the save path from ending the test JVM.
        AppHost.withoutExit(() -> activity.findViewById(R.id.button_save).performClick());
        AppHost.waitFor(() -> "Restarting app".equals(ShadowToast.getTextOfLatestToast()), 1000);

        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // The restart is scheduled as an alarm, so a pending alarm proves the save reached that
        // step.
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        assertEquals(48.5f, activity.getSharedPreferences("SattrackSettings", 0).getFloat("latitude", 0), 0);
        // The slash typed after the address is not kept in the saved value.
        assertEquals(AppHost.ROTATOR, activity.getSharedPreferences("SattrackSettings", 0).getString("SatIP", ""));

        // This launch saves nothing new, so it reads the settings stored above, as the restarted
        // process would.
        MainActivity restarted = AppHost.launch();
        assertEquals("NOAA 19", text(restarted, R.id.SingleTrackText).trim());
        // Latitude is held in radians: 48.5 × 0.0174532925199433 (pi/180) ≈ 0.84648.
        assertEquals(48.5 * 0.0174532925199433, restarted.sf.obs_geodetic_lat, 1e-6);
        // The altitude entered as 250 m is held in kilometres, 0.25.
        assertEquals(0.25, restarted.sf.obs_geodetic_alt, 1e-9);
        // The B* field "46263-4" reads as 0.46263 × 10^-4, so the TLE typed above was parsed as
        // well as saved.
        assertEquals(0.46263e-4, restarted.sf.tle_bstar, 1e-12);
    }

    @Test
    public void badNumbersGiveAnErrorInsteadOfACrash() throws Exception {
        MainActivity activity = AppHost.launch();
        ((EditText) activity.findViewById(R.id.editText3)).setText("59,3");
        activity.findViewById(R.id.button_save).performClick();
        // "59,3" with a comma fails number parsing and must give an error toast, not an exception.
        AppHost.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Error!"), 1000);
        // Nothing is stored on failure, so the latitude key stays absent.
        assertFalse(activity.getSharedPreferences("SattrackSettings", 0).contains("latitude"));

        // A saved TLE that the parser refuses (here a positive B* exponent) still lets the app start
        AppHost.launch("TLE1", "GEO", "TLE2", "1 99001U 26001A   26340.50000000  .00000000  00000-0  00000+0 0  9990",
                "TLE3", "2 99001   0.0500   0.0000 0001000   0.0000  30.0000  1.00271000  1000");
        // The parser's rejection surfaces as an error toast while launch itself returns normally.
        AppHost.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Error!"), 1000);
    }

    @Test
    public void stationSouthAndWestGetsItsOwnPasses() throws Exception {
        MainActivity activity = AppHost.launch("TLE1", "HST",
                "TLE2", "1 20580U 90037B   26340.21098765  .00004612  00000-0  19011-3 0  9995",
                "TLE3", "2 20580  28.4697 201.8832 0002421  68.4517 291.8684 15.29221174787618",
                "latitude", -33.45f, "longitude", -70.66f);
        AppHost.waitFor(() -> text(activity, R.id.AziText).endsWith("°"), 5000);
        assertTrue(text(activity, R.id.AosInfo),
                text(activity, R.id.AosInfo).matches("Next pass .+ local time|Disappears again .+"));
    }

    @Test
    public void immediateUpdateStartsOnlyWhenAvailable() throws Exception {
        MainActivity activity = AppHost.launch();
        FakeAppUpdateManager play = new FakeAppUpdateManager(RuntimeEnvironment.getApplication());
        InAppUpdate.setImmediateUpdate(play, activity);
        // With an always-true condition and zero timeout this just runs the pending main-thread
        // messages once.
        AppHost.waitFor(() -> true, 0);
        assertFalse(play.isImmediateFlowVisible());

        // The fake now offers version 20 as an immediate update, so a second call must open the
        // flow.
        play.setUpdateAvailable(20, AppUpdateType.IMMEDIATE);
        InAppUpdate.setImmediateUpdate(play, activity);
        AppHost.waitFor(play::isImmediateFlowVisible, 2000);
    }
}
