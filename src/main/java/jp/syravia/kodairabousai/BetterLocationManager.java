/*
 * Merges GPS and network location fixes with accelerometer and magnetometer readings, and hands
 * the results to abstract callbacks that a subclass supplies. start() clears earlier state, can
 * seed a fix from the last known location, and starts a progress and timeout timer. It then
 * registers the location and sensor listeners; stop() cancels the timer and removes those
 * registrations. Each live fix must pass isBetterLocation against currentLocation before
 * updateLocation stores it and counts it toward updateLimit. The elapsed counter time is shared:
 * the timer advances it and every accepted fix resets it.
 */
package jp.syravia.kodairabousai;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Subclasses receive progress, timeout, missing-provider, location and bearing events through the
 * five abstract callbacks.
 */
public abstract class BetterLocationManager {
    static final String TAG = "BetterLocationManager";
    private LocationManager locationManager;
    private LocationListener networkLocationListener;
    private LocationListener gpsLocationListener;
    private SensorManager sensorManager;
    private SensorEventListener sensorListener;

    private Sensor mAccelerometer;
    private Sensor mMagnetometer;

    public boolean isEnabled() {
        return enabled;
    }

    public boolean enabled = false;

    /**
     * Last accepted fix, null until the first one arrives after start(); both location listeners
     * compare incoming fixes against it.
     */
    Location currentLocation;

    private boolean useLastKnownLocation = DEFAULT_USE_LAST_KNOWN_LOCATION;
	/**
	 * Milliseconds by which a fix must be newer or older than the current one for isBetterLocation
	 * to decide on time alone.
	 */
	private long significantlyNewer = 1000L;
	private long delay = DEFAULT_DELAY;
	/**
	 * Timer period in milliseconds, and also the step added to time on each tick.
	 */
	long interval = DEFAULT_INTERVAL;
	/**
	 * Once time exceeds this, onLocationTimeout fires; a value of zero or less means start()
	 * creates no timer.
	 */
	long timeout = DEFAULT_TIMEOUT;
	private long minTime = 0L;
	private float minDistance = 0.0F;
    /**
     * Live fixes allowed before updateLocation calls stop(); zero means no limit.
     */
    private int updateLimit = DEFAULT_UPDATE_LIMIT;

    public static final boolean DEFAULT_USE_LAST_KNOWN_LOCATION = true;
    public static final long DEFAULT_DELAY = 0;
    public static final long DEFAULT_INTERVAL = 1000;
    public static final long DEFAULT_TIMEOUT = 15000;
    public static final int DEFAULT_UPDATE_LIMIT = 0;

    /**
     * Elapsed milliseconds as counted by timer ticks, not by the wall clock.
     */
    long time;
	private Timer locationTimer;

	protected abstract void onLocationProgress(long time);

	protected abstract void onLocationTimeout();

	protected abstract void onLocationProviderNotAvailable();

	protected abstract void onUpdateLocation(Location location, int count);
	protected abstract void onUpdateBearing(float bearing);

	/**
	 * Live fixes accepted since the last start(); seeded last-known fixes are not counted.
	 */
	private int updateCount;

	public BetterLocationManager(LocationManager locationManager, SensorManager sensorManager) {
		this.locationManager= locationManager;
        this.sensorManager = sensorManager;



        // The criteria are used only to log the provider the system would choose.
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE); //精度指定（FINE 高, COARSE 低）
        criteria.setAltitudeRequired(true); //高度
        criteria.setBearingRequired(true); //方角

        Log.d("LocationManager","getBestProvider:"+locationManager.getBestProvider(criteria, true));


    }

    /**
     * Builds one "name,type" line per sensor and logs each entry as well.
     */
    public String  getSensorListString()
    {
        java.util.List<Sensor> SensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);
        StringBuffer sb= new StringBuffer();
        for(Sensor sensor : SensorList) {
            Log.i(TAG, sensor.getName() + "," +	sensor.getType());
            sb.append(sensor.getName()+ "," +	sensor.getType()+"\n");
        }
        return sb.toString();

    }

	/**
	 * Checks GPS first and then network; the order only matters when two fixes compare as equal.
	 */
	public Location getLastKnownLocation() {
        String lp[]={
                LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER  };
        return getLastKnownLocation(lp);
	}


    /**
     * Skips null and disabled providers and keeps the fix that isBetterLocation prefers; returns
     * null if no provider gives one.
     */
    public Location getLastKnownLocation(String[] providers) throws IllegalArgumentException {
        Location bestResult = null;

        if (locationManager == null || providers == null) {
            return null;
        }

        for (String provider : providers) {
            if (provider == null) { continue; }
            if (!locationManager.isProviderEnabled(provider)) {
                continue;
            }
            Location location = locationManager.getLastKnownLocation(provider);
            if (isBetterLocation(bestResult, location)) {
                bestResult = location;
            }
        }
        return bestResult;

    }

    public boolean isProviderEnabled(String provider){
        return locationManager.isProviderEnabled(provider);

    }

    public boolean isUseLastKnownLocation() {
		return useLastKnownLocation;
	}

	public void setUseLastKnownLocation(boolean useLastKnownLocation) {
		this.useLastKnownLocation = useLastKnownLocation;
	}

	public long getSignificantlyNewer() {
		return significantlyNewer;
	}

	public void setSignificantlyNewer(long significantlyNewer) {
		this.significantlyNewer = significantlyNewer;
	}

	public long getDelay() {
		return delay;
	}

	public void setDelay(long delay) {
		// Timer.scheduleAtFixedRate rejects negative delays, so they are clamped to zero here.
		if(delay < 0) delay = 0;
		this.delay = delay;
	}

	public long getInterval() {
		return interval;
	}

	public void setInterval(long interval) {
		// The period is fixed when the timer is scheduled, and the runnable reads interval as its
		// step, so changing it while running is refused.
		if(locationTimer != null) throw new IllegalStateException();
		this.interval = interval;
	}

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public Location getCurrentLocation() {
		return currentLocation;
	}

	public void start() {
		// Stopping first means a second start() does not leave duplicate listeners or timers
		// behind.
		stop();
		this.currentLocation = null;
		this.updateCount = 0;


		if (locationManager == null) {
			return;
		}

        boolean gps_enabled=locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean net_enabled=locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean passive_enabled=locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);

        Log.d("LocationManager","NETWORK_PROVIDER:"+ Boolean.toString(net_enabled));
        Log.d("LocationManager","GPS_PROVIDER:"+ Boolean.toString(gps_enabled));
        Log.d("LocationManager","PASSIVE_PROVIDER:"+ Boolean.toString(passive_enabled));


        // The passive provider alone is not enough to start.
        if(!gps_enabled && !net_enabled) {
            onLocationProviderNotAvailable();
            return;
        }

        
		// Passing true keeps the seeded fix out of updateCount, so it cannot trigger updateLimit.
		if(useLastKnownLocation) {
			Location location = getLastKnownLocation();
			if(location != null) updateLocation(location, true);
		} 

		if(timeout > 0) {
			time = 0;
			// The Handler binds to the calling thread's Looper, and the daemon Timer thread posts
			// each tick to it, so callbacks run on the thread that called start().
			final Handler handler = new Handler();
			locationTimer = new Timer(true);
			locationTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// With delay 0, interval 1000 and timeout 15000, ticks report progress
							// 0 through 15000 and set time to 16000. The next tick fires the
							// timeout and resets time to 0, so the cycle repeats every 17 ticks
							// unless a fix resets time first.
							if(time > timeout) {
								onLocationTimeout();
							    time = 0;
                            } else {
								onLocationProgress(time);
								time += interval;
							}
						}
					});
				}
			}, delay, interval);
		}


        if(net_enabled) {
            networkLocationListener = new LocationListener() {
                public void onLocationChanged(Location location) {
                    // Only fixes that beat currentLocation are passed on, so a worse network fix
                    // never replaces a better GPS one.
                    if(isBetterLocation(currentLocation, location)) {
                        Log.v("LocationManager", "networkLocationListener:" + location.toString());
                        updateLocation(location, false);
                    }
                }
                
                public void onProviderDisabled(String provider) {
                }
                
                public void onProviderEnabled(String provider) {
                }
                
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }
            };

            // A minTime and minDistance of zero ask for updates as often as the provider delivers
            // them.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, networkLocationListener);
        }
		if(gps_enabled){
			gpsLocationListener = new LocationListener() {
				public void onLocationChanged(Location location) {
					if(isBetterLocation(currentLocation, location)) {
                        Log.v("LocationManager", "gpsLocationListener:" + location.toString());

						updateLocation(location, false);
					}
				}

				public void onProviderDisabled(String provider) {
				}

				public void onProviderEnabled(String provider) {
				}

				public void onStatusChanged(String provider, int status, Bundle extras) {
				}
			};
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, gpsLocationListener);
		}

        // The listener keeps the latest accelerometer and magnetic vectors between events, because
        // each event carries only one sensor's values.
        sensorListener= new SensorEventListener() {
            private static final int DIMENSION = 3;
            private static final int AXIS_NUM = 3;
            private static final int MATRIX_SIZE = 16;
            float [] inR = new float[MATRIX_SIZE];
            float [] outR = new float[MATRIX_SIZE];
            float [] I = new float[MATRIX_SIZE];
            float [] magneticValues = new float[DIMENSION];
            float [] accelerometerValues = new float[AXIS_NUM];
            float [] orientation = new float[ AXIS_NUM];

            float [] attitude = new float[AXIS_NUM];

            public void onAccuracyChanged(Sensor sensor, int accuracy) {
                Log.v("SensorManager", "sensorListener:" + sensor.toString());

            }

            public void onSensorChanged(SensorEvent event) {

                // Only the reporting sensor's vector changes; the other keeps its previous values,
                // which are zeros until its first event.
                switch(event.sensor.getType()){
                    case Sensor.TYPE_ACCELEROMETER:
                        accelerometerValues[0] = event.values[0];
                        accelerometerValues[1] = event.values[1];
                        accelerometerValues[2] = event.values[2];

                        break;
                    case Sensor.TYPE_MAGNETIC_FIELD:
                        magneticValues[0] = event.values[0];
                        magneticValues[1] = event.values[1];
                        magneticValues[2] = event.values[2];

                        break;
                    default:
                        Log.v("SensorManager", "sensorListener:" + event.sensor.getName());
                }

                if (magneticValues != null && accelerometerValues != null) {

                    // Builds the rotation matrix from the gravity and geomagnetic vectors. The
                    // remap with AXIS_X and AXIS_Y leaves the device axes as they are, and
                    // getOrientation writes azimuth, pitch and roll in radians.
                    SensorManager.getRotationMatrix(inR, I, accelerometerValues, magneticValues);
                    SensorManager.remapCoordinateSystem(inR,
                            SensorManager.AXIS_X, SensorManager.AXIS_Y, outR);
                    SensorManager.getOrientation(outR, attitude);
                    // azimuth in whole degrees, normalized to 0..360
                    attitude[0] = radianToDegree(attitude[0]);
                    // Negative azimuths wrap into 0 to 359; for example, -0.5 rad gives
                    // floor(-28.6) = -29, which becomes 331.
                    if(attitude[0] >= 0) {
                       attitude[0]  = attitude[0];
                    }else if(attitude[0] < 0) {
                        attitude[0]  = 360.0f + attitude[0];
                    }
                    attitude[1] = radianToDegree(attitude[1]);
                    attitude[2] = radianToDegree(attitude[2]);
                    updateBearing(attitude[0]);
                }




            }
            // Floor rounds toward negative infinity, so -0.1 degrees becomes -1, not 0.
            int radianToDegree(float radian) {
                return (int) Math.floor(Math.toDegrees(radian));
            }

            private float toOrientationDegrees(float radian) {
                if(radian >= 0) {
                    return (float)Math.floor(Math.toDegrees(radian));
                }else {
                    return (float)Math.floor(360f + Math.toDegrees(radian));
                }
            }

        };




        // The listener is registered with every sensor; types other than accelerometer and
        // magnetic field only reach the default branch's log.
        java.util.List<Sensor> SensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);
        for(Sensor sensor : SensorList) {
            Log.i(TAG, sensor.getName() + "," + sensor.getType());
            sensorManager.registerListener(sensorListener,
                sensor,
                SensorManager.SENSOR_DELAY_NORMAL);
        }


        mMagnetometer  = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        mAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        enabled = true;
		Log.v("LocationManager", "Started");
	}

	/**
	 * Each removal is guarded by a null check, so stop() can run before start() or more than once.
	 */
	public void stop() {
		if(locationManager != null) {
			if(locationTimer != null) {
				// The field is nulled so that setInterval is allowed again and the next start()
				// creates a fresh timer.
				locationTimer.cancel();
				locationTimer.purge();
				locationTimer = null;
			}
			if(networkLocationListener != null) {
				locationManager.removeUpdates(networkLocationListener);
			    networkLocationListener = null;
			}
			if(gpsLocationListener != null) {
				locationManager.removeUpdates(gpsLocationListener);
			    gpsLocationListener = null;
			}
		}

		if(sensorManager != null) {
            if(sensorListener != null) {
                sensorManager.unregisterListener(sensorListener);
            }
        }

		enabled = false;
		Log.v("LocationManager", "Stoped");
	}

	void updateLocation(Location location, boolean fromLastKnown) {
		// Only live fixes count. With updateLimit 3, the third accepted fix sets updateCount to 3
		// and calls stop(), and onUpdateLocation still receives it with count 3.
		if(!fromLastKnown && updateLimit > 0) {

			updateCount++;
			if(updateCount >= updateLimit) {
				stop();
			}
		}
		currentLocation = location;
		onUpdateLocation(location, updateCount);

		// Resetting time restarts the timeout countdown after every fix, seeded ones included.
		time = 0;

    }

    protected  void updateBearing(float bearing) {
        onUpdateBearing(bearing);
    }


	/**
	 * Two null providers count as the same; a null and a non-null provider do not.
	 */
	public static boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}


	/** Determines whether one Location reading is better than the current Location fix
	  * @param currentLocation  The current Location fix, to which you want to compare the new one
	  * @param newLocation  The new Location that you want to evaluate
	  */
	public boolean isBetterLocation(Location currentLocation, Location newLocation) {
		if (newLocation == null)
			return false;

		if (currentLocation == null)
			return true;	// A new location is always better than no location
		
		// Check whether the new location fix is newer or older
		long timeDelta = newLocation.getTime() - currentLocation.getTime();
		if (timeDelta > significantlyNewer) {
			return true; // Significantly newer than the current location, use the new location
		} else if (timeDelta < -significantlyNewer) {
			return false; // Significantly older than the current location, it must be worse
		}
		
		// Check whether the new location fix is more accurate
		int accuracyDelta = (int) (newLocation.getAccuracy() - currentLocation.getAccuracy());
		// With significantlyNewer at 1000, a fix 500 ms older but 20 m more accurate is still
		// accepted here.
		if (accuracyDelta < 0) {
			return true;	//If accuracy is better use new location
		} else if(timeDelta > 0 && accuracyDelta <= 0) {
			return true;	// If location is newer and the same or best accurate use new location
		} else if(timeDelta > 0 && accuracyDelta <= 200 && isSameProvider(newLocation.getProvider(), currentLocation.getProvider())) {
			return true;	// If location is newer and the same provider then use new location
		}
		return false;
	}
}
