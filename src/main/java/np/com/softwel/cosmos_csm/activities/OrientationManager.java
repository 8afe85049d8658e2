package np.com.softwel.cosmos_csm.activities;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Turns the sensor's degrees into one of four screen orientations and tells the listener only
 * when the device has turned into another one.
 */
public class OrientationManager extends OrientationEventListener {

    public enum ScreenOrientation {
        PORTRAIT, LANDSCAPE, REVERSED_LANDSCAPE, REVERSED_PORTRAIT
    }

    public interface OrientationListener {
        void onOrientationChange(ScreenOrientation screenOrientation);
    }

    /**
     * Null until the first known angle, so the first reading always notifies the listener.
     */
    private ScreenOrientation screenOrientation;
    private OrientationListener listener;

    public OrientationManager(Context context, int rate, OrientationListener listener) {
        super(context, rate);
        this.listener = listener;
    }

    @Override
    public void onOrientationChanged(int degrees) {
        // Flat on a table the sensor gives no angle.
        if (degrees == ORIENTATION_UNKNOWN) {
            return;
        }
        // Degrees grow as the device turns clockwise: at 90 its left side is up (reversed
        // landscape), at 270 its right side is up (landscape).
        ScreenOrientation newOrientation;
        // Each range includes its lower bound. For example, 45 gives reversed landscape, 44 gives
        // portrait, and 315 through 359 give portrait.
        if (degrees >= 45 && degrees < 135) {
            newOrientation = ScreenOrientation.REVERSED_LANDSCAPE;
        } else if (degrees >= 135 && degrees < 225) {
            newOrientation = ScreenOrientation.REVERSED_PORTRAIT;
        } else if (degrees >= 225 && degrees < 315) {
            newOrientation = ScreenOrientation.LANDSCAPE;
        } else {
            newOrientation = ScreenOrientation.PORTRAIT;
        }
        if (newOrientation != screenOrientation) {
            screenOrientation = newOrientation;
            // With no listener the orientation is still tracked, so a later change is still
            // detected.
            if (listener != null) {
                listener.onOrientationChange(screenOrientation);
            }
        }
    }
}
