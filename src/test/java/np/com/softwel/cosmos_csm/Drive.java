package np.com.softwel.cosmos_csm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import np.com.softwel.cosmos_csm.activities.HomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import stubs.CsmServer;

/**
 * Drives the app as a user does: the stand-ins, the host's network, menus, dialogs and cards. Every test
 * calls host() before the app's classes load, so that HomeActivity reads the stand-ins' addresses.
 */
public final class Drive {
    public static final String EMAIL = "officer@example.com";
    public static final String PASSWORD = "pass123";

    /** Starts the service stand-in, runs AsyncTasks in turn on the main thread and connects Wi-Fi. */
    public static void host(boolean wifi) throws Exception {
        CsmServer.useFromApp();
        // Without this, paused AsyncTasks would wait and their results would never reach the
        // activity during a test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the two networks set below exist afterwards. Mobile is always down, so connectivity
        // follows the wifi flag alone.
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE", false));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, "WIFI", wifi));
    }

    private static NetworkInfo network(int type, String name, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected);
        // newInstance takes no type name, so mTypeName is set directly for code that reads
        // getTypeName.
        ReflectionHelpers.setField(info, "mTypeName", name);
        return info;
    }

    /** A GPS fix, as the device's location service delivers it; each fix needs a later time than the last. */
    public static void gpsFix(double latitude, double longitude, double altitude, long millis) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        // Milliseconds to nanoseconds: 1500 becomes 1,500,000,000.
        location.setElapsedRealtimeNanos(millis * 1000000);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
        // Runs the location callbacks posted to the main looper before returning.
        idle();
    }

    public static HomeActivity home() {
        // setup takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void menu(HomeActivity home, int item) {
        shadowOf(home).clickMenuItem(item);
        idle();
    }

    public static Dialog dialog() {
        // press and message act on whichever dialog opened last.
        return ShadowDialog.getLatestDialog();
    }

    public static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    public static void press(int button) {
        Dialog dialog = dialog();
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(button)
                : ((android.app.AlertDialog) dialog).getButton(button)).performClick();
        idle();
    }

    /** Menu "Set": enters the account and presses Set. */
    public static void setAccount(HomeActivity home, String email, String password) {
        menu(home, R.id.action_set);
        Dialog set = dialog();
        ((EditText) set.findViewById(R.id.username)).setText(email);
        ((EditText) set.findViewById(R.id.password)).setText(password);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    /** Set account, set D-year and sync, as a new user does; returns a HomeActivity started afresh. */
    public static HomeActivity ready() throws Exception {
        host(true);
        HomeActivity home = home();
        setAccount(home, EMAIL, PASSWORD);
        menu(home, R.id.action_set_dyear);
        // Accepts the D-year dialog with its preset choice.
        press(AlertDialog.BUTTON_POSITIVE);
        home.findViewById(R.id.cv_sync).performClick();
        idle();
        // Because AsyncTasks run inline, the sync has finished by the time this confirms its
        // dialog.
        press(AlertDialog.BUTTON_POSITIVE);
        // A fresh activity reloads in onCreate the account and D-year saved above.
        return home();
    }

    /** Starts, as Android would, the activity that the given one asked for last. */
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The class is built from the intent's component and given the intent itself. This fails
        // if from started nothing.
        Activity activity = Robolectric.buildActivity(classOf(intent), intent).setup().get();
        idle();
        return activity;
    }

    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static void pick(Activity activity, int spinner, String item) {
        Spinner s = activity.findViewById(spinner);
        // Items are matched by their text, placeholder included. Idling after setSelection lets
        // onItemSelected load the next spinner, so pick state before LGA.
        for (int i = 0; i < s.getCount(); i++) {
            if (item.equals(s.getItemAtPosition(i).toString())) {
                s.setSelection(i);
                idle();
                return;
            }
        }
        throw new AssertionError(item + " not in the list");
    }

    /** After ready(): "New monitoring", pick North State / Riverbend / R-101 and Save; returns the observation list. */
    public static Activity newReport(HomeActivity home) {
        home.findViewById(R.id.cv_new_monitoring).performClick();
        Activity details = next(home);
        pick(details, R.id.state, "North State");
        pick(details, R.id.lga, "Riverbend");
        // The road name follows from the code through the activity's listener, and the date
        // defaults to today, so Save passes validation.
        pick(details, R.id.road_code, "R-101");
        details.findViewById(R.id.save).performClick();
        return next(details);
    }
}
