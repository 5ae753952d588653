/*
 * Tests the orbit code in SharedFunctions directly. Element sets are written into the tle fields,
 * derived values computed with PreCalc, and then propagate gives position and velocity at a time
 * after epoch. Pass search runs on the instance of a launched activity, which holds the default
 * satellite's elements. The last test sets the plain fields each rule reads and checks its 0 or 1
 * result.
 */
package lannolin.tracker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SharedFunctionsTest {
    @After
    public void close() {
        AppHost.closeAll();
    }

    /**
     * PreCalc runs after every element is set and before any propagate call.
     */
    private static SharedFunctions elements(double epoch, double bstar, double incl, double raan, double eccn, double argper, double meanan, double meanmo) {
        SharedFunctions sf = new SharedFunctions();
        sf.tle_epoch = epoch;
        sf.tle_bstar = bstar;
        sf.tle_xincl = incl;
        sf.tle_xnodeo = raan;
        sf.tle_eo = eccn;
        sf.tle_omegao = argper;
        sf.tle_xmo = meanan;
        sf.tle_xno = meanmo;
        sf.PreCalc();
        return sf;
    }

    /** Position (km) and velocity (km/s) at tsince minutes, against Spacetrack Report #3's printed results. */
    private static void assertState(SharedFunctions sf, double tsince, double... expected) {
        // Position must match within 0.05 km and velocity within 1e-5 km/s.
        sf.propagate(tsince);
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i], sf.pos[i], 0.05);
            assertEquals(expected[i + 3], sf.vel[i], 1e-5);
        }
    }

    @Test
    public void sgp4AndSdp4ReproduceTheReportsTestCases() {
        // At 16.06 revolutions per day this orbit takes the near-earth SGP4 path.
        SharedFunctions sgp4 = elements(80275.98708465, 0.66816e-4, 72.8435, 115.9689, 0.0086731, 52.6988, 110.5714, 16.05824518);
        assertState(sgp4, 0, 2328.97048951, -5995.22076416, 1719.97067261, 2.91207230, -0.98341546, -7.09081703);
        assertState(sgp4, 720, 2567.56195068, -6112.50384522, 713.96397400, 2.44024599, 0.09810869, -7.31995916);
        // At 2.285 revolutions per day (period about 630 minutes) this orbit takes the deep-space
        // SDP4 path.
        SharedFunctions sdp4 = elements(80230.29629788, 0.14311e-1, 46.7916, 230.4354, 0.7318036, 47.4722, 10.4117, 2.28537848);
        assertState(sdp4, 360, -3305.22537232, 32410.86328125, -24697.17675781, -1.30113538, -1.15131518, -0.28333528);
        assertState(sdp4, 1440, 9787.86975097, 33753.34667969, -15030.81176758, -1.09425966, 0.92358845, -1.52230928);
    }

    @Test
    public void passOfTheDefaultSatelliteStartsAndEndsAtTheHorizon() {
        SharedFunctions sf = AppHost.launch().sf;
        // The default satellite's epoch; the search starts one day after it.
        double epoch = SharedFunctions.yearStart(2022) + 244.27927439;
        sf.daynum = epoch + 1.0;
        double aos = sf.FindAOS();
        // The next rise must fall within the following day.
        assertTrue(aos > epoch + 1.0 && aos < epoch + 2.0);
        assertEquals(0.0, sf.sat_ele, 0.1);
        sf.daynum = aos + 60 / 86400.0;
        // A minute after the rise the satellite must be clearly above the horizon, so the search
        // found a rise, not a set.
        sf.Calc();
        assertTrue(sf.sat_ele > 0.1);

        // The set must come less than 0.02 days (about 29 minutes) after the rise.
        double los = sf.FindLOS2();
        assertTrue(los > aos && los < aos + 0.02);
        assertEquals(0.0, sf.sat_ele, 0.1);
        sf.daynum = los + 60 / 86400.0;
        sf.Calc();
        assertTrue(sf.sat_ele < -0.1);
    }

    @Test
    public void orbitRulesAndDates() {
        SharedFunctions sf = new SharedFunctions();
        // 1.0027 revolutions per day counts as geostationary and 1.0035 does not.
        sf.sat_meanmo = 1.0027;
        assertEquals(1, sf.Geostationary());
        sf.sat_meanmo = 1.0035;
        assertEquals(0, sf.Geostationary());

        sf.sat_meanmo = 15.5;
        sf.sat_incl = 51.6;
        sf.qth_stnlat = 59.3;
        // An inclination of 51.6° reaches a station at 59.3° N, but 5° at 70° N never does.
        assertEquals(1, sf.AosHappens());
        sf.sat_incl = 5.0;
        sf.qth_stnlat = 70.0;
        assertEquals(0, sf.AosHappens());

        sf.sat_year = 22;
        sf.sat_refepoch = 244.27927439;
        sf.sat_drag = 0.01;
        // Ten days after epoch, with a drag term of 0.01, the satellite is not decayed.
        assertEquals(0, sf.Decayed(SharedFunctions.yearStart(2022) + 254.0));
        assertEquals(1, sf.Decayed(0.0));

        TimeZone zone = TimeZone.getDefault();
        // Daynum2String formats in the default zone, so UTC is set for a fixed result and restored
        // in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            // Day -3651.0 is midnight of 1 Jan 1970 UTC, so adding 0.5 gives noon.
            assertEquals("Thu 01Jan70 12:00:00", sf.Daynum2String(-3651.0 + 0.5));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
