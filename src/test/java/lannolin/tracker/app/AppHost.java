package lannolin.tracker.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Android's part in the tests: a new process's start, the main thread's loop, and exit. */
class AppHost {
    static final String ROTATOR = "http://127.0.0.1:8231";
    private static final List<ActivityController<MainActivity>> running = new ArrayList<>();

    /** Saves settings as the user would have, then starts MainActivity as the launcher does, in a new process. */
    static MainActivity launch(Object... settings) {
        SharedPreferences.Editor editor = RuntimeEnvironment.getApplication()
                .getSharedPreferences("SattrackSettings", Context.MODE_PRIVATE).edit();
        // Arguments are key/value pairs. Float values are stored as floats and every other value
        // is cast to String. An odd count throws ArrayIndexOutOfBoundsException, and any other
        // value type throws ClassCastException.
        for (int i = 0; i < settings.length; i += 2) {
            if (settings[i + 1] instanceof Float)
                editor.putFloat((String) settings[i], (Float) settings[i + 1]);
            else
                editor.putString((String) settings[i], (String) settings[i + 1]);
        }
        // commit writes before returning, so the activity created below reads these values at
        // start.
        editor.commit();
        // These statics outlive an activity in the test JVM. Zeroing them makes each launch start
        // as a new process would.
        MainActivity.aoslos = 0;
        MainActivity.lostime = 0;
        MainActivity.aos_alarm = 0;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Kept so closeAll can end it. Otherwise its timer keeps running into the next test.
        running.add(controller);
        return controller.get();
    }

    /** Ends the test's activities, and with them their timers. */
    static void closeAll() {
        for (ActivityController<MainActivity> controller : running)
            controller.pause().stop().destroy();
        running.clear();
    }

    /** Runs the main thread's messages until the condition holds; fails after the timeout. */
    static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Runs main-thread messages posted since the last pass, so the condition sees their
            // effects.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            // The condition is checked once even when millis is 0.
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            // A real sleep, so network threads and wall-clock timers can progress between checks.
            Thread.sleep(50);
        }
    }

    /** Runs the action with System.exit throwing instead of ending the test JVM. */
    static void withoutExit(Runnable action) {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Permits everything, so that restoring the previous manager in finally is not
            // refused.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // System.exit throws this, so the caller's code after exit does not run.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.run();
        } finally {
            // Restored even if the action throws, so later tests get the normal exit behaviour.
            System.setSecurityManager(previous);
        }
    }
}
