package lannolin.tracker.app;

/**
 * Parses TLE text pasted by the user. Line breaks are treated as spaces. The fields of line 1 are located by
 * searching backwards from the ephemeris type " 0 ", the fields of line 2 by searching forwards.
 * Several TLEs may follow each other; the fields of the last one parsed are returned.
 */
public class TleManualImport {


    /**
     * Input under 140 characters, or input made only of spaces and line breaks, skips all parsing
     * and leaves every parsed entry an empty string. The returned order is: name, "1", line-2
     * catalogue number, "U", designator year, launch number and piece, epoch year, epoch, first
     * and second derivatives of mean motion, and B*. Then come "0", element set number, line-1
     * checksum, "2", the catalogue number again, inclination, right ascension, eccentricity,
     * argument of perigee, mean anomaly, mean motion, revolution number with checksum, "", "Notes"
     * and "1".
     */
    public String[] processTLE(String TleData) {

        //REMOVE NEWLINES
        String TLE_string = TleData.replaceAll("\n", " ").replaceAll("\r", " ") + " \n";

        // Counts loop passes; every exit path overwrites it, either from Errors or with Errors +
        // 1.
        Integer ExitCode = 0; // nonzero = error

        //Length of the TLE text
        Integer TLE_length = TLE_string.length();

        // Width of the element set number plus its checksum, and the span searched after "0" for
        // that number.
        Integer Field_min_width = 5;
        // Pads the line-1 catalogue number, counted with its leading space, and the revolution
        // number, and bounds the spaces skipped before the latter.
        Integer Field_min_width2 = 6;
        // Common width of B*, the second derivative, the designator and the four angle fields, and
        // the space-skipping limit for most of them.
        Integer Field_width = 8;

        // Result fields start empty, are set only when a pass reaches them, and are overwritten by
        // each later pass.
        String OBJECT_NAME = "";
        String Catnr = "";
        String Desig_year = "";
        String Desig_launch_number = "";
        String Desig_piece = "";
        String Epoch_year = "";
        String Epoch = "";
        String Mean_motion_dot = "";
        String Mean_motion_double_dot = "";
        String B_star = "";
        String Elem_set_number = "";
        String Chksum_line1 = "";
        String CATNR = "";
        String Inclination = "";
        String Right_asc = "";
        String Eccentricity = "";
        String Argument_perigee = "";
        String Mean_anomaly = "";
        String Mean_motion = "";
        String Rev_number_epoch = "";

        //a valid TLE will be around 142 characters in length and have 3 lines
        if (TLE_length >= 140) {

            // Index of the first character of the current TLE's name; the loop below moves it on
            // to each further TLE.
            Integer position = 0;
            boolean char1_found = false;
            // Skip leading whitespace -> the first other character is assumed to start the object name
            while (position < TLE_length && ExitCode == 0) { //terminate if: (1) reached end of string (2) error
                // position stays below TLE_length here, so the one-character substring is always
                // in range.
                if (!TLE_string.substring(position, position + 1).equals(" ")) {
                    char1_found = true;
                    break;
                }
                position++;
            }

            // Only input consisting entirely of spaces leaves this false and returns the empty
            // fields.
            if (char1_found) {

                //All TLEs parsed so far, each field set terminated by "#"
                String All_TLEs = "";
                // Raised only by the space-skipping loops, and checked right after each, so any
                // nonzero value ends the pass at once.
                Integer Errors = 0;

                while (position < TLE_length) {
                    ExitCode++;

                    //Find the ephemeris type of line 1
                    Integer stop = TLE_string.indexOf(" 0 ", position + 25);
                    // stop is the space before the ephemeris "0", found at least 25 characters
                    // after the name start; text with no " 0 " there ends the parse.
                    if (stop == -1) {
                        ExitCode = Errors + 1;
                        break;
                    }
                    // The space after the "0", where the forward search for the element set number
                    // begins.
                    Integer Elem_set_search = stop + 2;

                    //The exponent of B* must be negative
                    if (!TLE_string.substring(stop - 2, stop - 1).equals("-")) {
                        // With B* "28098-4" ending at stop - 1, the character at stop - 2 is the
                        // "-". A B* with a positive exponent, such as "00000+0", therefore ends
                        // the pass.
                        ExitCode = Errors + 1;
                        break;
                    }

                    //B*
                    Integer B_star_space = TLE_string.lastIndexOf(" ", stop - 2);
                    // Space before B*, searched leftwards from the exponent sign.
                    if (B_star_space == -1) {
                        ExitCode = Errors + 1;
                        break;
                    }
                    // Rejects a B* longer than 8 characters; a shorter one is left-padded to 8,
                    // e.g. "28098-4" becomes " 28098-4".
                    if (B_star_space + 1 < stop - Field_width) {
                        ExitCode = Errors + 1;
                        break;
                    }
                    B_star = TLE_string.substring(B_star_space + 1, stop);
                    for (Integer space = Field_width - B_star.length(); space > 0; space = space - 1) {
                        B_star = " " + B_star;
                    }
                    // Record grows outward from here: fields found by the backward search are
                    // prepended, and line-2 fields are appended.
                    String Record = B_star + " 0 ";

                    //Element set number and checksum of line 1
                    Integer Elem_set_position = Elem_set_search;
                    // Skips the spaces after "0"; the number must start within the next four
                    // positions, otherwise Errors is raised.
                    while (Elem_set_position < Elem_set_search + Field_min_width) {
                        if (!TLE_string.substring(Elem_set_position, Elem_set_position + 1).equals(" ")) {
                            break;
                        }
                        Elem_set_position++;
                        if (Elem_set_position >= Elem_set_search + Field_min_width) {
                            Errors++;
                            break;
                        }
                    }
                    if (Errors != 0) {
                        ExitCode = Errors;
                        break;
                    }
                    // The element set number and the line-1 checksum appear with no space between
                    // them, so they end together at this space.
                    Integer Elem_set_end = TLE_string.indexOf(" ", Elem_set_position + 1);
                    if (Elem_set_end == -1) {
                        ExitCode = Errors + 1;
                        break;
                    }
                    // Allows at most 7 characters for the combined field.
                    if (Elem_set_end > Elem_set_position + Field_min_width + 2) {
                        ExitCode = Errors + 1;
                        break;
                    }
                    String Elem_set_field = TLE_string.substring(Elem_set_position, Elem_set_end);
                    // Shorter values are left-padded to 5, e.g. "9997" becomes " 9997", which
                    // splits into Elem_set_number " 999" and checksum "7".
                    for (Integer space = Field_min_width - Elem_set_field.length(); space > 0; space = space - 1) {
                        Elem_set_field = " " + Elem_set_field;
                    }
                    Record = Record + Elem_set_field + "#";
                    Elem_set_number = Elem_set_field.substring(0, Elem_set_field.length() - 1);
                    Chksum_line1 = Elem_set_field.substring(Elem_set_field.length() - 1);

                    //Second derivative of mean motion
                    Integer Double_dot_end = B_star_space;
                    // Starts at the space before B* and walks left to the last character of the
                    // second derivative; a run of 8 spaces raises Errors.
                    while (Double_dot_end > B_star_space - Field_width) {
                        if (!TLE_string.substring(Double_dot_end, Double_dot_end + 1).equals(" ")) {
                            break;
                        }
                        Double_dot_end--;
                        if (Double_dot_end <= B_star_space - Field_width) {
                            Errors++;
                            break;
                        }
                    }
                    if (Errors != 0) {
                        ExitCode = Errors;
                        break;
                    }
                    // Searching from two characters left of the end means the field is taken to be
                    // at least two characters long.
                    Integer Double_dot_space = TLE_string.lastIndexOf(" ", Double_dot_end - 2);
                    if (Double_dot_space == -1) {
                        ExitCode = Errors + 1;
                        break;
                    }
                    // Rejects more than 10 characters; shorter values are left-padded to 8, e.g.
                    // "00000-0" becomes " 00000-0".
                    if (Double_dot_space + 1 < Double_dot_end - (Field_width + 1)) {
                        ExitCode = Errors + 1;
                        break;
                    }
                    Mean_motion_double_dot = TLE_string.substring(Double_dot_space + 1, Double_dot_end + 1);
                    for (Integer space = Field_width - Mean_motion_double_dot.length(); space > 0; space = space - 1) {
                        Mean_motion_double_dot = " " + Mean_motion_double_dot;
                    }
                    Record = Mean_motion_double_dot + " " + Record;

                    //First derivative of mean motion
                    Integer Dot_field_width = 10;
                    Integer Dot_end = Double_dot_space;
                    // Same leftward walk, limited to 10 positions, starting from the space before
                    // the second derivative.
                    while (Dot_end > Double_dot_space - Dot_field_width) {
                        if (!TLE_string.substring(Dot_end, Dot_end + 1).equals(" ")) {
                            break;
                        }
                        Dot_end--;
                        if (Dot_end <= Double_dot_space - Dot_field_width) {
                            Errors++;
                            break;
                        }
                    }
                    if (Errors != 0) {
                        ExitCode = Errors;
                        break;
                    }
                    Integer Dot_space = TLE_string.lastIndexOf(" ", Dot_end - 2);
                    if (Dot_space == -1) {
                        ExitCode = Errors + 1;
                        break;
                    }
                    // Rejects a first derivative longer than 11 characters.
                    if (Dot_space + 1 < Dot_end - Dot_field_width) {
                        ExitCode = Errors + 1;
                        break;
                    }
                    Mean_motion_dot = TLE_string.substring(Dot_space + 1, Dot_end + 1);
                    for (Integer space = Dot_field_width - Mean_motion_dot.length(); space > 0; space = space - 1) {
                        Mean_motion_dot = " " + Mean_motion_dot;
                    }
                    Record = Mean_motion_dot + " " + Record;

                    //Epoch: fraction of the day from the decimal point
                    Integer Epoch_point = TLE_string.lastIndexOf(".", Dot_space - 2);
                    if (Epoch_point == -1) {
                        ExitCode = Errors + 1;
                        break;
                    }
                    // Rejects a point more than 10 characters before Dot_space. The fraction is
                    // always the point plus the next 8 characters, e.g. ".45678901".
                    if (Epoch_point + 2 < Dot_space - Field_width) {
                        ExitCode = Errors + 1;
                        break;
                    }
                    String Epoch_fraction = TLE_string.substring(Epoch_point, Epoch_point + Field_width + 1);
                    Record = Epoch_fraction + " " + Record;

                    //Day of the year, up to 3 digits before the decimal point
                    Integer Epoch_day_start;
                    String Epoch_day_padding;
                    // Left-pads the day of year to 3 characters. With "24123.45678901" the last
                    // branch takes "123" and the year "24". When a space sits one or two places
                    // before the point, the year is read from the two characters before that
                    // space.
                    if (TLE_string.substring(Epoch_point - 1, Epoch_point).equals(" ")) {
                        Epoch_day_start = Epoch_point - 1;
                        Epoch_day_padding = "  ";
                    } else if (TLE_string.substring(Epoch_point - 2, Epoch_point - 1).equals(" ")) {
                        Epoch_day_start = Epoch_point - 2;
                        Epoch_day_padding = " ";
                    } else {
                        Epoch_day_start = Epoch_point - 3;
                        Epoch_day_padding = "";
                    }
                    String Epoch_day = Epoch_day_padding + TLE_string.substring(Epoch_day_start, Epoch_point);
                    Record = Epoch_day + Record;
                    // Epoch holds day and fraction only, e.g. "123.45678901"; the year is kept
                    // separately in Epoch_year.
                    Epoch = Epoch_day + Epoch_fraction;

                    //Epoch year, the 2 characters before the day
                    Integer Epoch_year_start = Epoch_day_start - 2;
                    // The space before the epoch year, from which the designator search walks
                    // left.
                    Integer Designator_search = Epoch_year_start - 1;
                    Epoch_year = TLE_string.substring(Epoch_year_start, Epoch_day_start);
                    Record = " " + Epoch_year + Record;

                    //International designator
                    Integer Designator_end = Designator_search;
                    // Walks left to the designator's last character; a run of 8 spaces raises
                    // Errors.
                    while (Designator_end > Designator_search - Field_width) {
                        if (!TLE_string.substring(Designator_end, Designator_end + 1).equals(" ")) {
                            break;
                        }
                        Designator_end--;
                        if (Designator_end <= Designator_search - Field_width) {
                            Errors++;
                            break;
                        }
                    }
                    if (Errors != 0) {
                        ExitCode = Errors;
                        break;
                    }
                    // Searching from four characters left of the end means the designator is taken
                    // to be at least 4 characters long.
                    Integer Designator_space = TLE_string.lastIndexOf(" ", Designator_end - 4);
                    if (Designator_space == -1) {
                        ExitCode = Errors + 1;
                        break;
                    }
                    // Rejects a designator longer than 9 characters.
                    if (Designator_space + 1 < Designator_end - Field_width) {
                        ExitCode = Errors + 1;
                        break;
                    }
                    String Designator = TLE_string.substring(Designator_space + 1, Designator_end + 1);
                    // Unlike the other fields the designator is right-padded, so "98067A" becomes
                    // "98067A  ". The splits below then read year "98", launch number "067" and
                    // piece "A  ".
                    for (Integer space = Field_width - Designator.length(); space > 0; space = space - 1) {
                        Designator = Designator + " ";
                    }
                    Record = Designator + Record;
                    Desig_year = Designator.substring(0, Designator.length() - 6);
                    Desig_launch_number = Designator.substring(2, Designator.length() - 3);
                    Desig_piece = Designator.substring(Designator.length() - 3);

                    //Catalog number of line 1
                    Integer Catnr_space = TLE_string.lastIndexOf(" ", Designator_space - 2);
                    if (Catnr_space == -1) {
                        ExitCode = Errors + 1;
                        break;
                    }
                    // The number plus its leading space may span at most 7 characters.
                    if (Catnr_space + 1 < Designator_space - Field_min_width2) {
                        ExitCode = Errors + 1;
                        break;
                    }
                    // The substring keeps its leading space, so " 25544U" gives "1 25544U" in
                    // Record; only shorter values get right-padded to 6.
                    String Catnr_line1 = TLE_string.substring(Catnr_space, Designator_space);
                    for (Integer space = Field_min_width2 - Catnr_line1.length(); space > 0; space = space - 1) {
                        Catnr_line1 = Catnr_line1 + " ";
                    }
                    Record = "1" + Catnr_line1 + " " + Record;

                    //Object name, from the first character up to the line number of line 1
                    Integer Name_width = 24;
                    // Catnr_space - 1 is the line number "1" and Catnr_space - 2 the space before
                    // it. So "SAT A 1 25544U" gives the name "SAT A", right-padded to 24; the text
                    // is expected to begin with a name.
                    OBJECT_NAME = TLE_string.substring(position, Catnr_space - 2);
                    for (Integer space = Name_width - OBJECT_NAME.length(); space > 0; space = space - 1) {
                        OBJECT_NAME = OBJECT_NAME + " ";
                    }
                    Record = OBJECT_NAME + "#" + Record;

                    //Line number "2" followed by a space must come within 3 characters
                    Integer Line2_position = Elem_set_end;
                    Integer Line2_space = Catnr_space;
                    while (true) {
                        if (TLE_string.substring(Line2_position, Line2_position + 1).equals(" ")) {
                            Line2_position++;
                            if (Line2_position < Elem_set_end + 3) continue;
                            Errors++;
                        } else if (!TLE_string.substring(Line2_position, Line2_position + 1).equals("2")) {
                            Errors++;
                        } else if (TLE_string.substring(Line2_position + 1, Line2_position + 2).equals(" ")) {
                            Line2_space = Line2_position + 1;
                        } else {
                            Errors++;
                        }
                        break;
                    }
                    if (Errors != 0) {
                        ExitCode = Errors;
                        break;
                    }
                    Record = Record + "2";

                    //Catalog number of line 2
                    Integer Catnr_end = TLE_string.indexOf(" ", Line2_space + 1);
                    if (Catnr_end == -1) {
                        ExitCode = Errors + 1;
                        break;
                    }
                    if (Catnr_end + 1 < Line2_space - Field_min_width) {
                        ExitCode = Errors + 1;
                        break;
                    }
                    Catnr = TLE_string.substring(Line2_space + 1, Catnr_end);
                    CATNR = Catnr;
                    Record = Record + " " + Catnr;

                    //Inclination
                    Integer Field_start = Catnr_end;
                    while (Field_start < Catnr_end + Field_width) {
                        if (!TLE_string.substring(Field_start, Field_start + 1).equals(" ")) {
                            break;
                        }
                        Field_start++;
                        if (Field_start >= Catnr_end + Field_width) {
                            Errors++;
                            break;
                        }
                    }
                    if (Errors != 0) {
                        ExitCode = Errors;
                        break;
                    }
                    Integer Inclination_end = TLE_string.indexOf(" ", Field_start + 1);
                    if (Inclination_end == -1) {
                        ExitCode = Errors + 1;
                        break;
                    }
                    // Rejects more than 10 characters. Shorter values are left-padded to 8, e.g.
                    // "51.6416" becomes " 51.6416".
                    if (Inclination_end > Field_start + Field_width + 2) {
                        ExitCode = Errors + 1;
                        break;
                    }
                    String Padding = "";
                    for (Integer count = Inclination_end - Field_start; count < Field_width; count = count + 1) {
                        Padding = Padding + " ";
                    }
                    Inclination = Padding + TLE_string.substring(Field_start, Inclination_end);
                    Record = Record + " " + Inclination;

                    //Right ascension of the ascending node
                    Field_start = Inclination_end;
                    while (Field_start < Inclination_end + Field_width) {
                        if (!TLE_string.substring(Field_start, Field_start + 1).equals(" ")) {
                            break;
                        }
                        Field_start++;
                        if (Field_start >= Inclination_end + Field_width) {
                            Errors++;
                            break;
                        }
                    }
                    if (Errors != 0) {
                        ExitCode = Errors;
                        break;
                    }
                    Integer Right_asc_end = TLE_string.indexOf(" ", Field_start + 1);
                    if (Right_asc_end == -1) {
                        ExitCode = Errors + 1;
                        break;
                    }
                    if (Right_asc_end > Field_start + Field_width + 2) {
                        ExitCode = Errors + 1;
                        break;
                    }
                    Padding = "";
                    for (Integer count = Right_asc_end - Field_start; count < Field_width; count = count + 1) {
                        Padding = Padding + " ";
                    }
                    Right_asc = Padding + TLE_string.substring(Field_start, Right_asc_end);
                    Record = Record + " " + Right_asc;

                    //Eccentricity, directly after a single space
                    Integer Eccentricity_width = 7;
                    Integer Eccentricity_end = TLE_string.indexOf(" ", Right_asc_end + 1);
                    if (Eccentricity_end == -1) {
                        ExitCode = Errors + 1;
                        break;
                    }
                    if (Eccentricity_end + 1 < Right_asc_end - Eccentricity_width) {
                        ExitCode = Errors + 1;
                        break;
                    }
                    Eccentricity = TLE_string.substring(Right_asc_end + 1, Eccentricity_end);
                    Record = Record + " " + Eccentricity;

                    //Argument of perigee
                    Field_start = Eccentricity_end;
                    while (Field_start < Eccentricity_end + Field_width) {
                        if (!TLE_string.substring(Field_start, Field_start + 1).equals(" ")) {
                            break;
                        }
                        Field_start++;
                        if (Field_start >= Eccentricity_end + Field_width) {
                            Errors++;
                            break;
                        }
                    }
                    if (Errors != 0) {
                        ExitCode = Errors;
                        break;
                    }
                    Integer Argument_perigee_end = TLE_string.indexOf(" ", Field_start + 1);
                    if (Argument_perigee_end == -1) {
                        ExitCode = Errors + 1;
                        break;
                    }
                    if (Argument_perigee_end > Field_start + Field_width + 2) {
                        ExitCode = Errors + 1;
                        break;
                    }
                    Padding = "";
                    for (Integer count = Argument_perigee_end - Field_start; count < Field_width; count = count + 1) {
                        Padding = Padding + " ";
                    }
                    Argument_perigee = Padding + TLE_string.substring(Field_start, Argument_perigee_end);
                    Record = Record + " " + Argument_perigee;

                    //Mean anomaly
                    Field_start = Argument_perigee_end;
                    while (Field_start < Argument_perigee_end + Field_width) {
                        if (!TLE_string.substring(Field_start, Field_start + 1).equals(" ")) {
                            break;
                        }
                        Field_start++;
                        if (Field_start >= Argument_perigee_end + Field_width) {
                            Errors++;
                            break;
                        }
                    }
                    if (Errors != 0) {
                        ExitCode = Errors;
                        break;
                    }
                    Integer Mean_anomaly_end = TLE_string.indexOf(" ", Field_start + 1);
                    if (Mean_anomaly_end == -1) {
                        ExitCode = Errors + 1;
                        break;
                    }
                    if (Mean_anomaly_end > Field_start + Field_width + 2) {
                        ExitCode = Errors + 1;
                        break;
                    }
                    Padding = "";
                    for (Integer count = Mean_anomaly_end - Field_start; count < Field_width; count = count + 1) {
                        Padding = Padding + " ";
                    }
                    Mean_anomaly = Padding + TLE_string.substring(Field_start, Mean_anomaly_end);
                    Record = Record + " " + Mean_anomaly;

                    //Mean motion, located by its decimal point
                    Integer Mean_motion_width = 11;
                    // The first point after the mean anomaly must lie within 13 characters of it.
                    Integer Decimal_point = TLE_string.indexOf(".", Mean_anomaly_end);
                    if (Decimal_point == -1) {
                        ExitCode = Errors + 1;
                        break;
                    }
                    if (Decimal_point > Mean_anomaly_end + Mean_motion_width + 2) {
                        ExitCode = Errors + 1;
                        break;
                    }
                    // Allows up to two characters before the point, with padding that keeps the
                    // value 11 characters wide. A third non-space character ends the pass, and the
                    // value always takes 8 decimals, e.g. "15.50377579".
                    Integer Whole_start = Decimal_point - 1;
                    String Mean_motion_padding;
                    if (TLE_string.substring(Whole_start, Whole_start + 1).equals(" ")) {
                        Mean_motion_padding = "  ";
                    } else {
                        Whole_start--;
                        if (TLE_string.substring(Whole_start, Whole_start + 1).equals(" ")) {
                            Mean_motion_padding = " ";
                        } else {
                            Whole_start--;
                            if (!TLE_string.substring(Whole_start, Whole_start + 1).equals(" ")) {
                                ExitCode = Errors + 1;
                                break;
                            }
                            Mean_motion_padding = "";
                        }
                    }
                    Mean_motion = Mean_motion_padding + TLE_string.substring(Whole_start + 1, Decimal_point + Mean_motion_width - 2);
                    // Index of the eighth decimal; the revolution number may begin right after it
                    // with no space, as in "15.50377579423451".
                    Integer Mean_motion_last = Decimal_point + Mean_motion_width - 3;
                    Record = Record + " " + Mean_motion;

                    //Revolution number at epoch and checksum of line 2
                    Integer Rev_start = Mean_motion_last + 1;
                    // Spaces are skipped only when the mean motion is followed by one, and a run
                    // of 5 raises Errors.
                    if (TLE_string.substring(Rev_start, Rev_start + 1).equals(" ")) {
                        while (Rev_start < Mean_motion_last + Field_min_width2) {
                            if (!TLE_string.substring(Rev_start, Rev_start + 1).equals(" ")) {
                                break;
                            }
                            Rev_start++;
                            if (Rev_start >= Mean_motion_last + Field_min_width2) {
                                Errors++;
                                break;
                            }
                        }
                        if (Errors != 0) {
                            ExitCode = Errors;
                            break;
                        }
                    }
                    // The revolution number keeps its trailing checksum, e.g. "423451" from
                    // "15.50377579423451". It is left-padded to 6, and more than 8 characters is
                    // an error.
                    Integer Rev_end = TLE_string.indexOf(" ", Rev_start);
                    if (Rev_end == -1) {
                        ExitCode = Errors + 1;
                        break;
                    }
                    if (Rev_end > Rev_start + Field_min_width2 + 2) {
                        ExitCode = Errors + 1;
                        break;
                    }
                    Padding = "";
                    for (Integer count = Rev_end - Rev_start; count < Field_min_width2; count = count + 1) {
                        Padding = Padding + " ";
                    }
                    Rev_number_epoch = Padding + TLE_string.substring(Rev_start, Rev_end);
                    Record = Record + Rev_number_epoch + "#";

                    //Added to result so far
                    All_TLEs = All_TLEs + Record;

                    //Enough text left for another TLE
                    if (Rev_end + 140 < TLE_length) {
                        // Another pass runs only if more than 140 characters follow this space.
                        // The next name then starts right after it, so any further separating
                        // spaces become part of that name.
                        position = Rev_end + 1;
                        continue;
                    }
                    // Normal finish: Errors is always 0 here, since every increment is followed by
                    // a break.
                    ExitCode = Errors;
                    break;
                }
            }
        }
        // CATNR and Catnr hold the same line 2 value. The catalogue number from line 1 is used
        // only in Record.
        return new String[]{OBJECT_NAME, "1", Catnr, "U", Desig_year, Desig_launch_number, Desig_piece, Epoch_year, Epoch, Mean_motion_dot, Mean_motion_double_dot, B_star, "0", Elem_set_number, Chksum_line1, "2", CATNR, Inclination, Right_asc, Eccentricity, Argument_perigee, Mean_anomaly, Mean_motion, Rev_number_epoch, "", "Notes", "1"};
    }
}
