/*
 * Collects a device position for callers, preferring a terminal fix from the GPS or network
 * provider and falling back to cell-tower identifiers or the subscriber IMSI. One shared instance
 * keeps the context and listener given when it is first created. startLocate reports any last
 * known fixes at once and then registers for updates; each fix that reaches the listener is also
 * cached in a static field under a lock. getLastLocationInfo returns that cached fix, or builds a
 * telephony-based answer when none has arrived yet. stopLocate unregisters both listeners.
 */
package com.pax.commonlib.utils;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

public class LocationUtil {
	private static LocationUtil instance = null;
	private LocationManager locationManager = null;
	private final LocationUtilListener listener;
	private Context context;

	public static class LocationInfo {
		//type of location
		public enum LocationType {  
			LOCATION_BY_TERMINAL,
			LOCATION_BY_BASE_STATION,
			LOCATION_BY_OPERATOR
		};
		
		//type of net
		public enum NetType {
			NET_GSM,
			NET_CDMA
		}
		
		/**
		 * Chooses which group of fields below is filled: coordinates for LOCATION_BY_TERMINAL,
		 * mcc/mnc plus cell ids for LOCATION_BY_BASE_STATION, and imsi for LOCATION_BY_OPERATOR;
		 * the other fields keep their defaults.
		 */
		public LocationType type;
		
		//coordinate
		public String longitude;
		public String latitude;

		//for base station location info
		public String mcc;
		public String mnc;
		public NetType netType;
		//for gsm
		public int lac;
		public int cid;
		//for cdma
		public int sid;
		public int nid;
		public int bid;
		
		//for operator location info
		public String imsi;
	}
	
	public interface LocationUtilListener {
		public void onLocated(LocationInfo info);
	}
	
	private LocationUtil(Context context, LocationUtilListener listener) {
		this.listener = listener;
		this.context = context;
		
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Only the first call builds the instance, so the context and listener passed on later calls
	 * are ignored; getInstance() without arguments returns null until this has run.
	 */
	public static LocationUtil getInstance(Context context, LocationUtilListener listener) {
		if (instance == null)
			instance = new LocationUtil(context, listener);
		
		return instance;
	}
	
	public static LocationUtil getInstance() {
		return instance;
	}
	
	//-------------------------------------------------------
	//To save last location during call start locate. 
	private static Object lock = new Object();
	/**
	 * Static and written only through setLastLocation, so it holds the latest terminal fix from
	 * either the initial read in startLocate or the update callback.
	 */
	private static LocationInfo lastLocation = null;
	
	public LocationInfo getLastLocationInfo() {
		synchronized(lock) {
			if (lastLocation != null) {
				return lastLocation;
			} else {//Attempt base station or operation locate 
				// The fallback result is returned but not cached, so each call made before a fix
				// arrives queries telephony again; the result is null when neither the operator
				// string nor an IMSI is available.
				LocationInfo info = getBaseStationLocationInfo();
				if(info == null)
					info = getOperatorLocationInfo();
				return info;
			}
		}
	}
	
	private void setLastLocation(LocationInfo info) {
		synchronized(lock) {
			lastLocation = info;
		}
	}
	//----------------------------------------------------------
	
	
	private LocationListener locationListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
			Log.i("LocationUtil", "provider "+provider+" enabled!");
		}

		@Override
		public void onProviderDisabled(String provider) {
			Log.i("LocationUtil", "provider "+provider+" disabled!");
		}

		@Override
		public void onLocationChanged(Location location) {
			String provider = location.getProvider();
			//filter other location provider
			Log.i("LocationUtil", "onLocationChanged, provider is:"+provider);
			// Updates from providers other than GPS and network are dropped; the listener is told
			// before the fix is cached.
			if(provider.equals(LocationManager.GPS_PROVIDER)
					|| provider.equals(LocationManager.NETWORK_PROVIDER)){
				
				LocationInfo info = buildLocationInfo(location);
				if(listener != null)
					listener.onLocated(info);
				
				setLastLocation(info);
			}		
		}
		
	};

	private LocationInfo buildLocationInfo(Location gpsLocation) {
		LocationInfo locationInfo = new LocationInfo();
		locationInfo.type = LocationInfo.LocationType.LOCATION_BY_TERMINAL;
		// %06f pads to at least six characters and keeps six decimals, e.g. 113.5 gives
		// "113.500000".
		locationInfo.longitude = String.format("%06f", gpsLocation.getLongitude());
		locationInfo.latitude = String.format("%06f", gpsLocation.getLatitude());
		return locationInfo;
	}

	public void startLocate() {
		Log.i("LocationUtil", "start locate...");
		
		//get location from network
		// A device may lack either provider; a missing one is skipped.
		LocationProvider network = locationManager.getProvider(LocationManager.NETWORK_PROVIDER);
		String netProvider = network == null ? null : network.getName();
		Location  currentLocation = netProvider == null ? null : locationManager.getLastKnownLocation(netProvider);
		Log.i("LocationUtil", "network current location is "+currentLocation);
		if(currentLocation != null){
			LocationInfo locationInfo = buildLocationInfo(currentLocation);
			setLastLocation(locationInfo);
			if(listener != null)
				listener.onLocated(locationInfo);			
		}
		
		//get location back from gps
		LocationProvider gps = locationManager.getProvider(LocationManager.GPS_PROVIDER);
		String gpsProvider = gps == null ? null : gps.getName();
		currentLocation = gpsProvider == null ? null : locationManager.getLastKnownLocation(gpsProvider);
		Log.i("LocationUtil", "gps current location is "+currentLocation);
		// The GPS fix is handled after the network one, so when both exist the cache ends up
		// holding the GPS fix and the listener is called twice.
		if(currentLocation != null){
			LocationInfo locationInfo = buildLocationInfo(currentLocation);
			setLastLocation(locationInfo);
			if(listener != null)
				listener.onLocated(locationInfo);			
		}
		
		//request location update
		if (gpsProvider != null)
			locationManager.requestLocationUpdates(gpsProvider, 1000, 0, locationListener);
		// Both update requests use a 1000 ms minimum interval and a 0 m minimum distance; a
		// provider the device lacks gets no request.
		if (netProvider != null)
			locationManager.requestLocationUpdates(netProvider, 1000, 0, locationListener);
		
		//add gps status listener
		locationManager.addGpsStatusListener(gpsStatusListener);
	}

	public void stopLocate() {
		Log.i("LocationUtil", "stop locate");
		if (locationManager != null
				&& locationListener != null) {
			// removeUpdates drops this callback for every provider it was registered with in
			// startLocate.
			locationManager.removeUpdates(locationListener);
		}
		if (locationManager != null
				&& gpsStatusListener != null) {
			locationManager.removeGpsStatusListener(gpsStatusListener);
		}
	}

	public static boolean isGpsEnabled(Context context) {
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			Log.i("LocationUtil", "gps enabled");
			return true;
		} else {
			Log.i("LocationUtil", "gps disabled");
			return false;
		}
	}
	
	//  Anyway, if we cannot get by GPS, try by base station
	private LocationInfo getBaseStationLocationInfo() {
		TelephonyManager telManager = (TelephonyManager)
				context.getSystemService(Context.TELEPHONY_SERVICE);
		String net_oper = telManager.getNetworkOperator();
		Log.i("LocationUtil", "net oper: "+net_oper);
		// The operator string must hold at least five characters: the first three become mcc and
		// the next two mnc, e.g. "31026" gives mcc "310" and mnc "26".
		if(net_oper == null || net_oper.length() < 5) return null;
		String mcc = net_oper.substring(0,3);
		String mnc = net_oper.substring(3,5);
		Log.i("LocationUtil", "mcc:" +mcc+", mnc:" +mnc);
		
		LocationInfo info = new LocationInfo();
		info.type = LocationInfo.LocationType.LOCATION_BY_BASE_STATION;
		info.mcc = mcc;
		info.mnc = mnc;
		
		CellLocation cellLoc = telManager.getCellLocation();
		// A cell location that is neither GSM nor CDMA, including null, leaves netType null and
		// the cell ids at 0, yet the info is still returned.
		if(cellLoc instanceof GsmCellLocation){
			GsmCellLocation gsmCell = (GsmCellLocation)cellLoc;
			info.netType = LocationInfo.NetType.NET_GSM;
			info.cid = gsmCell.getCid();
			info.lac = gsmCell.getLac();
			Log.i("LocationUtil", "cid:" + info.cid + ", lac:" + info.lac);
		} else if(cellLoc instanceof CdmaCellLocation){
			CdmaCellLocation cdmaCell = (CdmaCellLocation)cellLoc;
			info.netType = LocationInfo.NetType.NET_CDMA;
            info.sid = cdmaCell.getSystemId();
            info.nid = cdmaCell.getNetworkId();
            info.bid = cdmaCell.getBaseStationId();
            Log.i("LocationUtil", "sid:" + info.sid+", nid:" + info.nid+
            		", bid:" + info.bid);
		}
		
		return info;
	}
	
	// Fall back to operator info by IMSI.
	private LocationInfo getOperatorLocationInfo(){
		TelephonyManager telManager = (TelephonyManager)
				context.getSystemService(Context.TELEPHONY_SERVICE);
		
		LocationInfo info = new LocationInfo();
		info.type = LocationInfo.LocationType.LOCATION_BY_OPERATOR;
		info.imsi = telManager.getSubscriberId();
		Log.i("LocationUtil", "IMSI:" + info.imsi);
		// A null IMSI yields null, so getLastLocationInfo can return null when no identifying data
		// exists.
		if(info.imsi == null) return null;
		
		return info;
	}
	
	private GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {

	    public void onGpsStatusChanged(int event) {
	        // Only start and stop events are logged; other GPS status events pass through
	        // unhandled.
	        switch (event) {
	        case GpsStatus.GPS_EVENT_STARTED:
	        	Log.i("LocationUtil", "GPS started!");
	        	break;
	            
	        case GpsStatus.GPS_EVENT_STOPPED:
	        	Log.i("LocationUtil", "GPS stopped!");
	            break;
	        }
	    }
	};
}
