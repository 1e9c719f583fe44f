/*
 * Tracks the device position for BleService through Android's LocationManager. The manager,
 * provider flags, registration flags and the cached fix are static, so every instance shares them.
 * The constructor gets the manager only when location access is allowed, then reads the provider
 * state and creates a listener. startLocationUpdates registers that listener with the network
 * provider, and stopLocationUpdates unregisters it and clears its buffer. The listener averages
 * the latest fixes into lastKnownLocation, which getLocation returns, seeding it from the system's
 * cached fixes while it is still null.
 */
package com.evberen.cruze.utility;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import com.evberen.cruze.background.BleService;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class LocationReader {
	public static final String TAG = "LocationReader";
	/**
	 * Static, so constructing a second reader replaces the manager for all callers.
	 */
	static LocationManager locationManager;
	LocationUpdateListener localUpdateListener;
	static Location lastKnownLocation = null;
	BleService service;
	static boolean gps_enabled = false;
	static boolean network_enabled = false;
	static boolean gps_resistered = false;
	static boolean network_registered = false;
	
	@SuppressLint("NewApi")
	public LocationReader(BleService bleService){

		this.service = bleService;
		// Below API 23 the permission is granted at install time. Otherwise, without it the
		// manager is not fetched and the provider flags stay false, so getLocation returns
		// whatever is already cached.
		if((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) 
				|| bleService.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)== PackageManager.PERMISSION_GRANTED)
		{
			locationManager = (LocationManager) service
					.getSystemService(Context.LOCATION_SERVICE);
			updateLocationEnableProviders();
		}
		
	}
	private void updateLocationEnableProviders(){
		// Cleared on every refresh and not set true anywhere in this class, so only the network
		// flag decides.
		gps_enabled = false;
		try{
			// If isProviderEnabled throws, network_enabled keeps its previous value.
			network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}catch(Exception ex){
			//do nothing
		}  

		// The listener is created once, and only when a provider is enabled.
		if (gps_enabled || network_enabled){
			if(localUpdateListener == null)
				localUpdateListener = new LocationUpdateListener();
		}
	}

	public void stopLocationUpdates(){
		// Ensures removeUpdates runs only after a registration has happened.
		if(gps_resistered || network_registered){
			clearLocation();
			locationManager.removeUpdates(localUpdateListener);
			gps_resistered = false;
			network_registered = false;
		}
	}
	public void startLocationUpdates(){
		gps_resistered = false;
		
		if (network_enabled && !network_registered){
			// A minimum time of 1 ms and a minimum distance of 0 pass every fix the provider
			// delivers to the listener.
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1, 0, localUpdateListener);
			network_registered=true;
		}
	}

	public void clearLocation(){
		if (gps_enabled || network_enabled){
			localUpdateListener.clearLocationData();
		}
	}

	public static Location getLocation() {
		if(gps_enabled || network_enabled){
			// Once a fix is cached, it is returned without querying the manager again.
			if (lastKnownLocation == null){
				Criteria criteria = new Criteria();
				// Empty criteria with enabledOnly=false can name a disabled provider. A null
				// result there falls back to scanning the enabled providers.
				String bestProvider = locationManager.getBestProvider(criteria, false);
				
				Location location = locationManager.getLastKnownLocation(bestProvider);
				if(location != null){
					lastKnownLocation = location;
				}else{
					location = getLastKnownLocation();
					if(location != null)
						lastKnownLocation = location;
				}
			}
		}
		return lastKnownLocation;
	}


	public class LocationUpdateListener implements LocationListener{
		private ArrayList<Location> locs;
		public void onLocationChanged(Location loc) {
			if(loc != null){
				if(locs == null)
					locs = new ArrayList<Location>();
				locs.add(loc);
				// Keeps a sliding window of ten fixes: the eleventh removes the oldest.
				if (locs.size() > 10){
					locs.remove(0);
				}
				// Only latitude and longitude of the cached object are overwritten, so its other
				// fields stay from the earlier fix. Example: two fixes at latitudes 10.0 and 10.2
				// give 10.1.
				if(lastKnownLocation != null){
					double lat = 0.0;
					double lon = 0.0;
					for(Location l : locs){
						lat += l.getLatitude();
						lon += l.getLongitude();
					}
					lastKnownLocation.setLatitude(lat/locs.size());
					lastKnownLocation.setLongitude(lon/locs.size());
				}else
					lastKnownLocation = new Location(loc);
			}
		}

		/**
		 * Re-reads the provider flags so that getLocation and startLocationUpdates follow the
		 * change.
		 */
		public void onProviderDisabled(String provider) {
			updateLocationEnableProviders();
		}

		public void onProviderEnabled(String provider) {
			updateLocationEnableProviders();
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {}
		public void clearLocationData(){
			if(locs != null)
				locs.clear();
		}

	}

	/**
	 * Distance in meters, taken from Location.distanceTo.
	 */
	public static float distance(Location locationA, Location locationB) {
		return  locationA.distanceTo(locationB) ;
	}
	public static Location getLastKnownLocation() {
	    List<String> providers = locationManager.getProviders(true);
	    Location bestLocation = null;
	    for (String provider : providers) {
	        Location l = locationManager.getLastKnownLocation(provider);
	        if (l == null) {
	            continue;
	        }
	        // A smaller accuracy value means a tighter radius. Example: fixes with 20 m and 50 m
	        // accuracy keep the 20 m one.
	        if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
	        	bestLocation = l;
	        }
	    }
	    return bestLocation;
	}

}
