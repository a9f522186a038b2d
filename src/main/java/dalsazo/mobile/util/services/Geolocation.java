/*
 * Finds the device position asynchronously. locate checks that the GPS or network provider is on
 * and starts location updates into a static cache. A background thread then polls that cache up to
 * ten times, one second apart, until a fix accurate to 70 m or better appears. It then stops
 * updates and hands a Result to the listener. The cache is shared by all instances and counts as
 * empty once it is older than ten minutes.
 */
package dalsazo.mobile.util.services;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import com.crashlytics.android.Crashlytics;

import java.util.Date;

/**
 * Implement GPS system to gather and maintain updated geolocation information.
 * usage:
 * Geolocation geolocation = new Geolocation(context);
 * geolocation.locate(listener);
 * 
 * Do not rely on Result.getLocation(). it might be null. 
 * Instead, call Result.getLatitude() and Result.getLongitude()
 */
public class Geolocation {
	
	/**
	 * Updates come at most once a second with no distance filter, so every fix reaches
	 * assignIfApplicable.
	 */
	private static final long LISTENER_UPDATE_MILLISECONDS = 1000; // every second
	private static final float LISTENER_UPDATE_METERS = 0f; // don't filter
	/**
	 * A new fix is rejected only when its accuracy radius is more than 90 m worse than the cached
	 * one.
	 */
	private static final int UPDATE_ACCURACY_THRESHOLD = 90; // meters
	
	/**
	 * 10*60*1000L*1000L*1000L = 600,000,000,000 ns. Multiplying by a long keeps the product from
	 * overflowing int.
	 */
	private static final long EXPIRATION_NANOSECONDS = 10 * 60 * 1000L * 1000L * 1000L; // ten minutes
	/**
	 * Result.isNearby counts two results as nearby when they are less than 100 m apart.
	 */
	private static final float NEARBY_MAX_DISTANCE = 100; // meters
	
	/**
	 * spin accepts a fix of 70 m or better, checking every 1000 ms for at most 10 tries, so it
	 * waits about ten seconds at worst.
	 */
	private static final float RESOLUTION_ACCURACY_THRESHOLD = 70;
	private static final int RESOLUTION_ATTEMPT_INTERVAL = 1_000; // milliseconds
	private static final int RESOLUTION_MAX_ATTEMPTS = 10;
	
	/**
	 * Static, so all instances share one cached fix, written by listener callbacks and read by
	 * spin on the background thread.
	 */
	private static CachedLocation location;
	
	private final LocationManager locationManager;
	private final LocationListener locationListener;

	private static Location peekCurrentLocation() {
		CachedLocation cachedLocation = location;
		if (cachedLocation == null) {
			return null;
		}
		// Age uses the boot clock on API 17+ and wall-clock time converted to ns before that,
		// matching how CachedLocation stamped the fix. For example, a fix stamped 11 minutes ago
		// gives 660e9 ns, which is over 600e9, so null is returned.
		if ( ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ?
				SystemClock.elapsedRealtimeNanos() : 
				System.currentTimeMillis() * 1000L * 1000L) - cachedLocation.getNanoTime()) > EXPIRATION_NANOSECONDS ) {
			return null;
		}
		return cachedLocation.getLocation();
	}
		
	public Geolocation(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		
		locationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				assignIfApplicable(location);
			}
			
			@Override
			public void onProviderDisabled(String provider) {}
			
			@Override
			public void onProviderEnabled(String provider) {}
			
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {}
		};
	}
	
	private void assignIfApplicable(Location newLocation) {
		if (newLocation == null) {
			return;
		}
		
		Location oldLocation = peekCurrentLocation();
		// An empty or expired cache takes any fix, whatever its accuracy.
		if (oldLocation == null) {
			location = CachedLocation.wrap(newLocation);
			return;
		}
		
		float newAccuracy = newLocation.getAccuracy(); // smaller is better
		float oldAccuracy = oldLocation.getAccuracy();
		// The difference is truncated to int before the comparison. With an old accuracy of 10 m,
		// a new one of 100.5 m gives 90, which is not over 90, so the fix is kept; 101 m gives 91,
		// so it is dropped. Any better fix always replaces the cached one.
		boolean isNewLocationInBadAccuracyRange = (int)(newAccuracy - oldAccuracy) > UPDATE_ACCURACY_THRESHOLD;
		if (!isNewLocationInBadAccuracyRange) {
			location = CachedLocation.wrap(newLocation);
			return;
		}
	}
	
	private boolean isGeoLocationEnabled() {
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
				locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}
	
	private void startListening() {
		try {
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setPowerRequirement(Criteria.POWER_HIGH);
			criteria.setCostAllowed(true);
			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(false);
			criteria.setSpeedRequired(false);
			
			// The provider is picked from the criteria above. Updates are delivered on the calling
			// thread's Looper because the looper argument is null.
			locationManager.requestLocationUpdates(
				LISTENER_UPDATE_MILLISECONDS,
				LISTENER_UPDATE_METERS,
				criteria,
				locationListener,
				null
			);
		} catch (Exception e){
			// A failure to register, such as missing permission or no Looper on the calling
			// thread, is only logged. locate still goes on, and spin reports whatever is already
			// cached.
			Crashlytics.logException(e);
		}
	}
	
	private void stopListening() {
		locationManager.removeUpdates(locationListener);
	}
	
	/**
	 * Both results are built as enabled because locate has already checked the providers.
	 */
	private Result spin() throws InterruptedException {
		for (int attempt = 0; attempt < RESOLUTION_MAX_ATTEMPTS; attempt++) {
			Location location = peekCurrentLocation();
			boolean isLocationHighEnough = location != null && location.getAccuracy() <= RESOLUTION_ACCURACY_THRESHOLD;
			if (isLocationHighEnough) {
				return new Result(location, true);
			}
					
			Thread.sleep(RESOLUTION_ATTEMPT_INTERVAL);
		}
		
		// no accurate enough location was found, return whatever is cached
		return new Result(peekCurrentLocation(), true);
	}
	
	public void locate(final GeolocationListener listener) {
		try {
			// When both providers are off, the listener gets GpsUnavailable at once and no thread
			// is started.
			boolean isEnabled = isGeoLocationEnabled();
			if (!isEnabled) {
				listener.onResult(new Result(null, false));
				return;
			}
			
			startListening();
		} catch (Throwable e) {
			// A failure here is reported to the listener as Unresolved and then rethrown to the
			// caller.
			listener.onResult(new Result(null, true));
			throw e;
		}
		
		// spin sleeps, so it runs through AsyncTask's shared serial executor, and the listener is
		// called from that background thread.
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				Result result;
				try {
					try {
						result = spin();
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
				} catch (Throwable e) {
					// On failure, updates are stopped and the listener still gets Unresolved
					// before the error is rethrown. Every path past the provider check therefore
					// calls stopListening.
					stopListening();
					listener.onResult(new Result(null, true));
					throw e;
				}
				stopListening();
				
				// At this point, the result is never null.
				if (result == null) {
					result = new Result(null, true);
				}
				
				listener.onResult(result);
			}
		});
	}
	
	
	
	
	public static class Result {
		
		private final Location location;
		private final ResultCode resultCode;
		
		/**
		 * Disabled providers take priority; then a null location gives Unresolved, and anything
		 * else gives Resolved.
		 */
		private static ResultCode evaluateResultCode(Location location, boolean isGeoLocationEnabled) {
			if (!isGeoLocationEnabled) {
				return ResultCode.GpsUnavailable;
			}
			if (location == null) {
				return ResultCode.Unresolved;
			} else {
				return ResultCode.Resolved;
			}
		}
		
		private Result(Location location, boolean isGeoLocationEnabled) {
			this.location = location;
			this.resultCode = evaluateResultCode(location, isGeoLocationEnabled);
		}
		

		public Location getLocation() {
			return this.location;
		}

		public ResultCode getResultCode() {
			return this.resultCode;
		}


		/**
		 * A missing location reads as 0.0 here, so a real 0,0 position can only be told apart
		 * through getResultCode.
		 */
		public Double getLatitude() {
			if (this.location == null) {
				return 0d;
			}
			return location.getLatitude();
		}

		public Double getLongitude() {
			if (this.location == null) {
				return 0d;
			}
			return location.getLongitude();
		}

		/**
		 * Truncated to whole meters, so 12.9 becomes 12; a missing location gives -1.
		 */
		public int getAccuracy() {
			if (this.location == null) {
				return -1;
			}
			return (int)location.getAccuracy();
		}
		
		public Date getLocationDate() {
			if (this.location == null) {
				return null;
			}
			return new Date(this.location.getTime());
		}
	    public String getProvider(){
	        if (this.location == null){
	            return null;
	        }
	        return this.location.getProvider();
	    }

		/**
		 * False when either side lacks a location; otherwise the straight-line distance must be
		 * under 100 m.
		 */
		public boolean isNearby(Result other) {
			return 
				location != null &&
				other != null &&
				other.getLocation() != null &&
				location.distanceTo(other.getLocation()) < NEARBY_MAX_DISTANCE
			;
		}
		
	}

	
	
	
	public static enum ResultCode {
		 Resolved,
		 Unresolved,
		 GpsUnavailable
	}
	
	
	public interface GeolocationListener {
		void onResult(Result result);
	}
	
	
	
	
	private static class CachedLocation {
		
		/**
		 * Stamps each fix on the same clock that peekCurrentLocation reads: boot-relative
		 * nanoseconds on API 17+, otherwise wall-clock milliseconds times 1,000,000.
		 */
		private static long evaluateLocationNanoTime(Location location) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				return location.getElapsedRealtimeNanos();
			}
			return location.getTime() * 1000L * 1000L;
		}
		
		private static CachedLocation wrap(Location location) {
			if (location == null) {
				return null;
			}
			return new CachedLocation(location, evaluateLocationNanoTime(location));
		}
		
		private final Location location;
		private final long nanoTime;
		
		public CachedLocation(Location location, long nanoTime) {
			this.location = location;
			this.nanoTime = nanoTime;
		}
		
		public Location getLocation() {
			return this.location;
		}
		
		public long getNanoTime() {
			return this.nanoTime;
		}
		
	}
	
}
