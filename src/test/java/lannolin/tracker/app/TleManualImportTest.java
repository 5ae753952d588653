/*
 * Checks that TleManualImport.processTLE splits a pasted name line and two element lines into a
 * string array, and that short text or a positive B* exponent leaves fields empty.
 */
package lannolin.tracker.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TleManualImportTest {
    @Test
    public void pastedTleGivesTheFieldsThatSetSatelliteReads() {
        String[] tle = new TleManualImport().processTLE("ISS (ZARYA)\n"
                + "1 25544U 98067A   22244.27927439  .00006377  00000+0  11961-3 0  9990\n"
                + "2 25544  51.6447 319.6158 0003002 183.9707 278.0678 15.50000572356986\n");
        // The name may carry surrounding whitespace, so only it is trimmed; other fields keep
        // leading spaces.
        assertEquals("ISS (ZARYA)", tle[0].trim());
        assertEquals("25544", tle[2]);
        // From designator 98067A, index 5 holds "067"; epoch 22244.27927439 splits into year "22"
        // and day "244.27927439".
        assertEquals("067", tle[5]);
        assertEquals("22", tle[7]);
        assertEquals("244.27927439", tle[8]);
        assertEquals(" .00006377", tle[9]);
        assertEquals(" 11961-3", tle[11]);
        assertEquals(" 51.6447", tle[17]);
        assertEquals("319.6158", tle[18]);
        assertEquals("0003002", tle[19]);
        assertEquals("183.9707", tle[20]);
        assertEquals("278.0678", tle[21]);
        assertEquals("15.50000572", tle[22]);
        assertEquals("356986", tle[23]);
    }

    @Test
    public void textTooShortOrWithAPositiveBstarExponentGivesNoFields() {
        assertEquals("", new TleManualImport().processTLE("ISS (ZARYA)\n1 25544U")[0]);
        // B* "00000+0" has a positive exponent, so catalog number and mean motion come back empty.
        String[] tle = new TleManualImport().processTLE("GEO\n"
                + "1 99001U 26001A   26340.50000000  .00000000  00000-0  00000+0 0  9990\n"
                + "2 99001   0.0500   0.0000 0001000   0.0000  30.0000  1.00271000  1000\n");
        assertEquals("", tle[2]);
        assertEquals("", tle[22]);
    }
}
