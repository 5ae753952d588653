/*
 * Runs a single-screen satellite tracker: it loads the observer position, the selected satellite's
 * element lines and the rotator address from shared preferences, and feeds them into a
 * SharedFunctions instance that does the orbit maths. Every four seconds, a timer on the UI thread
 * recomputes the satellite position, visibility, Doppler figures and next pass. While the tracker
 * toggle is on, it sends azimuth and elevation to the rotator as HTTP GET requests through a
 * shared Volley queue. Four menu buttons switch between layouts. Saving settings, or picking a
 * satellite from the searchable database list, writes preferences and restarts the process so
 * onCreate reads them again.
 */
package lannolin.tracker.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity implements Runnable {
    /**
     * Name of the private preferences file that onCreate, the save button and fetchCelestrak all
     * read or write.
     */
    final String SATTRACK_SETTINGS = "SattrackSettings";

    /**
     * TLE1 holds the satellite name line and TLE2 and TLE3 the two element lines, as the defaults
     * and the list-click copy show.
     */
    private String TLE1;
    private String TLE2;
    private String TLE3;
    private String SatIP;
    /**
     * Rotator address used as the prefix of every /tracker request; it always mirrors SatIP after
     * loading or saving.
     */
    private String BASE_URL = "";
    private TextView AosInfo;
    private TextView SatAz;
    private TextView SatEl;
    private TextView SatDetails;
    /**
     * Initial values only; onCreate overwrites them from preferences, whose own defaults differ
     * slightly.
     */
    private float latitude = 59.326F;
    private float longitude = 17.8419F;
    private int altitude = 100;
    private Timer timer;
    // One queue for all requests, so its worker threads are started once.
    private RequestQueue queue;
    private NumberPicker pickAzimuth;
    private NumberPicker pickElevation;
    private Button saveSettings;
    private Button ctrlButton;

    private Button refreshTLE;

    private EditText latInput, longInput, altInput, tle1Input, tle2Input, tle3Input, rotorUri;
    private ToggleButton toggle_tracker;
    private Button menuitem1;
    private Button menuitem3;
    private Button menuitem4;
    private Button menuitem5;
    private AppUpdateManager appUpdateManager;

    ListView listView;
    SimpleCursorAdapter adapter;

    SearchView searchView;

    /**
     * Static fields belong to the class, so they survive activity recreation within one process;
     * doRestart ends the process, which resets them.
     */
    static String infoString;
    static int length;
    static double uplink_start;
    static double uplink_end;
    static double downlink_start;
    static double downlink_end;
    static double shift;
    static double downlink;
    static double uplink;
    static int polarity;
    static double loss;
    static double doppler100;
    static double dopp;
    static double delay;
    static double oldtime;
    static int oldaz;
    static int oldel;
    static String old_visibility;
    static int aos_alarm;
    static int los_alarm;
    static int eclipse_alarm;
    static double lostime;
    static double aoslos;
    static double nextaos;
    static int comsat;
    static String command;
    static int tshift;
    static int bshift;
    static String plusSign;
    static int ans;
    static int xponder;
    static long lasttime;
    static int aoshappens;
    static int geostationary;
    static int decayed;
    static long newtime;
    String AosString;
    public String rotatorErrorCode = "";
    /**
     * Satellite database behind the search list; it is queried for the cursor and refreshed after
     * a download.
     */
    final DatabaseTable db = new DatabaseTable(this);

    /**
     * Earth radius in km and miles per km, used for the footprint in runCalculations.
     */
    final double xkmper = 6378.137;
    final double km2mi = 0.621371;
    /**
     * Position from the previous tick, used to measure how far the satellite moved in four
     * seconds.
     */
    private double last_ele;
    private double last_azi;
    /**
     * Last whole-degree angles actually sent to the rotator; both start at 0.
     */
    private int last_sent_azi;
    private int last_sent_ele;
    /**
     * Set true on any tick where tracking is not active, and cleared when a request fails or the
     * rotator reports an error.
     */
    boolean conn_status = false;

    SharedFunctions sf = new SharedFunctions();

    /**
     * Truncates toward zero through an int cast rather than rounding: (1.239, 2) gives 123, so
     * 1.23, and -1.239 gives -1.23. Products beyond the int range saturate at Integer.MAX_VALUE or
     * MIN_VALUE.
     */
    public double roundToDecimals(double d, int c) {
        int temp = (int) (d * Math.pow(10, c));
        return ((double) temp) / Math.pow(10, c);
    }

    public static String ltrim(String source, String toTrim) {
        return source.length() >= toTrim.length() &&
                source.substring(0, toTrim.length()).equalsIgnoreCase(toTrim) ?
                source.substring(toTrim.length()) :
                source;
    }

    public static String rtrim(String source, String toTrim) {
        return source.substring(source.length()- toTrim.length()).equalsIgnoreCase(toTrim) ?
                source.substring(0, source.length() - toTrim.length()) :
                source;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.main);

        // Keeps the display awake while the activity is visible, so the four-second updates stay
        // on screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        appUpdateManager = AppUpdateManagerFactory.create(this);
        InAppUpdate.setImmediateUpdate(appUpdateManager, MainActivity.this);

        // Missing keys fall back to a Stockholm-area position, the ISS elements and a local
        // rotator address.
        SharedPreferences sattrackSettings = getSharedPreferences(SATTRACK_SETTINGS, Context.MODE_PRIVATE);
        latitude = sattrackSettings.getFloat("latitude", 59.3275F);
        longitude = sattrackSettings.getFloat("longitude", 18.0521F);
        altitude = sattrackSettings.getInt("altitude", 100);
        TLE1 = sattrackSettings.getString("TLE1", "ISS (ZARYA)");
        TLE2 = sattrackSettings.getString("TLE2", "1 25544U 98067A   22244.27927439  .00006377  00000+0  11961-3 0  9990");
        TLE3 = sattrackSettings.getString("TLE3", "2 25544  51.6447 319.6158 0003002 183.9707 278.0678 15.50000572356986");
        SatIP = sattrackSettings.getString( "SatIP", "http://192.168.4.1");
        String KeplersDate = sattrackSettings.getString( "KeplersDate", "never");

        // Only the number fields are converted; the text fields show the stored strings as they
        // are.
        BASE_URL = SatIP;

        latInput  = findViewById(R.id.editText3);
        longInput = findViewById(R.id.editText4);
        altInput  = findViewById(R.id.editText5);
        tle1Input = findViewById(R.id.editText_tle1);
        tle2Input = findViewById(R.id.editText_tle2);
        tle3Input = findViewById(R.id.editText_tle3);
        rotorUri  = findViewById(R.id.editText_uri);
        latInput.setText(String.valueOf(latitude));
        longInput.setText(String.valueOf(longitude));
        altInput.setText(String.valueOf(altitude));
        tle1Input.setText(String.valueOf(TLE1));
        tle2Input.setText(String.valueOf(TLE2));
        tle3Input.setText(String.valueOf(TLE3));
        rotorUri.setText(String.valueOf(SatIP));

        TextView keplerTimestamp = findViewById(R.id.keplerTimestamp);
        keplerTimestamp.setText("Last update " + KeplersDate);

        toggle_tracker = findViewById(R.id.toggle_tracker);

        // The four menu buttons each show one layout and hide the other four, including mapLayout,
        // which no button shows; the active button is drawn lighter (0xFF555555) than the rest
        // (0xFF111111).
        menuitem1 = findViewById(R.id.menu1);
        menuitem1.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        findViewById(R.id.mainLayout).setVisibility(View.VISIBLE);
                        findViewById(R.id.mapLayout).setVisibility(View.GONE);
                        findViewById(R.id.ctrlLayout).setVisibility(View.GONE);
                        findViewById(R.id.keplersLayout).setVisibility(View.GONE);
                        findViewById(R.id.settingsLayout).setVisibility(View.GONE);
                        menuitem1.setBackgroundColor(0xFF555555);
                        menuitem3.setBackgroundColor(0xFF111111);
                        menuitem4.setBackgroundColor(0xFF111111);
                        menuitem5.setBackgroundColor(0xFF111111);
                        break;
                }
                // Returning false leaves the touch unconsumed, so the button's normal press
                // handling still runs.
                return false;
            }
        });

        menuitem3 = findViewById(R.id.menu3);
        menuitem3.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        findViewById(R.id.mainLayout).setVisibility(View.GONE);
                        findViewById(R.id.mapLayout).setVisibility(View.GONE);
                        findViewById(R.id.ctrlLayout).setVisibility(View.VISIBLE);
                        findViewById(R.id.keplersLayout).setVisibility(View.GONE);
                        findViewById(R.id.settingsLayout).setVisibility(View.GONE);
                        menuitem1.setBackgroundColor(0xFF111111);
                        menuitem3.setBackgroundColor(0xFF555555);
                        menuitem4.setBackgroundColor(0xFF111111);
                        menuitem5.setBackgroundColor(0xFF111111);
                        break;
                }
                return false;
            }
        });

        menuitem4 = findViewById(R.id.menu4);
        menuitem4.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        findViewById(R.id.mainLayout).setVisibility(View.GONE);
                        findViewById(R.id.mapLayout).setVisibility(View.GONE);
                        findViewById(R.id.ctrlLayout).setVisibility(View.GONE);
                        findViewById(R.id.keplersLayout).setVisibility(View.VISIBLE);
                        findViewById(R.id.settingsLayout).setVisibility(View.GONE);
                        menuitem1.setBackgroundColor(0xFF111111);
                        menuitem3.setBackgroundColor(0xFF111111);
                        menuitem4.setBackgroundColor(0xFF555555);
                        menuitem5.setBackgroundColor(0xFF111111);
                        break;
                }
                return false;
            }
        });

        menuitem5 = findViewById(R.id.menu5);
        menuitem5.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        findViewById(R.id.mainLayout).setVisibility(View.GONE);
                        findViewById(R.id.mapLayout).setVisibility(View.GONE);
                        findViewById(R.id.ctrlLayout).setVisibility(View. GONE);
                        findViewById(R.id.keplersLayout).setVisibility(View.GONE);
                        findViewById(R.id.settingsLayout).setVisibility(View.VISIBLE);
                        menuitem1.setBackgroundColor(0xFF111111);
                        menuitem3.setBackgroundColor(0xFF111111);
                        menuitem4.setBackgroundColor(0xFF111111);
                        menuitem5.setBackgroundColor(0xFF555555);
                        break;
                }
                return false;
            }
        });

        // Saving persists every field and restarts the app, because the orbit setup happens only
        // in onCreate.
        saveSettings = findViewById(R.id.button_save);
        saveSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeKeyboard();
                // The fields must hold valid numbers. Otherwise an error is shown and nothing is
                // saved.
                try {
                    latitude = Float.parseFloat(latInput.getText().toString());
                    longitude = Float.parseFloat(longInput.getText().toString());
                    altitude = Integer.parseInt(altInput.getText().toString());
                } catch(NumberFormatException e) {
                    toast("Error! "+ e);
                    return;
                }
                // The text fields are taken as entered; a bad element line surfaces only after the
                // restart, in setSatellite.
                TLE1 = tle1Input.getText().toString();
                TLE2 = tle2Input.getText().toString();
                TLE3 = tle3Input.getText().toString();
                SatIP = rotorUri.getText().toString();

                // This guard keeps rtrim from getting a string shorter than its suffix, and only
                // longer addresses lose a trailing slash.
                if(SatIP.length() > 7) {
                    SatIP = rtrim(SatIP, "/");
                }
                BASE_URL = SatIP;

                SharedPreferences sattrackSettings = getSharedPreferences(SATTRACK_SETTINGS, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sattrackSettings.edit();
                editor.putFloat("latitude", latitude);
                editor.putFloat("longitude", longitude);
                editor.putInt("altitude", altitude);
                editor.putString("TLE1", TLE1);
                editor.putString("TLE2", TLE2);
                editor.putString("TLE3", TLE3);
                editor.putString("SatIP", SatIP);
                // apply writes asynchronously. The 800 ms pause on the UI thread before restarting
                // gives the write and the toast time to happen before System.exit.
                editor.apply();
                toast("Restarting app");
                try {
                    Thread.sleep(800);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                doRestart(getApplicationContext());
            }
        });
        // Azimuth picker values 0–35 times 10 cover 0–350 degrees, and elevation values 0–18 times
        // 5 cover 0–90 degrees.
        pickAzimuth      = findViewById(R.id.PickAzimuth);
        pickElevation    = findViewById(R.id.PickElevation);
        setDividerColor(pickElevation, Color.GRAY);
        setDividerColor(pickAzimuth, Color.GRAY);
        NumberPicker.Formatter azFormatter = new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                return "" + (i*10);
            }
        };
        pickAzimuth.setFormatter(azFormatter);
        NumberPicker.Formatter eleFormatter = new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                return "" + (i*5);
            }
        };
        pickElevation.setFormatter(eleFormatter);
        pickAzimuth.setMaxValue(35);
        pickAzimuth.setMinValue(0);
        pickElevation.setMaxValue(18);
        pickElevation.setMinValue(0);

        // Sends the picker angles once on release. For example, azimuth value 12 and elevation 9
        // request /tracker?el=45&az=120.
        ctrlButton = findViewById(R.id.btnManualCtrl);
        ctrlButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        int azInt = pickAzimuth.getValue();
                        int eleInt = pickElevation.getValue();
                        azInt  = azInt * 10;
                        eleInt = eleInt *5;
                        toast("Sending directions to Lannolin");
                        requestData(BASE_URL + "/tracker?el="+eleInt+"&az="+azInt);
                        break;
                }
                return false;
            }
        });

        // A latitude or longitude out of range falls back to the fixed defaults, and a zero or
        // negative altitude falls back to 1.
        if (altitude > 0)
            sf.qth_stnalt = roundToDecimals(altitude, 4);
        else 
            sf.qth_stnalt = 1;

        if (Math.abs(latitude) <= 90)
            sf.qth_stnlat = latitude;
        else 
            sf.qth_stnlat = 59.326;

        if (Math.abs(longitude) <= 180)
            sf.qth_stnlon = longitude;
        else 
            sf.qth_stnlon = 17.8419;

        // Converts degrees to radians and altitude from metres to km, so 100 m becomes 0.1.
        sf.obs_geodetic_lat = latitude * SharedFunctions.deg2rad;
        sf.obs_geodetic_lon = longitude * SharedFunctions.deg2rad;
        sf.obs_geodetic_alt = altitude / 1000.0;
        // This check reads whatever orbit state sf already holds before setSatellite fills it in.
        if(sf.Geostationary() == 1)
            SatDetails.setText("\n\nGeostationary satellite, not trackable\n");
        else {
            // Rebuilds the three stored lines into one newline-separated block for the parser.
            String tle_string = TLE1 + "\n" + TLE2 + "\n" + TLE3 + "\n";
            // A saved TLE that does not parse is shown as an error, so the app still starts and
            // the settings can be corrected.
            try {
                // setSatellite also binds SatAz, SatEl, SatDetails and AosInfo. The catch binds
                // them too, so runCalculations has views to write to after a parse failure.
                setSatellite(tle_string);
            } catch(NumberFormatException e) {
                toast("Error! "+ e);
                SatAz = findViewById(R.id.AziText);
                SatEl = findViewById(R.id.EleText);
                SatDetails = findViewById(R.id.SatDetails);
                AosInfo = findViewById(R.id.AosInfo);
            }
        }

        new Thread(this).start();
        // Seeding the last position from sf means the first tick's movement is measured from the
        // start-up state.
        last_azi = sf.sat_azi;
        last_ele = sf.sat_ele;

        searchView = findViewById(R.id.searchView);
        listView = findViewById(R.id.listview);
        final TextView emptyText = findViewById(android.R.id.empty);
        listView.setEmptyView(emptyText);

        // Unfiltered query for all rows; the adapter shows each row's SAT column in R.id.listItem.
        Cursor mCursor = db.query(null, null, null);
        String[] from  = new String[] { "SAT" };
        int to[]       = new int[] { R.id.listItem };
        adapter = new SimpleCursorAdapter(this, R.layout.listview, mCursor, from, to, 0);
        listView.setAdapter(adapter);
        listView.setTextFilterEnabled(true);

        // The filter adds a trailing asterisk, which in SQLite full-text MATCH syntax requests a
        // prefix match.
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            public Cursor runQuery(CharSequence q) {

                if(q != "") {
                    String[] query = {q+"*"};
                    return db.query("SAT MATCH ?", query, null);
                }
                else {
                    return db.query(null, null, null);
                }
            }
        });

        // The search view's close button is looked up through the platform id name; clicking it
        // clears the query and reloads the full list.
        int closeButtonId = searchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);
        ImageView closeButtonImage = searchView.findViewById(closeButtonId);
        closeButtonImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchView.setQuery("", false);
                searchView.clearFocus();
                adapter.getFilter().filter("");
                adapter.notifyDataSetChanged();
            }

        });
        // Both listeners return false, so SearchView still runs its own default handling after
        // filtering.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String userInput) {
                adapter.getFilter().filter("*"+userInput);
                adapter.notifyDataSetChanged();
                return false;
            }
            @Override
            public boolean onQueryTextChange(String userInput) {
                // An emptied query reloads all rows instead of filtering on the wildcard alone.
                if(searchView.getQuery().length() == 0) {
                    adapter.getFilter().filter("");
                    adapter.notifyDataSetChanged();
                    return false;
                }
                adapter.getFilter().filter("*"+userInput);
                adapter.notifyDataSetChanged();
                return false;
            }
        });
        // Copies the clicked row's name and two element lines into the three TLE fields, then
        // clicks save, which stores them and restarts with the new satellite.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SQLiteCursor tempCursor = (SQLiteCursor) parent.getAdapter().getItem(position);

                String tmpSatelliteName = tempCursor.getString(tempCursor.getColumnIndex("SAT"));
                tle1Input.setText(tmpSatelliteName, TextView.BufferType.EDITABLE);
                String tmpSatelliteTle1 = tempCursor.getString(tempCursor.getColumnIndex("TLE1"));
                tle2Input.setText(tmpSatelliteTle1, TextView.BufferType.EDITABLE);
                String tmpSatelliteTle2 = tempCursor.getString(tempCursor.getColumnIndex("TLE2"));
                tle3Input.setText(tmpSatelliteTle2, TextView.BufferType.EDITABLE);
                saveSettings.performClick();
            }
        });

        refreshTLE = findViewById(R.id.btn_refreshTLE);
        refreshTLE.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // The button stays disabled until fetchCelestrak's success path or its timeout or
              // no-connection path re-enables it.
              refreshTLE.setEnabled(false);
              refreshTLE.setBackgroundResource(R.drawable.togglebutton_on);
              emptyText.setText("Downloading, please wait...");
              emptyText.setVisibility(View.VISIBLE);
              fetchCelestrak();
            }
        });

        // The timer thread cannot touch views, so each tick hands runCalculations to the UI
        // thread. The first run has no delay, and later runs follow every 4000 ms.
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        runCalculations();
                    }
                });
            }
        }, 0, 4000);
    }

    /**
     * Schedules the launch intent 100 ms ahead through AlarmManager, then ends the process so the
     * alarm starts a fresh one. Every failure is only logged, and the app keeps running.
     */
    public static void doRestart(Context c) {
        try {
            if (c != null) {
                PackageManager pm = c.getPackageManager();
                if (pm != null) {
                    Intent mStartActivity = pm.getLaunchIntentForPackage(c.getPackageName());
                    if (mStartActivity != null) {
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        int mPendingIntentId = 223344;
                        // FLAG_CANCEL_CURRENT replaces any pending intent already registered under
                        // this request code.
                        PendingIntent mPendingIntent = PendingIntent.getActivity(c, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager mgr = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                        System.exit(0);
                    } else {
                        Log.e("error", "Was not able to restart application, mStartActivity null");
                    }
                } else {
                    Log.e("error", "Was not able to restart application, PM null");
                }
            } else {
                Log.e("error", "Was not able to restart application, Context null");
            }
        } catch (Exception ex) {
            Log.e("error", "Was not able to restart application");
        }
    }

    /**
     * Fills sf's satellite and TLE fields from the parsed element set, binds the readout views,
     * and computes the first pass message.
     */
    private void setSatellite(String user_tle) {
        String[] tle;
        TleManualImport tmi = new TleManualImport();
        // Fields are read by position from the array processTLE returns.
        tle = tmi.processTLE(user_tle);
        sf.sat_name = tle[0];
        // The catalogue number, year and orbit number are parsed outside the inner try, so a bad
        // value there throws NumberFormatException to the caller.
        sf.sat_catnum = Long.parseLong(tle[2]);
        sf.sat_designator =  tle[3];
        sf.sat_year = Integer.parseInt(tle[7]);
        // A parse failure in this block shows a toast and skips the remaining fields, leaving
        // their previous values in sf.
        try {
            sf.sat_refepoch =  Double.parseDouble(tle[8]);
            sf.sat_drag =  Double.parseDouble(tle[9]);
            int bstar_exp = Integer.parseInt(tle[11].substring(tle[11].length()-2));
            // The mantissa is built from the sign, a dot and the five digits, then scaled by the
            // exponent. For example, " 11961-3" becomes .11961 * 10^-3 = 0.00011961.
            sf.sat_bstar = Double.parseDouble(tle[11].charAt(0)+"."+tle[11].substring(1,6)) * Math.pow(10, bstar_exp);
            sf.sat_incl = Double.parseDouble(tle[17]);
            sf.sat_raan =  Double.parseDouble(tle[18]);
            // The element line stores eccentricity without its decimal point, so "0003002" becomes
            // 0.0003002.
            sf.sat_eccn =  Double.parseDouble("0."+tle[19]);
            sf.sat_argper =  Double.parseDouble(tle[20]);
            sf.sat_meanan =  Double.parseDouble(tle[21]);
            sf.sat_meanmo =  Double.parseDouble(tle[22]);
        } catch(NumberFormatException e) {
            toast("Error! "+ e);
        }
        String tmpString = tle[23].trim();
        sf.sat_orbitnum = Long.parseLong(tmpString);
        sf.tle_sat_name=sf.sat_name;
        sf.tle_idesg=sf.sat_designator;
        sf.tle_catnr=(int) sf.sat_catnum;
        // Rebuilds the epoch in its element-line form: year 22 and day 244.27927439 give
        // 22244.27927439.
        sf.tle_epoch=sf.sat_year*1000.0+sf.sat_refepoch;
        sf.tle_xndt2o=sf.sat_drag;
        sf.tle_xndd6o=sf.sat_nddot6;
        sf.tle_bstar=sf.sat_bstar;
        sf.tle_xincl=sf.sat_incl;
        sf.tle_xnodeo=sf.sat_raan;
        sf.tle_eo=sf.sat_eccn;
        sf.tle_omegao=sf.sat_argper;
        sf.tle_xmo=sf.sat_meanan;
        sf.tle_xno=sf.sat_meanmo;
        sf.tle_revnum=(int) sf.sat_orbitnum;

        // The views are bound here because runCalculations and the catch in onCreate both rely on
        // these fields.
        TextView SatellitesSet = findViewById(R.id.SingleTrackText);
        SatAz = findViewById(R.id.AziText);
        SatEl = findViewById(R.id.EleText);
        SatDetails = findViewById(R.id.SatDetails);
        AosInfo = findViewById(R.id.AosInfo);
        if(sf.Geostationary() == 1) {
            SatDetails.setText("\n\nGeostationary satellite " + sf.tle_sat_name +"\n");
        }
        else {
            SatDetails.setText("Crunching the numbers...\n\n");
            SatellitesSet.setText(sf.tle_sat_name + "\n");
        }


        // PreCalc must run after the tle_ fields are set and before any position or pass search.
        sf.PreCalc();
        comsat = 0;
        tshift = 2;
        bshift = -2;

        sf.daynum = sf.CurrentDaynum();

        // These three results are cached in static fields and reused unchanged by every
        // runCalculations tick.
        aoshappens = sf.AosHappens();
        geostationary = sf.Geostationary();
        decayed = sf.Decayed(0.0);

        // Later checks overwrite earlier ones, so the final if/else chain decides the message
        // shown.
        if ((geostationary == 1) && (sf.sat_ele >= 0.0)) {
            AosString = "Satellite orbit is geostationary";
            aoslos = -3651;
        }
        if ((geostationary == 1) && (sf.sat_ele < 0.0)) {
            AosString = "This satellite never reaches AOS";
            aoslos = -3651;
        }
        if ((aoshappens == 0) || (decayed == 1)) {
            AosString = "This satellite never reaches AOS";
            aoslos = -3651;
        }
        // A satellite above the horizon gets a new LOS time only once the previous one has passed,
        // because lostime starts at 0.
        if ((sf.sat_ele > 0.0) && (geostationary == 0) && (decayed == 0) && (sf.daynum > lostime)) {
            lostime = sf.FindLOS2();
            AosString = "Disappears again "+sf.Daynum2String(lostime);
        }
        else if ((sf.sat_ele < 0.0) && (geostationary == 0) && (decayed == 0) && (aoshappens == 1) && (sf.daynum > aoslos)) {
            // Steps 0.003 of a day, about 4.3 minutes, ahead before searching, so FindAOS looks
            // past the current moment.
            sf.daynum += 0.003;
            nextaos = sf.FindAOS();
            AosString = "Next pass "+sf.Daynum2String(nextaos)+" local time";
            aoslos = nextaos;
        }
        else {
            // This else also replaces the three messages above whenever neither pass branch
            // applies.
            AosString = "Error predicting pass time";
        }
        AosInfo.setText(AosString);
    }

    /**
     * Repeats the immediate in-app update check each time the activity returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        InAppUpdate.setImmediateUpdateOnResume(appUpdateManager, MainActivity.this);
    }

    /**
     * super is not called, so Back only hides the keyboard and moves focus; it never closes the
     * activity.
     */
    @Override
    public void onBackPressed() {
        findViewById(R.id.mainLayout).requestFocus();
        closeKeyboard();
    }

    public void run() {
    }

    /**
     * Plays the device's default notification sound; any failure is only printed.
     */
    public void ringtone() {
        try {
            Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notificationSound);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses reflection to find NumberPicker's declared field named mSelectionDivider and replace it
     * with a plain colour drawable. If no field has that name, the picker is left as it is.
     */
    private void setDividerColor(NumberPicker picker, int color) {

        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    pf.set(picker, new ColorDrawable(color));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * Each tick recomputes the position for the current day number, then updates visibility,
     * Doppler, pass text and the readouts, and drives the rotator when tracking is on.
     */
    private void runCalculations() {
        sf.daynum = sf.CurrentDaynum();
       
        /* calculate satellites */
        sf.Calc();

        /* footprint */
        sf.fk = ((Math.acos(xkmper/(xkmper+sf.sat_alt))) * 12756.33);
        // Footprint in km comes from the horizon half-angle acos(R/(R+h)) times the constant. At
        // 420 km altitude: acos(6378.137/6798.137) ≈ 0.3534 rad, about 4508 km, or about 2801 mi.
        sf.fm = (sf.fk * km2mi);

        /* visibility flag */
        if( sf.sat_sun_status == 1) {
            // V means sunlit, above the horizon, with the sun at least 12 degrees below; D is any
            // other sunlit case; N means not sunlit.
            if((sf.sun_ele <= -12) && (sf.sat_ele >= 0))
                sf.visibility = "V";
            else
                sf.visibility = "D";
        }
        else 
            sf.visibility = "N";

        /* Doppler shift */
        doppler100 = (-1.0e8) * (sf.sat_range_rate * 1.0e3 / 2.99792458e8);

        /* Signal delay time */
        delay = (1.0e3) * (sf.sat_range * 1.0e3 / 2.99792458e8);

        // Range rate in km/s over light speed, times -1e8, gives the Doppler shift in Hz at 100
        // MHz. For example, -7 km/s gives about +2335 Hz. Range in km gives delay in ms, so 1000
        // km is about 3.34 ms.
        if(sf.sat_ele >= 0) {
            if (eclipse_alarm == 0) {
                if(Math.abs(sf.eclipse_depth) < 0.015)
                    oldtime = sf.CurrentDaynum();
            }
            // The refresh interval grows with altitude: at 400 km it is 20 × 3e-5 = 6e-4 of a day,
            // about 52 s. A negative range rate (closing) gives "+".
            if(sf.CurrentDaynum()-oldtime > Math.sqrt(sf.sat_alt)*3e-05) {
                infoString="3";
                if (sf.sat_range_rate < 0)
                    sf.approaching = "+";
                if (sf.sat_range_rate > 0)
                    sf.approaching = "-";
                oldtime = sf.CurrentDaynum();
                old_visibility = sf.visibility;
            }
            if(sf.sat_ele <= 1 && sf.approaching == "-") {
                infoString="4";
                oldtime = sf.CurrentDaynum();
            }
        }
        else {
            // Below the horizon, the LOS time and the alarms reset, so the next pass computes a
            // fresh LOS.
            infoString = "bh";
            lostime = 0.0;
            los_alarm = 0;
            eclipse_alarm = 0;
       }
       // The moon position is updated every tick for the same day number as the satellite.
       sf.FindMoon(sf.daynum);


       // Same pass logic as setSatellite but without the final else, so a tick where neither
       // branch applies keeps the previous message.
       if ((geostationary == 1) && (sf.sat_ele >= 0.0)) {
           AosString = "Satellite orbit is geostationary";
           aoslos = -3651;
       }
       if ((geostationary == 1) && (sf.sat_ele < 0.0)) {
           AosString = "This satellite never reaches AOS";
           aoslos = -3651;
       }
       if ((aoshappens == 0) || (decayed == 1)) {
           AosString = "This satellite never reaches AOS";
           aoslos = -3651;
       }
       if ((sf.sat_ele > 0.0) && (geostationary == 0) && (decayed == 0) && (sf.daynum > lostime)) {
           lostime = sf.FindLOS2();
           AosString = "Disappears again "+sf.Daynum2String(lostime);
       }
       else if ((sf.sat_ele < 0.0) && (geostationary == 0) && (decayed == 0) && (aoshappens == 1) && (sf.daynum > aoslos)) {
           // Moves daynum ahead by 0.003 day before searching, as in setSatellite; this shifted
           // value is what the rest of the tick uses.
           sf.daynum += 0.003;
           nextaos = sf.FindAOS();
           AosString = "Next pass "+sf.Daynum2String(nextaos)+" local time";
           aoslos = nextaos;
       }

        /* clear error lines and write coordinates */
        SatAz.setText(String.format("%.2f", sf.sat_azi) + "°");
        // Only positive elevations get an explicit plus sign; negative ones already carry a minus.
        plusSign = "";
        if (sf.sat_ele > 0.0)
            plusSign = "+";
        SatEl.setText(plusSign + String.format("%.2f", sf.sat_ele) + "°");

        SatDetails.setText("");
        AosInfo.setText(AosString);

        // Combined change since the last tick. A wrap from 359 to 1 degree counts as 358, which
        // skips tracking for that tick.
        double diff=  Math.abs(last_ele - sf.sat_ele) + Math.abs(last_azi - sf.sat_azi);

        // The ring plays once when elevation first rises above -2 degrees, and is re-armed only
        // after it falls back to -2 or below.
        if (toggle_tracker.isChecked() && diff < 10) {
            if(sf.sat_ele > -2) {
                if(aos_alarm == 0)
                    ringtone();
                aos_alarm = 1;
            } else 
                aos_alarm = 0;

            // An address of six characters or fewer counts as unset. A tracking tick with such an
            // address turns tracking off only if conn_status was set by an earlier idle tick.
            if(BASE_URL.length() > 6) {
             if ( (sf.sat_ele <= 90) && (sf.sat_ele > -2)) {
          
               // The casts truncate the angles, and negative elevations down to -2 are sent as 0.
               int aziInt   = (int) sf.sat_azi;
               int eleInt   = (int) sf.sat_ele;

               if(eleInt < 0)
                 eleInt = 0;

               // Only send new coords if diff is large enough
               diff=  Math.abs(last_sent_ele - eleInt) + Math.abs(last_sent_azi - aziInt);
               // For example, a last send of az 100 / el 10 and a new az 102 / el 11 give 3, so a
               // request goes out.
               if(diff > 2) { 
                 requestData(BASE_URL + "/tracker?el="+eleInt+"&az="+aziInt);
                 last_sent_ele = eleInt;
                 last_sent_azi = aziInt;
                 // Pickers count in 10 degree azimuth and 5 degree elevation steps
                 pickAzimuth.setValue(aziInt / 10);
                 // Integer division snaps the pickers down, so el 47 shows value 9, which displays
                 // 45; az 359 gives 35, the maximum.
                 pickElevation.setValue(eleInt / 5);
               }
             }
            } else {
              toast("Rotator address error");
              if (conn_status == true) {
                toggle_tracker.setChecked(false);
                toast("Connection error");
                conn_status = false;
              }
             }
         } else 
              conn_status = true;

        // Stored on every tick, whether or not tracking is active, so the next movement check
        // compares consecutive ticks.
        last_ele = sf.sat_ele;
        last_azi = sf.sat_azi;
    }

    /**
     * Hides the soft keyboard for whichever view has focus, then moves focus to the main layout so
     * no field keeps it.
     */
    private void closeKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        findViewById(R.id.mainLayout).requestFocus();
    }

    /**
     * Both response handlers may switch tracking off; nothing is returned to the caller.
     */
    private void requestData(String uri)
    {
        if (queue == null)
            queue = Volley.newRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.GET,uri,
        new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response) {
               // A reply longer than 10 characters is treated as a rotator error: it is shown if
               // under 200 characters, and tracking stops.
               rotatorErrorCode = response;
               if (rotatorErrorCode.length() > 10) {
                 if(rotatorErrorCode.length() < 200)
                   toast(rotatorErrorCode);
                 conn_status = false;
                 toggle_tracker.setChecked(false);
               }
            }
        },
        new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only timeouts and lost connections stop tracking; other Volley errors are
                // ignored.
                if (error instanceof TimeoutError || error instanceof NoConnectionError)
				{
                    toast("No connection");
                    conn_status = false;
                    toggle_tracker.setChecked(false);
				}
            }
        }
        ) ;
        // 20-second timeout with zero retries, so a failed command is not sent a second time.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    /**
     * Overwrites celestrak.txt in the app's private storage; try-with-resources closes the writer,
     * and a write failure is only logged.
     */
    private void writeToFile(String data) {
        try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(openFileOutput("celestrak.txt",
                    Context.MODE_PRIVATE))) {
            outputStreamWriter.write(data);
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Downloads the satellite list, saves it and its time stamp, refreshes the database, and
     * resets the search so the list is queried again.
     */
    public void fetchCelestrak() {
        if (queue == null)
            queue = Volley.newRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "https://tle-mirror.example/celestrak.txt",
            new Response.Listener<String>()
            {
                @Override
                public void onResponse(String response) {
                    // Replies of 1000 characters or fewer change nothing, so the button stays
                    // disabled and the waiting text remains.
                    if(response.length() > 1000) {
                        writeToFile(response);
                        SharedPreferences sattrackSettings = getSharedPreferences(SATTRACK_SETTINGS, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sattrackSettings.edit();
                        // Month abbreviation, day, 12-hour time and an upper-case AM/PM marker,
                        // stored as KeplersDate for the next start.
                        String DateStamp = String.format("%1$tb %1$td, %1$tI:%1$tM %1$Tp", Calendar.getInstance());
                        editor.putString( "KeplersDate", DateStamp);
                        editor.apply();
                        TextView keplerTimestamp = findViewById(R.id.keplerTimestamp);
                        keplerTimestamp.setText("List updated " + DateStamp);
                        // The database is refreshed before the filter is reset, so the reloaded
                        // cursor sees the new rows.
                        db.refreshSatellites(getApplicationContext());
                        searchView.setQuery("", false);
                        searchView.clearFocus();
                        adapter.getFilter().filter("");
                        adapter.notifyDataSetChanged();
                        refreshTLE = findViewById(R.id.btn_refreshTLE);
                        refreshTLE.setEnabled(true);
                        refreshTLE.setBackgroundResource(R.drawable.togglebutton_off);
                    }
                }
            },
            new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Only timeouts and lost connections restore the button and show a retry
                    // message.
                    if (error instanceof TimeoutError || error instanceof NoConnectionError)
				    {
                        TextView emptyText = findViewById(android.R.id.empty);
                        emptyText.setText("Error connecting to server, try again");
                        refreshTLE = findViewById(R.id.btn_refreshTLE);
                        refreshTLE.setEnabled(true);
                        refreshTLE.setBackgroundResource(R.drawable.togglebutton_off);
				    }
                }
            }
        ) ;
        queue.add(stringRequest);
    }

    /**
     * runOnUiThread runs at once on the UI thread and posts from other threads, so network
     * callbacks and the UI can both call this.
     */
    private void toast(final String message) {
        // Show on the UI thread so it can be called from any thread
        final Context context = this;
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
          }
        });
    }

    @Override
    public void onDestroy() {
      super.onDestroy();
      // Cancelling the timer stops further runCalculations ticks; tracking is also switched off.
      timer.cancel();
      toggle_tracker.setChecked(false);
      conn_status = false;
    }
}
