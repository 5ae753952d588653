/*
 * Both public methods ask the given AppUpdateManager for update info asynchronously. In the
 * success callback, each hands the same manager, the returned info and the activity to one private
 * starter, which launches the immediate flow. setImmediateUpdate acts only on a fresh update, and
 * setImmediateUpdateOnResume only on one still in progress. Only a success listener is registered,
 * so a failed info task starts nothing.
 */
package lannolin.tracker.app;

import android.app.Activity;
import android.content.IntentSender;
import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

/**
 * Asks Play's app-update service for a newer version and starts Play's immediate update flow.
 * Without the Play Store the request fails and nothing starts.
 */
public class InAppUpdate {
    /**
     * Passed along with the flow, so the activity's onActivityResult can recognise the result of
     * this update.
     */
    static final int UPDATE_REQUEST_CODE = 530;

    public static void setImmediateUpdate(final AppUpdateManager appUpdateManager, final Activity activity) {
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo info) {
                // Both checks are needed: an update can be available and still not allow the
                // immediate type, and then no flow starts.
                if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE))
                    startImmediateUpdate(appUpdateManager, info, activity);
            }
        });
    }

    /** Starts the flow again when an immediate update was left in progress. */
    public static void setImmediateUpdateOnResume(final AppUpdateManager appUpdateManager, final Activity activity) {
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo info) {
                if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS)
                    startImmediateUpdate(appUpdateManager, info, activity);
            }
        });
    }

    private static void startImmediateUpdate(AppUpdateManager appUpdateManager, AppUpdateInfo info, Activity activity) {
        try {
            appUpdateManager.startUpdateFlowForResult(info, activity,
                    AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE), UPDATE_REQUEST_CODE);
        } catch (IntentSender.SendIntentException e) {
            // A failed launch is only logged and not retried, so nothing starts until a public
            // method is called again.
            Log.e("InAppUpdate", "Update flow failed: " + e);
        }
    }
}
