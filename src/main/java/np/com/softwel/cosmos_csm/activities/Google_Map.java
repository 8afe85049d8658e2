/*
 * Shows a Google map, starts GPS updates, and keeps a green marker with a reverse-geocoded address
 * on the device's latest position. Each GPS fix writes latitude and longitude on the listener,
 * then redraws the marker on the UI thread through initilizeMapWithMyLocation. A menu item reads
 * every road code from the internal database on a background thread and posts one marker per road
 * back to the UI thread, all using the 50-pixel icon built in onCreate. initilizeMap runs its
 * setup only while googleMap is still null, so location updates are registered once per map.
 */
package np.com.softwel.cosmos_csm.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import np.com.softwel.cosmos_csm.R;
import np.com.softwel.cosmos_csm.databases.InternalDatabase;
import np.com.softwel.cosmos_csm.models.RoadCodeModel;

public class Google_Map extends AppCompatActivity {
    private static final String INTERNAL_DATABASE_NAME = "bridge_site_internal.db";
    private static final String EXTERNAL_DATABASE_NAME = "bridge_site_db.db";
    /**
     * One options object is set up again before each road marker is added.
     */
    public MarkerOptions roadMarkerOptions = new MarkerOptions();
    public MarkerOptions myLocationMarkerOptions = new MarkerOptions();
    public Marker myLocationMarker;
    public Bitmap mapIcon;
    /**
     * Counts road markers added on the UI thread. It is reset to 0 at the start of each load and
     * logged after the loop, so the logged value covers only the UI tasks that had run by then.
     */
    public int[] countNo = {0};
    public LocationManager locationManager;
    /**
     * Written by the location listener and read by initilizeMapWithMyLocation; together they hold
     * the latest fix.
     */
    public double latitude;
    public double longitude;
    public InternalDatabase internalDatabase;
    private GoogleMap googleMap;

    /**
     * Passed to requestLocationUpdates as minimum distance in metres; the next constant is the
     * minimum time in milliseconds, so updates come at most once a second and after at least 1 m
     * of movement.
     */
    private static final long MINIMUM_DISTANCE_CHANGE_FOR_UPDATES = 1;
    private static final long MINIMUM_TIME_BETWEEN_UPDATES = 1000;

    /**
     * Called from both onCreate and onResume. Once the map exists, later calls do nothing. If the
     * fragment gives no map, a toast is shown and the next onResume tries again.
     */
    private void initilizeMap() {
        // Setup runs once, when googleMap is first taken from the map fragment.
        if (googleMap == null) {
            googleMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
            // check if map is created successfully or not
            if (googleMap == null) {
                Toast.makeText(getApplicationContext(),
                        "Sorry! unable to create maps", Toast.LENGTH_SHORT)
                        .show();
                return;
            }

            // Fixed starting view at zoom 13 until a GPS fix moves the camera.
            LatLng kathmandu_latLng = new LatLng(27.7, 85.3333);
            CameraUpdate center =
                    CameraUpdateFactory.newLatLngZoom(kathmandu_latLng, 13);

            googleMap.animateCamera(center);

            // Returning true consumes the click, so with GPS off the map does not try to centre on
            // the device. Returning false lets the default my-location behaviour run.
            googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                @Override
                public boolean onMyLocationButtonClick() {
                    LocationManager locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    if (!locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        Toast.makeText(Google_Map.this, "GPS not available!", Toast.LENGTH_SHORT).show();

                        return true;
                    }
                    return false;
                }
            });
            // Registered here, inside the null guard, so updates are requested only when the map
            // is first obtained.
            locationmanager();
        }
    }

    /**
     * Turns the stored latitude and longitude into a LatLng. It reads the numbers back from the
     * text between the parentheses of its toString, splitting on the comma, and asks the Geocoder
     * for one address. It then zooms to 16 and replaces the previous green marker, so only one
     * location marker stays on the map.
     */
    private void initilizeMapWithMyLocation() {
        LatLng center = new LatLng(latitude, longitude);
        String strLatLang = center.toString();
        String subStr = strLatLang.substring(strLatLang.indexOf("(") + 1, strLatLang.indexOf(")"));
        String[] latlong = subStr.split(",");
        Geocoder geoCoder = new Geocoder(Google_Map.this, Locale.ENGLISH);
        StringBuilder builder = new StringBuilder();
        try {
            List<Address> address = geoCoder.getFromLocation(Double.parseDouble(latlong[0]), Double.parseDouble(latlong[1]), 1);
            if (address != null && !address.isEmpty()) {

                Address returnedAddress = address.get(0);

                // Address lines are joined with no separator, so "Line A" and "Line B" become
                // "Line ALine B".
                for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
                    builder.append(returnedAddress.getAddressLine(i));
                }
            } else {
                builder.append("No address");
            }
        } catch (IOException e) {

            // On a geocoder I/O failure the builder stays empty and the marker gets an empty
            // title.
            e.printStackTrace();
        }
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 16));
        myLocationMarkerOptions.position(center);
        myLocationMarkerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))
                .title(builder.toString());
        // Removing the old marker first keeps just one marker for the current position.
        if (myLocationMarker != null) {
            myLocationMarker.remove();
        }
        myLocationMarker = googleMap.addMarker(myLocationMarkerOptions);
    }

    public void locationmanager() {
        MyLocationListener mlocListner;

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // A request to receive location updates
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mlocListner = new MyLocationListener();
        // Uses only the GPS provider; network locations are not requested.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MINIMUM_TIME_BETWEEN_UPDATES,
                MINIMUM_DISTANCE_CHANGE_FOR_UPDATES, mlocListner);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google__map);

        BitmapDrawable bitmapdraw = (BitmapDrawable) getResources().getDrawable(R.mipmap.ic_map_icon);
        Bitmap b = bitmapdraw.getBitmap();
        // Scaled once to 50 × 50 pixels without filtering and shared by every road marker.
        mapIcon = Bitmap.createScaledBitmap(b, 50, 50, false);
        try {

            // Setup errors are only logged, so the screen still opens without a map.
            initilizeMap();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_google__map, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The dialog cannot be cancelled, so the screen stays blocked until the thread
            // dismisses it.
            final ProgressDialog dialog = ProgressDialog.show(Google_Map.this, "", "Loading Bridges\nPlease Wait...", false, false);
            // The database is read off the UI thread, and each marker is added through
            // runOnUiThread because the map must be changed on the main thread.
            Thread thread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        internalDatabase = new InternalDatabase(getApplicationContext());
                        final ArrayList<RoadCodeModel> roadCodeModel = internalDatabase.getAllRoadCodes();
                        countNo[0] = 0;
                        for (int i = 0; i < roadCodeModel.size(); i++) {
                            final LatLng roadlatLng = new LatLng(roadCodeModel.get(i).getLatitude(), roadCodeModel.get(i).getLongitude());
                            // Copied to a final local so the posted Runnable can capture this
                            // loop's index.
                            final int index = i;

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    roadMarkerOptions.position(roadlatLng);
                                    // Anchor (0, 1) puts the icon's bottom-left corner on the
                                    // road's coordinate.
                                    roadMarkerOptions.anchor(0.0f, 1.0f);
                                    roadMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(mapIcon)).title(roadCodeModel.get(index).getRoad_code() + ", " + roadCodeModel.get(index).road_name);
                                    // The map shows one info window at a time, so the last marker
                                    // added keeps its window open.
                                    googleMap.addMarker(roadMarkerOptions).showInfoWindow();
                                    countNo[0]++;
                                }
                            });

                        }
                        // The dismissal happens once all marker tasks are queued, not necessarily
                        // after they have run.
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                            Log.i("Map", "count1 = " + countNo[0]);
                        }
                    } catch (Exception e) {
                        // Any failure also closes the dialog so the screen is not left blocked.
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        e.printStackTrace();
                    }

                }
            };
            thread.start();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Once the map exists this is a no-op; it retries only if the map could not be created
        // before.
        initilizeMap();

    }

    /**
     * Each fix stores the coordinates, then redraws the location marker on the UI thread.
     */
    public class MyLocationListener implements LocationListener {

        /**
         * Private, so only this activity creates the listener in locationmanager.
         */
        private MyLocationListener() {
        }

        @Override
        public void onLocationChanged(Location location) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();

            Google_Map.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initilizeMapWithMyLocation();
                }
            });
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

            // The alert cannot be dismissed by tapping outside; its OK button only closes it.
            AlertDialog.Builder builder1 = new AlertDialog.Builder(Google_Map.this);
            builder1.setTitle("Alert!");
            builder1.setIcon(android.R.drawable.ic_dialog_alert);
            builder1.setCancelable(false);
            builder1.setMessage("Please enable your location--\n" + "> Go to Settings\n" +
                    "> Location Services\n" + "> Enable (Access to my location) and (Use GPS satellites).");

            builder1.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
            builder1.show();

        }
    }
}
