/*
 * Wraps the fused location client in a lazily created singleton that also acts as its own update
 * listener. Once permission is granted, startRequestingLocation first delivers the cached fix and
 * then periodic high-accuracy fixes on the main looper. Each non-null fix is stored in
 * lastKnownLocation and passed to the app-level callback if one is set, until
 * stopRequestingLocation removes the listener.
 */
package jp.renvomex.recoris.managers;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import jp.renvomex.recoris.MainApplication;

public class LocationUtilities extends LocationCallback {
   public static final String TAG = LocationUtilities.class.getSimpleName();

   public static final int REQUEST_LOCATION_CODE = 1000;
   public static final String LOCATION = "LOCATION";
   public static final String LATITUDE = "LATITUDE";
   public static final String LONGITUDE = "LONGITUDE";

   private static final long MIN_DISTANCE_RELOCATION = 1L;
   private static final long MIN_TIME_RELOCATION = 10000L;
   /**
    * Fully qualified because the Play services LocationCallback imported above has the same simple
    * name.
    */
   private jp.renvomex.recoris.callbacks.LocationCallback callback;
   private Location lastKnownLocation;

   private static LocationUtilities instance = null;
   /**
    * Built when the singleton is first created, so MainApplication must already have run onCreate.
    */
   private FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(MainApplication.getContext());

   private LocationUtilities() {

   }

   public static LocationUtilities getInstance() {
      if (instance == null) {
         instance = new LocationUtilities();
      }
      return instance;
   }

   public Location getLastKnownLocation() {
      return lastKnownLocation;
   }

   public void setLastKnownLocation(Location lastKnownLocation) {
      this.lastKnownLocation = lastKnownLocation;
   }

   public jp.renvomex.recoris.callbacks.LocationCallback getCallback() {
      return callback;
   }

   public void setCallback(jp.renvomex.recoris.callbacks.LocationCallback callback) {
      this.callback = callback;
   }

   /**
    * Only the GPS provider is checked, so network-only location gives false.
    */
   public boolean isTurnOnGPS() {
      LocationManager locationManager = (LocationManager) MainApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
      if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
         return true;
      }
      return false;
   }

   /**
    * True only if both fine and coarse location are granted.
    */
   public boolean hasPermission() {
      if (ActivityCompat.checkSelfPermission(MainApplication.getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
              && ActivityCompat.checkSelfPermission(MainApplication.getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
         return true;
      }
      return false;
   }

   public void requestPermission(Activity activity) {
      // Asks only for fine location, and the activity gets the answer in
      // onRequestPermissionsResult with code 1000.
      ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_CODE);
   }

   public void checkPermission(Activity activity) {
      if (!hasPermission()) {
         requestPermission(activity);
      } else {
         initLocationManager();
      }
   }

   public void startRequestingLocation(Context context) {
      // Without permission the call registers nothing and gives no signal.
      if (!hasPermission()) {
         return;
      }
      // The cached fix, if any, goes through updateNewLocation, so a callback can get a position
      // before the first live update.
      client.getLastLocation().addOnSuccessListener(location -> updateNewLocation(location));

      LocationRequest request = new LocationRequest();
      // Updates are wanted every 10000 ms, accepted as often as every 5000 ms, and the request
      // expires 20000 ms after registration, so one call covers only about twenty seconds of
      // updates.
      request.setInterval(MIN_TIME_RELOCATION);
      request.setFastestInterval(5000);
      request.setExpirationDuration(20000);
      request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
      // Results arrive on the main thread, so onLocationResult and the app callback run there.
      client.requestLocationUpdates(request, this, Looper.getMainLooper());
      Log.e(TAG, "startRequestingLocation");
   }

   public void stopRequestingLocation() {
      client.removeLocationUpdates(this);
      Log.e(TAG, "stopRequestingLocation");
   }

   @Override
   public void onLocationResult(LocationResult locationResult) {
      updateNewLocation(locationResult.getLastLocation());
   }

   private void updateNewLocation(Location location) {
      // An empty cached location keeps the earlier fix.
      if (location == null) {
         return;
      }
      // Stored even when no callback is set, so getLastKnownLocation still reflects it.
      this.lastKnownLocation = location;
      if (callback != null) {
         Log.e(TAG, "updateNewLocation " + lastKnownLocation.getLatitude() + " - " + lastKnownLocation.getLongitude());
         callback.onUpdatedLocation(lastKnownLocation);
      }
   }

   private void initLocationManager() {

   }
}
