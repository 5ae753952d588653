/*
 * Callers set the tle_ fields and call PreCalc, which turns them into radian-and-minute elements
 * and the SGP4 or SDP4 coefficients held in private fields. They then set daynum and call Calc,
 * which propagates to that time, places the observer and fills the look-angle, altitude,
 * sun-elevation and shadow fields. FindAOS and FindLOS2 move daynum themselves through repeated
 * Calc calls and leave every result where they stop. The sat_ fields feed only the quick tests
 * AosHappens, Decayed and Geostationary, and qth_stnlat only the first of them. FindMoon needs no
 * satellite but writes the same observer buffers as Calc, and the deep-space integrator keeps its
 * state between calls, so one instance serves one satellite at a time.
 */
package lannolin.tracker.app;

import java.util.Date;

/**
 * Predicts one satellite for one observer: NORAD's SGP4 model for near-earth orbits and SDP4 for
 * deep-space ones (a period of 225 minutes or more), as Spacetrack Report #3 gives them, then the
 * look angles from the observer, the sun's elevation, the earth's shadow and the moon.
 * Times are day numbers: days since 31 December 1979 00:00 UTC.
 */
public class SharedFunctions {
    /* Observer, in degrees and metres, and geodetic in radians and km */
    double qth_stnlat, qth_stnlon, qth_stnalt;
    /**
     * Read by observer and look for every position; latitude and longitude are in radians and
     * altitude in km.
     */
    double obs_geodetic_lat, obs_geodetic_lon, obs_geodetic_alt;

    /* Satellite as read from its TLE: degrees, rev/day, day of year */
    String sat_name, sat_designator;
    long sat_catnum, sat_orbitnum;
    int sat_year;
    /**
     * sat_year is the two-digit TLE year and sat_refepoch the day of year with its fraction, since
     * Decayed passes sat_year through fullYear.
     */
    double sat_refepoch, sat_drag, sat_nddot6, sat_bstar, sat_incl, sat_raan, sat_eccn, sat_argper, sat_meanan, sat_meanmo;

    /* The copies that PreCalc reads; tle_epoch is YYDDD.dddddddd */
    String tle_sat_name, tle_idesg;
    int tle_catnr, tle_revnum;
    /**
     * PreCalc reads these, converts the angles to radians and converts tle_xno from rev/day to
     * rad/min.
     */
    double tle_epoch, tle_xndt2o, tle_xndd6o, tle_bstar, tle_xincl, tle_xnodeo, tle_eo, tle_omegao, tle_xmo, tle_xno;

    /**
     * daynum is the time every Calc call evaluates; FindAOS and FindLOS2 move it forward and leave
     * it where their search stops.
     */
    double daynum, fk, fm;
    String visibility = "N";
    String approaching = "+";

    /* Results of Calc: degrees, km and km/s */
    double sat_azi, sat_ele, sat_range, sat_range_rate, sat_alt, sun_ele, eclipse_depth;
    /**
     * 0 only when the earth's disc covers the whole sun as seen from the satellite, and 1
     * otherwise, partial shadow included.
     */
    int sat_sun_status;
    /**
     * Set only by FindMoon, not by Calc.
     */
    double moon_az, moon_el;

    /* WGS 72 and the SGP4 constants, in earth radii and minutes */
    static final double xkmper = 6378.135, flattening = 1.0 / 298.26, ae = 1.0, tothrd = 2.0 / 3.0;
    static final double xke = 0.0743669161, ck2 = 5.413080e-4, ck4 = 0.62098875e-6, xj3 = -0.253881e-5;
    static final double qoms2t = 1.88027916e-9, s = 1.01222928, e6a = 1.0e-6;
    static final double twopi = 2.0 * Math.PI, deg2rad = Math.PI / 180.0, xmnpda = 1440.0;
    /* Earth rotation in rad/min, and a day number's Julian date */
    static final double thdt = 4.3752691e-3, jd1980 = 2444238.5;

    /* Mean elements at epoch and the propagator's coefficients, set by PreCalc */
    private double epoch, xno, eo, xincl, omegao, xnodeo, xmo, bstar;
    private double xnodp, aodp, cosio, sinio, x3thm1, x1mth2, x7thm1, xmdot, omgdot, xnodot, xnodcf, t2cof;
    private double xlcof, aycof, c1, c4, c5, omgcof, xmcof, eta, delmo, sinmo, d2, d3, d4, t3cof, t4cof, t5cof;
    /**
     * deep selects SDP4 in propagate; isimp (perigee under 220 km) makes PreCalc skip d2 to t5cof
     * and makes propagate skip the terms that use them.
     */
    private boolean deep, isimp;

    /* Deep-space terms (SDP4) */
    private double thgr, xnq, xqncl, omegaq, zmol, zmos, savtsn;
    private double sse, ssi, ssl, ssg, ssh, se2, si2, sl2, sgh2, sh2, se3, si3, sl3, sgh3, sh3, sl4, sgh4;
    private double ee2, e3, xi2, xi3, xl2, xl3, xl4, xgh2, xgh3, xgh4, xh2, xh3;
    private double pe, pinc, pl, sghs, sghl, shs, shl;
    /**
     * iresfl asks for the resonance integration, and isynfl picks the synchronous case over the 12
     * hour one; both stay false for other deep orbits.
     */
    private boolean iresfl, isynfl;
    private double del1, del2, del3, d2201, d2211, d3210, d3222, d4410, d4422, d5220, d5232, d5421, d5433;
    /**
     * xli and xni are the integrator's angle and mean motion at atime minutes from epoch. They
     * persist between calls, so a later time near the last one starts from there instead of from
     * epoch.
     */
    private double xlamo, xfact, xli, xni, atime, xndot, xnddt, xldot;
    /* Working values of the deep-space step, as the report passes them */
    private double xll, omgasm, xnodes, em, xinc, xn;

    /* Last positions, km and km/s in the true-equator frame */
    final double[] pos = new double[3], vel = new double[3];
    /**
     * Written by observer and read by look and stepUntil, so look is right only after observer has
     * run for the same time.
     */
    private final double[] obsPos = new double[3], obsVel = new double[3];

    public double CurrentDaynum() {
        // currentTimeMillis / 86400000 counts days since the Unix epoch, and this class's day 0
        // lies 3651 days later; Daynum2String adds the 3651 back.
        return System.currentTimeMillis() / 86400000.0 - 3651.0;
    }

    /** Day number of 0 January of a year between 1901 and 2099. */
    static double yearStart(int year) {
        // (7 * year) / 4 is integer division. For 1980: 726660 - 3465 + 30 + 1721013.5 =
        // 2444238.5, which equals jd1980, so yearStart(1980) is 0, the class's day 0.
        return 367.0 * year - (7 * year) / 4 + 30 + 1721013.5 - jd1980;
    }

    /** A TLE's two-digit year: 57 to 99 are 1957 to 1999. */
    static int fullYear(int yy) {
        // Values 0 to 56 map to 2000 to 2056, so 24 becomes 2024 and 98 becomes 1998.
        return yy < 57 ? yy + 2000 : yy + 1900;
    }

    static double fmod2p(double x) {
        // Java's % keeps the sign of x, so a negative remainder is shifted up by one turn: -1.0
        // becomes 2π - 1 ≈ 5.283.
        x %= twopi;
        return x < 0 ? x + twopi : x;
    }

    /** Greenwich sidereal time, radians. */
    static double gmst(double daynum) {
        // Grows linearly with the day number and is wrapped into one turn; observer and dpinit
        // both use it, so the observer and the resonance terms share one sidereal clock.
        return fmod2p(1.72944494 + 6.3003880987 * (daynum + 10957.0));
    }

    /**
     * Must run after the tle_ fields are set and before Calc, propagate, FindAOS or FindLOS2, all
     * of which read the private elements and coefficients it writes; calling it again recomputes
     * them from the current tle_ values.
     */
    public void PreCalc() {
        int yy = (int) (tle_epoch / 1000.0);
        // yy is the first two digits and the rest is the day of year: 24001.5 gives yy 24, year
        // 2024 and day 1.5, so epoch becomes yearStart(2024) + 1.5.
        epoch = yearStart(fullYear(yy)) + (tle_epoch - yy * 1000.0);
        // Rev/day to rad/min: 15 rev/day × 2π / 1440 ≈ 0.06545 rad/min.
        xno = tle_xno * twopi / xmnpda;
        eo = tle_eo;
        xincl = tle_xincl * deg2rad;
        omegao = tle_omegao * deg2rad;
        xnodeo = tle_xnodeo * deg2rad;
        xmo = tle_xmo * deg2rad;
        bstar = tle_bstar / ae;

        /* Recover the original mean motion and semi-major axis */
        double a1 = Math.pow(xke / xno, tothrd);
        cosio = Math.cos(xincl);
        double theta2 = cosio * cosio;
        x3thm1 = 3.0 * theta2 - 1.0;
        double eosq = eo * eo, betao2 = 1.0 - eosq, betao = Math.sqrt(betao2);
        // dl1 and delo correct the Kepler semi-major axis a1 (earth radii, from xke) and the mean
        // motion for the ck2 term, giving the xnodp and aodp that every later term uses.
        double dl1 = 1.5 * ck2 * x3thm1 / (a1 * a1 * betao * betao2);
        double ao = a1 * (1.0 - dl1 * (0.5 * tothrd + dl1 * (1.0 + 134.0 / 81.0 * dl1)));
        double delo = 1.5 * ck2 * x3thm1 / (ao * ao * betao * betao2);
        xnodp = xno / (1.0 + delo);
        aodp = ao / (1.0 - delo);
        // The period 2π/xnodp in minutes is compared with 225: at 15 rev/day the period is about
        // 96 minutes, so that orbit is near-earth.
        deep = twopi / xnodp >= 225.0;
        // Compares the perigee radius in earth radii with 1 + 220/xkmper, which means a perigee
        // height under 220 km.
        isimp = aodp * (1.0 - eo) / ae < 220.0 / xkmper + ae;

        /* Atmosphere below a perigee of 156 km */
        double s4 = s, qoms24 = qoms2t;
        // perige is the perigee height in km. Below 156 km, s4 sits 78 km under it, with a floor
        // of 20 km from 98 km down. A 120 km perigee gives s4 = 42 and qoms24 = ((120 -
        // 42)/xkmper)^4, and s4 then becomes earth radii from the centre.
        double perige = (aodp * (1.0 - eo) - ae) * xkmper;
        if (perige < 156.0) {
            s4 = perige <= 98.0 ? 20.0 : perige - 78.0;
            qoms24 = Math.pow((120.0 - s4) * ae / xkmper, 4);
            s4 = s4 / xkmper + ae;
        }
        double pinvsq = 1.0 / (aodp * aodp * betao2 * betao2);
        double tsi = 1.0 / (aodp - s4);
        eta = aodp * eo * tsi;
        double etasq = eta * eta, eeta = eo * eta, psisq = Math.abs(1.0 - etasq);
        double coef = qoms24 * Math.pow(tsi, 4), coef1 = coef / Math.pow(psisq, 3.5);
        double c2 = coef1 * xnodp * (aodp * (1.0 + 1.5 * etasq + eeta * (4.0 + etasq))
                + 0.75 * ck2 * tsi / psisq * x3thm1 * (8.0 + 3.0 * etasq * (8.0 + etasq)));
        // Every drag term that follows scales with c1, so with bstar zero the node, length and d/t
        // cof drag terms all vanish.
        c1 = bstar * c2;
        sinio = Math.sin(xincl);
        double a3ovk2 = -xj3 / ck2 * ae * ae * ae;
        x1mth2 = 1.0 - theta2;
        c4 = 2.0 * xnodp * coef1 * aodp * betao2 * (eta * (2.0 + 0.5 * etasq) + eo * (0.5 + 2.0 * etasq)
                - 2.0 * ck2 * tsi / (aodp * psisq) * (-3.0 * x3thm1 * (1.0 - 2.0 * eeta + etasq * (1.5 - 0.5 * eeta))
                + 0.75 * x1mth2 * (2.0 * etasq - eeta * (1.0 + etasq)) * Math.cos(2.0 * omegao)));
        double theta4 = theta2 * theta2;
        double temp1 = 3.0 * ck2 * pinvsq * xnodp, temp2 = temp1 * ck2 * pinvsq, temp3 = 1.25 * ck4 * pinvsq * pinvsq * xnodp;
        xmdot = xnodp + 0.5 * temp1 * betao * x3thm1 + 0.0625 * temp2 * betao * (13.0 - 78.0 * theta2 + 137.0 * theta4);
        double x1m5th = 1.0 - 5.0 * theta2;
        omgdot = -0.5 * temp1 * x1m5th + 0.0625 * temp2 * (7.0 - 114.0 * theta2 + 395.0 * theta4)
                + temp3 * (3.0 - 36.0 * theta2 + 49.0 * theta4);
        double xhdot1 = -temp1 * cosio;
        xnodot = xhdot1 + (0.5 * temp2 * (4.0 - 19.0 * theta2) + 2.0 * temp3 * (3.0 - 7.0 * theta2)) * cosio;
        xnodcf = 3.5 * betao2 * xhdot1 * c1;
        t2cof = 1.5 * c1;
        xlcof = 0.125 * a3ovk2 * sinio * (3.0 + 5.0 * cosio) / (1.0 + cosio);
        aycof = 0.25 * a3ovk2 * sinio;
        x7thm1 = 7.0 * theta2 - 1.0;
        // Deep orbits pass e², sqrt(1 - e²), cos² i and 1 - e² to dpinit and return, so c5,
        // omgcof, xmcof, delmo, sinmo and the d and t cofs are computed only for near-earth
        // orbits.
        if (deep) {
            dpinit(eosq, betao, theta2, betao2);
            return;
        }
        double c3 = coef * tsi * a3ovk2 * xnodp * ae * sinio / eo;
        c5 = 2.0 * coef1 * aodp * betao2 * (1.0 + 2.75 * (etasq + eeta) + eeta * etasq);
        omgcof = bstar * c3 * Math.cos(omegao);
        xmcof = -tothrd * coef * bstar * ae / eeta;
        delmo = Math.pow(1.0 + eta * Math.cos(xmo), 3);
        sinmo = Math.sin(xmo);
        // Same isimp test as in propagate, so these coefficients are computed exactly when
        // propagate reads them.
        if (!isimp) {
            double c1sq = c1 * c1;
            d2 = 4.0 * aodp * tsi * c1sq;
            double temp = d2 * tsi * c1 / 3.0;
            d3 = (17.0 * aodp + s4) * temp;
            d4 = 0.5 * temp * aodp * tsi * (221.0 * aodp + 31.0 * s4) * c1;
            t3cof = d2 + 2.0 * c1sq;
            t4cof = 0.25 * (3.0 * d3 + c1 * (12.0 * d2 + 10.0 * c1sq));
            t5cof = 0.2 * (3.0 * d4 + 12.0 * c1 * d3 + 6.0 * d2 * d2 + 15.0 * c1sq * (2.0 * d2 + c1sq));
        }
    }

    /** Position (km) and velocity (km/s) at tsince minutes from epoch, into pos and vel. */
    void propagate(double tsince) {
        // Secular growth from epoch: each mean element plus its rate times tsince, and the node
        // also gets a drag term in tsince².
        double xmdf = xmo + xmdot * tsince, omgadf = omegao + omgdot * tsince, xnoddf = xnodeo + xnodot * tsince;
        double tsq = tsince * tsince;
        double xnode = xnoddf + xnodcf * tsq, tempa = 1.0 - c1 * tsince, tempe = bstar * c4 * tsince, templ = t2cof * tsq;
        double a, e, xl, omega, inc;
        // The elements go into the working fields, dpsec adds secular and resonance effects, drag
        // is applied, and dpper adds periodics before the fields are read back. Drag must follow
        // dpsec, because dpsec resets em from epoch and may change xn.
        if (deep) {
            xll = xmdf;
            omgasm = omgadf;
            xnodes = xnode;
            xn = xnodp;
            dpsec(tsince);
            // Uses the mean motion xn that dpsec left, which the resonance integration may have
            // moved away from xnodp.
            a = Math.pow(xke / xn, tothrd) * tempa * tempa;
            em -= tempe;
            xll += xnodp * templ;
            dpper(tsince);
            e = em;
            omega = omgasm;
            xnode = xnodes;
            inc = xinc;
            xl = xll + omega + xnode;
        } else {
            double xmp = xmdf;
            omega = omgadf;
            if (!isimp) {
                double delomg = omgcof * tsince;
                // delm is the change since epoch of (1 + eta cos M)^3 scaled by xmcof; together
                // with delomg it moves mean anomaly and argument of perigee by equal and opposite
                // amounts.
                double delm = xmcof * (Math.pow(1.0 + eta * Math.cos(xmdf), 3) - delmo);
                xmp = xmdf + delomg + delm;
                omega = omgadf - delomg - delm;
                double tcube = tsq * tsince, tfour = tsince * tcube;
                tempa = tempa - d2 * tsq - d3 * tcube - d4 * tfour;
                tempe = tempe + bstar * c5 * (Math.sin(xmp) - sinmo);
                templ = templ + t3cof * tcube + tfour * (t4cof + tsince * t5cof);
            }
            // Drag enters as polynomials in tsince: a shrinks with tempa², e with tempe, and the
            // mean longitude gains xnodp times templ.
            a = aodp * tempa * tempa;
            e = eo - tempe;
            xl = xmp + omega + xnode + xnodp * templ;
            inc = xincl;
        }
        double beta = Math.sqrt(1.0 - e * e);
        double n = xke / Math.pow(a, 1.5);

        /* Long period periodics */
        double axn = e * Math.cos(omega);
        // Long-period terms adjust the mean longitude and the ayn part of the eccentricity vector
        // through xlcof and aycof, both of which PreCalc builds from xj3.
        double temp = 1.0 / (a * beta * beta);
        double xlt = xl + temp * xlcof * axn;
        double ayn = e * Math.sin(omega) + temp * aycof;

        /* Kepler's equation */
        double capu = fmod2p(xlt - xnode), temp2 = capu;
        double sinepw = 0, cosepw = 0, temp3 = 0, temp4 = 0, temp5 = 0, temp6 = 0;
        // Runs at most ten steps and stops once a step changes E by no more than e6a (1e-6 rad).
        // temp3 to temp6 keep the products from the last E tried, which the short-period terms
        // below use.
        for (int i = 0; i < 10; i++) {
            sinepw = Math.sin(temp2);
            cosepw = Math.cos(temp2);
            temp3 = axn * sinepw;
            temp4 = ayn * cosepw;
            temp5 = axn * cosepw;
            temp6 = ayn * sinepw;
            double epw = (capu - temp4 + temp3 - temp2) / (1.0 - temp5 - temp6) + temp2;
            if (Math.abs(epw - temp2) <= e6a)
                break;
            temp2 = epw;
        }

        /* Short period periodics */
        double ecose = temp5 + temp6, esine = temp3 - temp4, elsq = axn * axn + ayn * ayn;
        temp = 1.0 - elsq;
        double pl = a * temp, r = a * (1.0 - ecose);
        double temp1 = 1.0 / r;
        double rdot = xke * Math.sqrt(a) * esine * temp1, rfdot = xke * Math.sqrt(pl) * temp1;
        temp2 = a * temp1;
        double betal = Math.sqrt(temp);
        temp3 = 1.0 / (1.0 + betal);
        double cosu = temp2 * (cosepw - axn + ayn * esine * temp3);
        double sinu = temp2 * (sinepw - ayn - axn * esine * temp3);
        // atan2 gives the argument of latitude in its correct quadrant.
        double u = Math.atan2(sinu, cosu);
        double sin2u = 2.0 * sinu * cosu, cos2u = 2.0 * cosu * cosu - 1.0;
        temp = 1.0 / pl;
        temp1 = ck2 * temp;
        temp2 = temp1 * temp;
        // Short-period ck2 corrections to radius, argument of latitude, node, inclination and both
        // speeds; they use the propagated inc, but cosio and sinio from epoch.
        double rk = r * (1.0 - 1.5 * temp2 * betal * x3thm1) + 0.5 * temp1 * x1mth2 * cos2u;
        double uk = u - 0.25 * temp2 * x7thm1 * sin2u;
        double xnodek = xnode + 1.5 * temp2 * cosio * sin2u;
        double xinck = inc + 1.5 * temp2 * cosio * sinio * cos2u;
        double rdotk = rdot - n * temp1 * x1mth2 * sin2u;
        double rfdotk = rfdot + n * temp1 * (x1mth2 * cos2u + 1.5 * x3thm1);

        /* Orientation vectors */
        double sinuk = Math.sin(uk), cosuk = Math.cos(uk), sinik = Math.sin(xinck), cosik = Math.cos(xinck);
        // uv is the unit vector toward the satellite and vv the unit vector along its motion
        // within the orbit plane.
        double sinnok = Math.sin(xnodek), cosnok = Math.cos(xnodek);
        double xmx = -sinnok * cosik, xmy = cosnok * cosik;
        double[] uv = {xmx * sinuk + cosnok * cosuk, xmy * sinuk + sinnok * cosuk, sinik * sinuk};
        double[] vv = {xmx * cosuk - cosnok * sinuk, xmy * cosuk - sinnok * sinuk, sinik * cosuk};
        for (int i = 0; i < 3; i++) {
            // xkmper turns earth radii into km, and velocity is per minute, so dividing by 60
            // gives km/s. Example: rk = 1.06 puts the satellite 6760.8 km from the centre.
            pos[i] = rk * uv[i] * xkmper / ae;
            vel[i] = (rdotk * uv[i] + rfdotk * vv[i]) * xkmper / ae / 60.0;
        }
    }

    /** Lunar and solar secular and periodic terms and the resonance set-up (the report's DPINIT). */
    private void dpinit(double eqsq, double rteqsq, double cosq2, double bsq) {
        // Sidereal time at epoch; it sets the phase of the resonance angle xlamo and anchors
        // dpsec's sidereal term.
        thgr = gmst(epoch);
        double eq = eo;
        xnq = xnodp;
        double aqnv = 1.0 / aodp;
        xqncl = xincl;
        double xpidot = omgdot + xnodot;
        double sinq = Math.sin(xnodeo), cosq = Math.cos(xnodeo);
        omegaq = omegao;
        double siniq = sinio, cosiq = cosio, sinomo = Math.sin(omegao), cosomo = Math.cos(omegao);

        /* The moon's orbit on the epoch day */
        double day = epoch + 29218.5;
        // The moon's node and orbit orientation for the epoch day as linear functions of day; zmol
        // and zmos are the epoch angles that dpper advances for its lunar and solar periodics.
        double xnodce = 4.5236020 - 9.2422029e-4 * day;
        double stem = Math.sin(xnodce), ctem = Math.cos(xnodce);
        double zcosil = 0.91375164 - 0.03568096 * ctem, zsinil = Math.sqrt(1.0 - zcosil * zcosil);
        double zsinhl = 0.089683511 * stem / zsinil, zcoshl = Math.sqrt(1.0 - zsinhl * zsinhl);
        double c = 4.7199672 + 0.22997150 * day, gam = 5.8351514 + 0.0019443680 * day;
        zmol = fmod2p(c - gam);
        double zx = 0.39785416 * stem / zsinil, zy = zcoshl * ctem + 0.91744867 * zsinhl * stem;
        zx = Math.atan2(zx, zy) + gam - xnodce;
        double zcosgl = Math.cos(zx), zsingl = Math.sin(zx);
        zmos = fmod2p(6.2565837 + 0.017201977 * day);
        savtsn = 1.0e20;

        /* The sun first, then the moon */
        double zcosg = 0.1945905, zsing = -0.98088458, zcosi = 0.91744867, zsini = 0.39785416;
        double zcosh = cosq, zsinh = sinq, cc = 2.9864797e-6, zn = 1.19459e-5, ze = 0.01675;
        double xnoi = 1.0 / xnq;
        double se = 0, si = 0, sl = 0, sgh = 0, sh = 0;
        // Each pass writes se..sh and the shared ee2..xh3. The second pass first saves the solar
        // results into the ss and s2/s3/s4 fields, so afterwards ee2..xh3 hold the lunar
        // coefficients and se2..sgh4 the solar ones, and dpper reads both sets.
        for (int body = 0; body < 2; body++) {
            if (body == 1) {
                sse = se;
                ssi = si;
                ssl = sl;
                ssh = sh / siniq;
                ssg = sgh - cosiq * ssh;
                se2 = ee2; si2 = xi2; sl2 = xl2; sgh2 = xgh2; sh2 = xh2;
                se3 = e3; si3 = xi3; sl3 = xl3; sgh3 = xgh3; sh3 = xh3;
                sl4 = xl4; sgh4 = xgh4;
                zcosg = zcosgl; zsing = zsingl; zcosi = zcosil; zsini = zsinil;
                zcosh = zcoshl * cosq + zsinhl * sinq;
                zsinh = sinq * zcoshl - cosq * zsinhl;
                zn = 1.5835218e-4;
                cc = 4.7968065e-7;
                ze = 0.05490;
            }
            double a1 = zcosg * zcosh + zsing * zcosi * zsinh, a3 = -zsing * zcosh + zcosg * zcosi * zsinh;
            double a7 = -zcosg * zsinh + zsing * zcosi * zcosh, a8 = zsing * zsini;
            double a9 = zsing * zsinh + zcosg * zcosi * zcosh, a10 = zcosg * zsini;
            double a2 = cosiq * a7 + siniq * a8, a4 = cosiq * a9 + siniq * a10;
            double a5 = -siniq * a7 + cosiq * a8, a6 = -siniq * a9 + cosiq * a10;
            double x1 = a1 * cosomo + a2 * sinomo, x2 = a3 * cosomo + a4 * sinomo;
            double x3 = -a1 * sinomo + a2 * cosomo, x4 = -a3 * sinomo + a4 * cosomo;
            double x5 = a5 * sinomo, x6 = a6 * sinomo, x7 = a5 * cosomo, x8 = a6 * cosomo;
            double z31 = 12.0 * x1 * x1 - 3.0 * x3 * x3, z32 = 24.0 * x1 * x2 - 6.0 * x3 * x4, z33 = 12.0 * x2 * x2 - 3.0 * x4 * x4;
            double z1 = 3.0 * (a1 * a1 + a2 * a2) + z31 * eqsq;
            double z2 = 6.0 * (a1 * a3 + a2 * a4) + z32 * eqsq;
            double z3 = 3.0 * (a3 * a3 + a4 * a4) + z33 * eqsq;
            double z11 = -6.0 * a1 * a5 + eqsq * (-24.0 * x1 * x7 - 6.0 * x3 * x5);
            double z12 = -6.0 * (a1 * a6 + a3 * a5) + eqsq * (-24.0 * (x2 * x7 + x1 * x8) - 6.0 * (x3 * x6 + x4 * x5));
            double z13 = -6.0 * a3 * a6 + eqsq * (-24.0 * x2 * x8 - 6.0 * x4 * x6);
            double z21 = 6.0 * a2 * a5 + eqsq * (24.0 * x1 * x5 - 6.0 * x3 * x7);
            double z22 = 6.0 * (a4 * a5 + a2 * a6) + eqsq * (24.0 * (x2 * x5 + x1 * x6) - 6.0 * (x4 * x7 + x3 * x8));
            double z23 = 6.0 * a4 * a6 + eqsq * (24.0 * x2 * x6 - 6.0 * x4 * x8);
            z1 = z1 + z1 + bsq * z31;
            z2 = z2 + z2 + bsq * z32;
            z3 = z3 + z3 + bsq * z33;
            // s1 to s4 scale the body's terms by cc over the satellite's mean motion and by the
            // eccentricity factors passed in.
            double s3 = cc * xnoi, s2 = -0.5 * s3 / rteqsq, s4 = s3 * rteqsq, s1 = -15.0 * eq * s4;
            double s5 = x1 * x3 + x2 * x4, s6 = x2 * x3 + x1 * x4, s7 = x2 * x4 - x1 * x3;
            se = s1 * zn * s5;
            si = s2 * zn * (z11 + z13);
            sl = -zn * s3 * (z1 + z3 - 14.0 - 6.0 * eqsq);
            sgh = s4 * zn * (z31 + z33 - 6.0);
            // sh is set to zero below this inclination in radians; ssh and ph are later divided by
            // sin i.
            sh = xqncl < 5.2359877e-2 ? 0.0 : -zn * s2 * (z21 + z23);
            ee2 = 2.0 * s1 * s6;
            e3 = 2.0 * s1 * s7;
            xi2 = 2.0 * s2 * z12;
            xi3 = 2.0 * s2 * (z13 - z11);
            xl2 = -2.0 * s3 * z2;
            xl3 = -2.0 * s3 * (z3 - z1);
            xl4 = -2.0 * s3 * (-21.0 - 9.0 * eqsq) * ze;
            xgh2 = 2.0 * s4 * z32;
            xgh3 = 2.0 * s4 * (z33 - z31);
            xgh4 = -18.0 * s4 * ze;
            xh2 = -2.0 * s2 * z22;
            xh3 = -2.0 * s2 * (z23 - z21);
        }
        // The secular rates sum the solar values saved at the start of the second pass with the
        // lunar values that pass produced.
        sse += se;
        ssi += si;
        ssl += sl;
        ssg += sgh - cosiq / siniq * sh;
        ssh += sh / siniq;

        /* Geopotential resonance: synchronous, or 12 hour orbits of high eccentricity */
        iresfl = false;
        isynfl = false;
        double bfact;
        // xnq is in rad/min: the synchronous case takes motions between these bounds, and the 12
        // hour case a higher band with eccentricity of at least 0.5. Any other orbit returns with
        // iresfl false, leaving xfact, xli, xni and atime unset, which dpsec then never reads.
        if (xnq < 0.0052359877 && xnq > 0.0034906585) {
            iresfl = true;
            isynfl = true;
            double g200 = 1.0 + eqsq * (-2.5 + 0.8125 * eqsq), g310 = 1.0 + 2.0 * eqsq;
            double g300 = 1.0 + eqsq * (-6.0 + 6.60937 * eqsq);
            double f220 = 0.75 * (1.0 + cosiq) * (1.0 + cosiq);
            double f311 = 0.9375 * siniq * siniq * (1.0 + 3.0 * cosiq) - 0.75 * (1.0 + cosiq);
            double f330 = 1.875 * Math.pow(1.0 + cosiq, 3);
            // del1 first holds a shared factor, and del2 and del3 are built from it before it is
            // rescaled into its own coefficient, so these four lines must keep their order.
            del1 = 3.0 * xnq * xnq * aqnv * aqnv;
            del2 = 2.0 * del1 * f220 * g200 * 1.7891679e-6;
            del3 = 3.0 * del1 * f330 * g300 * 2.2123015e-7 * aqnv;
            del1 = del1 * f311 * g310 * 2.1460748e-6 * aqnv;
            xlamo = xmo + xnodeo + omegao - thgr;
            bfact = xmdot + xpidot - thdt + ssl + ssg + ssh;
        } else if (xnq >= 8.26e-3 && xnq <= 9.24e-3 && eq >= 0.5) {
            iresfl = true;
            double eoc = eq * eqsq;
            double g201 = -0.306 - (eq - 0.64) * 0.440, g211, g310, g322, g410, g422, g520, g533, g521, g532;
            // The g coefficients are polynomials in eq, chosen by range: up to 0.65 one set and
            // above it another, with g520 split again at 0.715 and g533, g521, g532 at 0.7.
            if (eq <= 0.65) {
                g211 = 3.616 - 13.247 * eq + 16.290 * eqsq;
                g310 = -19.302 + 117.390 * eq - 228.419 * eqsq + 156.591 * eoc;
                g322 = -18.9068 + 109.7927 * eq - 214.6334 * eqsq + 146.5816 * eoc;
                g410 = -41.122 + 242.694 * eq - 471.094 * eqsq + 313.953 * eoc;
                g422 = -146.407 + 841.880 * eq - 1629.014 * eqsq + 1083.435 * eoc;
                g520 = -532.114 + 3017.977 * eq - 5740.0 * eqsq + 3708.276 * eoc;
            } else {
                g211 = -72.099 + 331.819 * eq - 508.738 * eqsq + 266.724 * eoc;
                g310 = -346.844 + 1582.851 * eq - 2415.925 * eqsq + 1246.113 * eoc;
                g322 = -342.585 + 1554.908 * eq - 2366.899 * eqsq + 1215.972 * eoc;
                g410 = -1052.797 + 4758.686 * eq - 7193.992 * eqsq + 3651.957 * eoc;
                g422 = -3581.69 + 16178.11 * eq - 24462.77 * eqsq + 12422.52 * eoc;
                g520 = eq > 0.715 ? -5149.66 + 29936.92 * eq - 54087.36 * eqsq + 31324.56 * eoc
                        : 1464.74 - 4664.75 * eq + 3763.64 * eqsq;
            }
            if (eq < 0.7) {
                g533 = -919.2277 + 4988.61 * eq - 9064.77 * eqsq + 5542.21 * eoc;
                g521 = -822.71072 + 4568.6173 * eq - 8491.4146 * eqsq + 5337.524 * eoc;
                g532 = -853.666 + 4690.25 * eq - 8624.77 * eqsq + 5341.4 * eoc;
            } else {
                g533 = -37995.78 + 161616.52 * eq - 229838.2 * eqsq + 109377.94 * eoc;
                g521 = -51752.104 + 218913.95 * eq - 309468.16 * eqsq + 146349.42 * eoc;
                g532 = -40023.88 + 170470.89 * eq - 242699.48 * eqsq + 115605.82 * eoc;
            }
            double sini2 = siniq * siniq;
            double f220 = 0.75 * (1.0 + 2.0 * cosiq + cosq2), f221 = 1.5 * sini2;
            double f321 = 1.875 * siniq * (1.0 - 2.0 * cosiq - 3.0 * cosq2);
            double f322 = -1.875 * siniq * (1.0 + 2.0 * cosiq - 3.0 * cosq2);
            double f441 = 35.0 * sini2 * f220, f442 = 39.3750 * sini2 * sini2;
            double f522 = 9.84375 * siniq * (sini2 * (1.0 - 2.0 * cosiq - 5.0 * cosq2) + 0.33333333 * (-2.0 + 4.0 * cosiq + 6.0 * cosq2));
            double f523 = siniq * (4.92187512 * sini2 * (-2.0 - 4.0 * cosiq + 10.0 * cosq2) + 6.56250012 * (1.0 + 2.0 * cosiq - 3.0 * cosq2));
            double f542 = 29.53125 * siniq * (2.0 - 8.0 * cosiq + cosq2 * (-12.0 + 8.0 * cosiq + 10.0 * cosq2));
            double f543 = 29.53125 * siniq * (-2.0 - 8.0 * cosiq + cosq2 * (12.0 + 8.0 * cosiq - 10.0 * cosq2));
            // temp1 gains one factor of aqnv before each later group, so the 3xx, 4xx and 5xx
            // coefficients carry one, two and three more powers of 1/a than the 2xx ones.
            double temp1 = 3.0 * xnq * xnq * aqnv * aqnv;
            double temp = temp1 * 1.7891679e-6;
            d2201 = temp * f220 * g201;
            d2211 = temp * f221 * g211;
            temp1 *= aqnv;
            temp = temp1 * 3.7393792e-7;
            d3210 = temp * f321 * g310;
            d3222 = temp * f322 * g322;
            temp1 *= aqnv;
            temp = 2.0 * temp1 * 7.3636953e-9;
            d4410 = temp * f441 * g410;
            d4422 = temp * f442 * g422;
            temp1 *= aqnv;
            temp = temp1 * 1.1428639e-7;
            d5220 = temp * f522 * g520;
            d5232 = temp * f523 * g532;
            temp = 2.0 * temp1 * 2.1765803e-9;
            d5421 = temp * f542 * g521;
            d5433 = temp * f543 * g533;
            // The resonance angle is mean anomaly plus twice the node minus twice sidereal time;
            // the synchronous case instead adds perigee and node and subtracts sidereal time once.
            xlamo = xmo + xnodeo + xnodeo - thgr - thgr;
            bfact = xmdot + xnodot + xnodot - thdt - thdt + ssl + ssh + ssh;
        } else {
            return;
        }
        // xfact is the angle's rate beyond the mean motion; the integrator starts at epoch from
        // xlamo and xnq.
        xfact = bfact - xnq;
        xli = xlamo;
        xni = xnq;
        atime = 0.0;
    }

    /** Deep-space secular effects and the resonance integration (the report's DPSEC). */
    private void dpsec(double t) {
        // The secular changes are linear in t minutes: em and xinc restart from epoch values on
        // every call, while xll, omgasm and xnodes add to what propagate put in.
        xll += ssl * t;
        omgasm += ssg * t;
        xnodes += ssh * t;
        em = eo + sse * t;
        xinc = xincl + ssi * t;
        // A negative inclination is flipped, and node and perigee are turned by π, which describes
        // the same orbit with a positive inclination.
        if (xinc < 0.0) {
            xinc = -xinc;
            xnodes += Math.PI;
            omgasm -= Math.PI;
        }
        // Without resonance only the secular terms apply, and xn stays the xnodp that propagate
        // set.
        if (!iresfl)
            return;
        /* Integrate in 720 minute steps from epoch, or from the last time reached */
        while (atime != 0.0 && (t >= 0.0) == (atime >= 0.0) && Math.abs(t) < Math.abs(atime))
            integrate(t >= 0.0 ? -720.0 : 720.0);
        // Restarts at epoch when nothing has been integrated yet or t lies on the other side of
        // epoch from atime. Otherwise the loop above has already stepped back while t was nearer
        // epoch than atime.
        if (atime == 0.0 || (t >= 0.0) != (atime >= 0.0)) {
            atime = 0.0;
            xni = xnq;
            xli = xlamo;
        }
        // Example: a first call with t = 2000 restarts at 0, steps to 720 and 1440 and leaves ft =
        // 560; a later call with t = 1000 steps back once to 720 and leaves ft = 280.
        while (Math.abs(t - atime) >= 720.0)
            integrate(t > 0.0 ? 720.0 : -720.0);
        // The remaining ft minutes, always under 720, are covered by a second-order Taylor step
        // from the rates at atime; xn then stands in for the mean motion in propagate.
        double ft = t - atime;
        dotTerms();
        xn = xni + xndot * ft + xnddt * ft * ft * 0.5;
        double xl = xli + xldot * ft + xndot * ft * ft * 0.5;
        // temp brings in sidereal time at t. The synchronous case subtracts omgasm, and the 12
        // hour case takes node and sidereal time twice, undoing how xlamo was formed.
        double temp = -xnodes + thgr + t * thdt;
        xll = isynfl ? xl - omgasm + temp : xl + temp + temp;
    }

    /**
     * One step of delt minutes (±720): rates are taken at the current xli and atime, then both
     * values advance to second order. 259200 is 720²/2, so the same factor serves either sign of
     * delt.
     */
    private void integrate(double delt) {
        dotTerms();
        xli += xldot * delt + xndot * 259200.0;
        xni += xndot * delt + xnddt * 259200.0;
        atime += delt;
    }

    /**
     * xndot is the mean motion's rate at the current xli; the 12 hour case also needs the argument
     * of perigee advanced to atime.
     */
    private void dotTerms() {
        if (isynfl) {
            xndot = del1 * Math.sin(xli - 0.13130908) + del2 * Math.sin(2.0 * (xli - 2.8843198)) + del3 * Math.sin(3.0 * (xli - 0.37448087));
            xnddt = del1 * Math.cos(xli - 0.13130908) + 2.0 * del2 * Math.cos(2.0 * (xli - 2.8843198)) + 3.0 * del3 * Math.cos(3.0 * (xli - 0.37448087));
        } else {
            double xomi = omegaq + omgdot * atime, x2omi = xomi + xomi, x2li = xli + xli;
            final double g22 = 5.7686396, g32 = 0.95240898, g44 = 1.8014998, g52 = 1.0508330, g54 = 4.4108898;
            xndot = d2201 * Math.sin(x2omi + xli - g22) + d2211 * Math.sin(xli - g22) + d3210 * Math.sin(xomi + xli - g32)
                    + d3222 * Math.sin(-xomi + xli - g32) + d4410 * Math.sin(x2omi + x2li - g44) + d4422 * Math.sin(x2li - g44)
                    + d5220 * Math.sin(xomi + xli - g52) + d5232 * Math.sin(-xomi + xli - g52) + d5421 * Math.sin(xomi + x2li - g54)
                    + d5433 * Math.sin(-xomi + x2li - g54);
            xnddt = d2201 * Math.cos(x2omi + xli - g22) + d2211 * Math.cos(xli - g22) + d3210 * Math.cos(xomi + xli - g32)
                    + d3222 * Math.cos(-xomi + xli - g32) + d5220 * Math.cos(xomi + xli - g52) + d5232 * Math.cos(-xomi + xli - g52)
                    + 2.0 * (d4410 * Math.cos(x2omi + x2li - g44) + d4422 * Math.cos(x2li - g44) + d5421 * Math.cos(xomi + x2li - g54)
                    + d5433 * Math.cos(-xomi + x2li - g54));
        }
        // xldot is the resonance angle's rate; xnddt is multiplied by it because the sums above
        // differentiate only with respect to xli.
        xldot = xni + xfact;
        xnddt *= xldot;
    }

    /** Lunar and solar periodics (the report's DPPER), on em, xinc, omgasm, xnodes and xll. */
    private void dpper(double t) {
        // Taken before pinc is added below, so the low-inclination branch works with the
        // inclination that dpsec produced.
        double sinis = Math.sin(xinc), cosis = Math.cos(xinc);
        // Recomputed only when t has moved 30 minutes or more since the last evaluation; otherwise
        // the stored pe, pinc, pl and the sgh and sh sums are reused.
        if (Math.abs(savtsn - t) >= 30.0) {
            savtsn = t;
            // These rates equal the zn values dpinit used for the sun and the moon, so each pair
            // must change together.
            double[] solar = periodics(zmos + 1.19459e-5 * t, 0.01675);
            double[] lunar = periodics(zmol + 1.5835218e-4 * t, 0.05490);
            // Solar sums use the coefficients dpinit saved after its first pass, and lunar sums
            // use the ee2..xh3 values left by its second pass.
            double ses = se2 * solar[0] + se3 * solar[1], sel = ee2 * lunar[0] + e3 * lunar[1];
            double sis = si2 * solar[0] + si3 * solar[1], sil = xi2 * lunar[0] + xi3 * lunar[1];
            double sls = sl2 * solar[0] + sl3 * solar[1] + sl4 * solar[2], sll = xl2 * lunar[0] + xl3 * lunar[1] + xl4 * lunar[2];
            sghs = sgh2 * solar[0] + sgh3 * solar[1] + sgh4 * solar[2];
            sghl = xgh2 * lunar[0] + xgh3 * lunar[1] + xgh4 * lunar[2];
            shs = sh2 * solar[0] + sh3 * solar[1];
            shl = xh2 * lunar[0] + xh3 * lunar[1];
            pe = ses + sel;
            pinc = sis + sil;
            pl = sls + sll;
        }
        double pgh = sghs + sghl, ph = shs + shl;
        xinc += pinc;
        em += pe;
        // At 0.2 rad epoch inclination or more the perturbations are added directly, with ph
        // divided by sin i at epoch; the branch below uses ph without that division.
        if (xqncl >= 0.2) {
            ph /= sinio;
            omgasm += pgh - cosio * ph;
            xnodes += ph;
            xll += pl;
            return;
        }
        /* Lyddane's modification for low inclinations */
        double sinok = Math.sin(xnodes), cosok = Math.cos(xnodes);
        double alfdp = sinis * sinok + ph * cosok + pinc * cosis * sinok;
        double betdp = sinis * cosok - ph * sinok + pinc * cosis * cosok;
        double xls = xll + omgasm + cosis * xnodes + pl + pgh - pinc * xnodes * sinis;
        // The perturbed node comes from atan2 of the rotated components, and omgasm is then set to
        // whatever completes the longitude xls.
        xnodes = fmod2p(Math.atan2(alfdp, betdp));
        xll += pl;
        omgasm = xls - xll - Math.cos(xinc) * xnodes;
    }

    /** F2, F3 and sin f of one body's periodics, from its mean anomaly and eccentricity. */
    private static double[] periodics(double zm, double ze) {
        double zf = zm + 2.0 * ze * Math.sin(zm), sinzf = Math.sin(zf);
        return new double[]{0.5 * sinzf * sinzf - 0.25, -0.5 * sinzf * Math.cos(zf), sinzf};
    }

    /** Azimuth, elevation (degrees), range (km) and range rate (km/s) of a point from the observer. */
    private double[] look(double[] p, double[] v, double theta) {
        // Range is the length of the observer-to-point vector. Range rate is the relative velocity
        // projected on that line, so it is positive when the point recedes, and with v null it
        // stays 0.
        double lat = obs_geodetic_lat;
        double[] rg = new double[3];
        double rate = 0;
        for (int i = 0; i < 3; i++)
            rg[i] = p[i] - obsPos[i];
        double range = Math.sqrt(rg[0] * rg[0] + rg[1] * rg[1] + rg[2] * rg[2]);
        if (v != null)
            for (int i = 0; i < 3; i++)
                rate += (v[i] - obsVel[i]) * rg[i] / range;
        // south, east and zenith express that vector in the observer's horizon frame, from
        // geodetic latitude and local sidereal time theta.
        double sinLat = Math.sin(lat), cosLat = Math.cos(lat), sinT = Math.sin(theta), cosT = Math.cos(theta);
        double south = sinLat * cosT * rg[0] + sinLat * sinT * rg[1] - cosLat * rg[2];
        double east = -sinT * rg[0] + cosT * rg[1];
        double zenith = cosLat * cosT * rg[0] + cosLat * sinT * rg[1] + sinLat * rg[2];
        // Azimuth counts from north toward east: a point due east has south 0 and east > 0, so
        // atan2 gives 90°.
        double az = Math.atan2(east, -south);
        return new double[]{fmod2p(az) / deg2rad, Math.asin(zenith / range) / deg2rad, range, rate};
    }

    /** The observer's position and velocity at a day number; returns the local sidereal time. */
    private double observer(double time) {
        // Adds the longitude in radians (east positive) to Greenwich sidereal time. The ellipsoid
        // point is then turned by theta into the frame that pos uses.
        double theta = fmod2p(gmst(time) + obs_geodetic_lon);
        double sinLat = Math.sin(obs_geodetic_lat);
        // f(f - 2) equals -e², so c is 1/sqrt(1 - e² sin² lat); sq scales it by (1 - f)² for the
        // polar component.
        double c = 1.0 / Math.sqrt(1.0 + flattening * (flattening - 2.0) * sinLat * sinLat);
        double sq = (1.0 - flattening) * (1.0 - flattening) * c;
        double achcp = (xkmper * c + obs_geodetic_alt) * Math.cos(obs_geodetic_lat);
        obsPos[0] = achcp * Math.cos(theta);
        obsPos[1] = achcp * Math.sin(theta);
        obsPos[2] = (xkmper * sq + obs_geodetic_alt) * sinLat;
        // Earth rotation in rad/s, so obsVel comes out in km/s like vel.
        double w = 7.292115e-5;
        obsVel[0] = -w * obsPos[1];
        obsVel[1] = w * obsPos[0];
        obsVel[2] = 0;
        return theta;
    }

    /**
     * Needs PreCalc to have run and daynum to be set; propagate takes minutes since epoch, so half
     * a day after epoch is 720.
     */
    public void Calc() {
        propagate((daynum - epoch) * xmnpda);
        double theta = observer(daynum);
        double[] la = look(pos, vel, theta);
        sat_azi = la[0];
        sat_ele = la[1];
        sat_range = la[2];
        sat_range_rate = la[3];

        /* Geodetic altitude above the ellipsoid */
        double r = Math.sqrt(pos[0] * pos[0] + pos[1] * pos[1]), e2 = flattening * (2.0 - flattening);
        // Iterates geodetic latitude from the geocentric start until a step changes it by less
        // than 1e-10 rad; sat_alt is then the height above the ellipsoid.
        double lat = Math.atan2(pos[2], r), phi, c;
        do {
            phi = lat;
            c = 1.0 / Math.sqrt(1.0 - e2 * Math.sin(phi) * Math.sin(phi));
            lat = Math.atan2(pos[2] + xkmper * c * e2 * Math.sin(phi), r);
        } while (Math.abs(lat - phi) >= 1e-10);
        sat_alt = r / Math.cos(lat) - xkmper * c;

        /* The sun, and whether the earth hides it from the satellite */
        double[] sun = sun(daynum);
        // Only the elevation is used, and look ignores velocity when it is null.
        sun_ele = look(sun, null, theta)[1];
        double[] ds = new double[3];
        double rs = 0, d = 0, dot = 0;
        // ds points from the satellite to the sun, and dot accumulates -pos·ds, so dot / (rs·d) is
        // the cosine of the angle between the directions to the earth's centre and to the sun.
        for (int i = 0; i < 3; i++) {
            ds[i] = sun[i] - pos[i];
            rs += pos[i] * pos[i];
            d += ds[i] * ds[i];
            dot -= pos[i] * ds[i];
        }
        rs = Math.sqrt(rs);
        d = Math.sqrt(d);
        double earthSize = Math.asin(xkmper / rs), sunSize = Math.asin(696000.0 / d);
        // earthSize and sunSize are angular radii seen from the satellite, with 696000 km for the
        // sun. eclipse_depth is non-negative only when the sun's disc lies inside the earth's.
        eclipse_depth = earthSize - sunSize - Math.acos(dot / (rs * d));
        sat_sun_status = (earthSize >= sunSize && eclipse_depth >= 0) ? 0 : 1;
    }

    /** The sun's geocentric position in km, by the Astronomical Almanac's low precision formulae. */
    static double[] sun(double time) {
        // n counts days from J2000.0 (Julian date 2451545.0). g is the sun's mean anomaly, lambda
        // its ecliptic longitude and r its distance in AU turned into km.
        double n = time + jd1980 - 2451545.0;
        double g = (357.528 + 0.9856003 * n) * deg2rad;
        double lambda = (280.460 + 0.9856474 * n + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g)) * deg2rad;
        double eps = (23.439 - 0.0000004 * n) * deg2rad;
        double r = (1.00014 - 0.01671 * Math.cos(g) - 0.00014 * Math.cos(2 * g)) * 149597870.7;
        // Rotates ecliptic longitude by the obliquity eps into equatorial x, y, z.
        return new double[]{r * Math.cos(lambda), r * Math.cos(eps) * Math.sin(lambda), r * Math.sin(eps) * Math.sin(lambda)};
    }

    public void FindMoon(double daynum) {
        // t is Julian centuries from J2000.0. lambda and beta are ecliptic longitude and latitude
        // in degrees, and parallax gives the distance as r = xkmper / sin(parallax).
        double t = (daynum + jd1980 - 2451545.0) / 36525.0;
        double lambda = 218.32 + 481267.881 * t + 6.29 * sind(135.0 + 477198.87 * t) - 1.27 * sind(259.3 - 413335.36 * t)
                + 0.66 * sind(235.7 + 890534.22 * t) + 0.21 * sind(269.9 + 954397.74 * t)
                - 0.19 * sind(357.5 + 35999.05 * t) - 0.11 * sind(186.5 + 966404.03 * t);
        double beta = 5.13 * sind(93.3 + 483202.02 * t) + 0.28 * sind(228.2 + 960400.89 * t)
                - 0.28 * sind(318.3 + 6003.15 * t) - 0.17 * sind(217.6 - 407332.21 * t);
        double parallax = 0.9508 + 0.0518 * cosd(135.0 + 477198.87 * t) + 0.0095 * cosd(259.3 - 413335.36 * t)
                + 0.0078 * cosd(235.7 + 890534.22 * t) + 0.0028 * cosd(269.9 + 954397.74 * t);
        double r = xkmper / sind(parallax), l = cosd(beta) * cosd(lambda), m = cosd(beta) * sind(lambda);
        // The fixed cos/sin pair rotates the ecliptic direction about the x axis into the
        // equatorial frame that look expects.
        double[] moon = {r * l, r * (0.9175 * m - 0.3978 * sind(beta)), r * (0.3978 * m + 0.9175 * sind(beta))};
        // observer(daynum) runs before look's body, so look sees the observer at this time; it
        // also overwrites the observer buffers that Calc left.
        double[] la = look(moon, null, observer(daynum));
        moon_az = la[0];
        moon_el = la[1];
    }

    private static double sind(double deg) {
        return Math.sin(deg * deg2rad);
    }

    private static double cosd(double deg) {
        return Math.cos(deg * deg2rad);
    }

    /** 1 when the orbit's inclination and apogee can bring the satellite above qth_stnlat's horizon. */
    public int AosHappens() {
        // Retrograde inclinations are folded, so 98° counts as 82°.
        double lin = sat_incl >= 90.0 ? 180.0 - sat_incl : sat_incl;
        // Semi-major axis in km from Kepler's third law, with GM 398600.8 km³/s² and the mean
        // motion in rad/s. Example: 15.5 rev/day at eccentricity 0 gives about 6795 km and a reach
        // of acos(6378.135/6795) ≈ 20.2°. With a 51.6° inclination the sum is 71.8°, so any
        // observer within 71.8° of the equator gets 1.
        double sma = Math.cbrt(398600.8 * Math.pow(86400.0 / (twopi * sat_meanmo), 2));
        double apogee = sma * (1.0 + sat_eccn);
        return Math.acos(xkmper / apogee) + lin * deg2rad > Math.abs(qth_stnlat * deg2rad) ? 1 : 0;
    }

    /** 1 when the mean motion, rising by twice the drag term a day since epoch, reached 16.666666 rev/day by time (0.0: now). */
    public int Decayed(double time) {
        if (time == 0.0)
            time = CurrentDaynum();
        // The epoch as a day number, built the same way PreCalc builds epoch.
        double satepoch = yearStart(fullYear(sat_year)) + sat_refepoch;
        // Example: from 15.5 rev/day with drag 0.0005, the limit is reached 1.166666 / 0.001 ≈
        // 1166.7 days after epoch. With drag 0 the quotient is infinite, so a mean motion below
        // 16.666666 never counts as decayed.
        return satepoch + (16.666666 - sat_meanmo) / (2.0 * Math.abs(sat_drag)) < time ? 1 : 0;
    }

    public int Geostationary() {
        // True when sat_meanmo lies strictly within 0.0002 rev/day of 1.0027.
        return Math.abs(sat_meanmo - 1.0027) < 0.0002 ? 1 : 0;
    }

    public double FindAOS() {
        // A result of 0.0 means no AOS: the orbit cannot rise here, stays fixed in the sky, has
        // decayed by daynum, or no rise comes within 30 days.
        if (AosHappens() == 0 || Geostationary() == 1 || Decayed(daynum) == 1)
            return 0.0;
        double limit = daynum + 30.0;
        // Seeking the set first means a satellite already up is followed down, so the result is
        // the start of the next pass. Both searches share one 30 day limit, and on success daynum
        // and every Calc result refer to the rise.
        if (stepUntil(false, limit) && stepUntil(true, limit))
            return daynum;
        return 0.0;
    }

    public double FindLOS2() {
        // If the satellite is already below the horizon, daynum stays as it was; if the limit
        // passes first, the daynum reached is returned anyway.
        stepUntil(false, daynum + 30.0);
        return daynum;
    }

    /**
     * Steps daynum on until the satellite is above (or below) the horizon, then narrows the
     * crossing to a second. Each step is the least time the satellite needs to cover the central
     * angle to its footprint's widest (or narrowest) edge, and at least a minute. False when
     * limit passes first.
     */
    private boolean stepUntil(boolean above, double limit) {
        Calc();
        // rate is in rad/min and bounds how fast the central angle between satellite and observer
        // can change: the angular speed at perigee plus the earth's rotation.
        double rate = xnodp * Math.pow(1.0 + eo, 2) / Math.pow(1.0 - eo * eo, 1.5) + thdt;
        double ro = Math.sqrt(obsPos[0] * obsPos[0] + obsPos[1] * obsPos[1] + obsPos[2] * obsPos[2]);
        // The central angle from the observer to the horizon footprint's edge, for the satellite
        // at apogee when seeking a rise or at perigee when seeking a set.
        double edge = Math.acos(ro / (aodp * (above ? 1.0 + eo : 1.0 - eo) * xkmper));
        double before = daynum;
        while ((sat_ele >= 0.0) != above) {
            // The limit is checked only before each step, so daynum can end one step past it.
            if (daynum > limit)
                return false;
            double rs = Math.sqrt(pos[0] * pos[0] + pos[1] * pos[1] + pos[2] * pos[2]);
            double psi = Math.acos((pos[0] * obsPos[0] + pos[1] * obsPos[1] + pos[2] * obsPos[2]) / (rs * ro));
            // The remaining angle, less a 0.01 rad margin, divided by rate gives the step in
            // minutes. Gaps below one minute's travel take a one minute step, and dividing by
            // xmnpda turns minutes into days.
            double gap = (above ? psi - edge : edge - psi) - 0.01;
            before = daynum;
            daynum += (gap > rate ? gap / rate : 1.0) / xmnpda;
            Calc();
        }
        double after = daynum;
        // Bisection keeps before on the wrong side and after on the wanted side until they are
        // within one second (1/86400 day); when no step was taken both are equal and the loop is
        // skipped.
        while (after - before > 1.0 / 86400.0) {
            daynum = (before + after) / 2.0;
            Calc();
            if ((sat_ele >= 0.0) == above)
                after = daynum;
            else
                before = daynum;
        }
        // Ending on after leaves daynum and every Calc result on the wanted side of the horizon.
        daynum = after;
        Calc();
        return true;
    }

    public String Daynum2String(double daynum) {
        // Undoes CurrentDaynum's shift, giving milliseconds since the Unix epoch rounded to the
        // nearest millisecond.
        Date date = new Date(Math.round((daynum + 3651.0) * 86400000.0));
        // Produces short weekday, two-digit day, short month, two-digit year and HH:MM:SS, in the
        // default time zone and locale, without fractions of a second.
        return String.format("%1$ta %1$td%1$tb%1$ty %1$tH:%1$tM:%1$tS", date);
    }
}
