/*
 * Opens Google_Map from HomeActivity's View Map card and checks the camera, the road markers, the
 * texts the map view holds, and the my-location handling against GPS fixes. openMap needs a synced
 * app and the fine-location permission before the card is clicked. The helpers read markers from
 * the GoogleMap held in Google_Map's private googleMap field, and read texts from the children of
 * the map fragment's view.
 */
package np.com.softwel.cosmos_csm;

import static np.com.softwel.cosmos_csm.Drive.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import np.com.softwel.cosmos_csm.activities.Google_Map;
import np.com.softwel.cosmos_csm.activities.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Viewing roads on the map. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
    private static Google_Map openMap() throws Exception {
        HomeActivity home = ready();
        // The permission is granted before the click, while the map activity is still to be
        // created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        home.findViewById(R.id.cv_view_map).performClick();
        return (Google_Map) next(home);
    }

    private static ShadowLocationManager gps(Google_Map map) {
        return shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE));
    }

    private static List<String> titles(GoogleMap g) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : g.getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    private static List<String> shown(Google_Map map) {
        // Every child of the map fragment's view is cast to TextView, so the view must hold only
        // text children; each gives one string in child order.
        ViewGroup view = (ViewGroup) map.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            texts.add(((TextView) view.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    @Test
    public void viewRoadsOnTheMap() throws Exception {
        host(true);
        // Without a sync the card refuses to open the map.
        home().findViewById(R.id.cv_view_map).performClick();
        assertEquals("You have not synced from server. Please sync from server.", message(dialog()));

        Google_Map map = openMap();
        GoogleMap g = ReflectionHelpers.<GoogleMap>getField(map, "googleMap");
        // Before any fix the camera starts on a fixed point at zoom 13.
        assertEquals("lat/lng: (27.7,85.3333)", g.getCameraTarget().toString());
        assertEquals(13f, g.getCameraZoom(), 0);

        shadowOf(map).clickMenuItem(R.id.action_settings);
        // Roads load off the main thread behind a dialog; the loop polls up to 500 times, 10 ms
        // apart (about 5 s), idling the looper until the dialog closes.
        for (int i = 0; i < 500 && dialog().isShowing(); i++) {
            Thread.sleep(10);
            idle();
        }
        // Markers and view texts both list each road as code, comma, name, in the same order.
        List<String> roads = List.of("R-101, North Trunk Road", "R-102, Riverbend Feeder Road", "R-201, Hillside Link Road");
        assertEquals(roads, titles(g));
        assertEquals(roads, shown(map));

        // A fix moves the camera onto it at zoom 16 and adds a fourth text, No address, after the
        // three roads.
        gpsFix(27.71, 85.32, 0, 1000);
        assertEquals("lat/lng: (27.71,85.32)", g.getCameraTarget().toString());
        assertEquals(16f, g.getCameraZoom(), 0);
        assertEquals("No address", shown(map).get(3));

        gps(map).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With GPS off, the handler toasts and returns true, which consumes the click so the map
        // does not move to a location itself.
        assertTrue(g.getOnMyLocationButtonClickListener().onMyLocationButtonClick());
        assertEquals("GPS not available!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void oneMyLocationMarkerAtATime() throws Exception {
        Google_Map map = openMap();
        // Two fixes leave a single marker at the later position, so the first my-location marker
        // is replaced rather than kept; no roads are loaded here.
        gpsFix(27.71, 85.32, 0, 1000);
        gpsFix(27.72, 85.31, 0, 5000);
        List<Marker> markers = ReflectionHelpers.<GoogleMap>getField(map, "googleMap").getMarkers();
        assertEquals(1, markers.size());
        assertEquals("lat/lng: (27.72,85.31)", markers.get(0).getPosition().toString());
    }
}
