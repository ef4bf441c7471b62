/*
 * Feeds location data from the platform LocationManager to a LocationCallback. startUpdates checks
 * fine location permission, reports any cached GPS fix at once, then registers this object for
 * location updates every second, GPS status events and NMEA sentences; stopUpdates removes all
 * three registrations. Status events become fixed and total satellite counts, and $GPGSA sentences
 * give the HDOP value.
 */
package com.jalralin.driver.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import java.util.Iterator;

public class GpsLocationListener implements LocationListener, GpsStatus.NmeaListener, GpsStatus.Listener {

    public interface LocationCallback {
        void onLocationUpdate(Location location);
        void onHdopChanged(double hdop);
        void onPermissionDenied();
        void onSatellitesChanged(int fixed, int sats);
    }

    private LocationManager locationManager;
    private Context context;
    private LocationCallback callback;

    public GpsLocationListener(LocationCallback callback, Context context) {
        this.callback = callback;
        this.context = context;
        locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * isNetwork and isGPS are flag strings: only when both equal "1" is the network provider used,
     * and any other pair, such as "1" and "0", falls back to GPS. Null flags throw
     * NullPointerException.
     */
    public void startUpdates(String isNetwork, String isGPS) {
        // Reports denial when fine permission is missing, since the GPS provider and the status
        // and NMEA listeners need it.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            callback.onPermissionDenied();
        } else {
            // getLastKnownLocation can return null when no GPS fix is cached, so the immediate
            // report is then skipped.
            if (locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null)
                callback.onLocationUpdate(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
            // 1000 ms, no minimum distance
            if (isNetwork.equals("1") && isGPS.equals("1"))
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, this);
            else
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
            locationManager.addGpsStatusListener(this);
            locationManager.addNmeaListener(this);
        }
    }

    /**
     * Either fine or coarse permission is enough here; with neither, denial is reported and the
     * registrations from startUpdates stay in place.
     */
    public void stopUpdates() {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            callback.onPermissionDenied();
        } else {
            locationManager.removeUpdates(this);
            locationManager.removeGpsStatusListener(this);
            locationManager.removeNmeaListener(this);
        }
    }

    @Override
    public void onGpsStatusChanged(int event) {

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            try {
                // Passing null asks the manager for a new GpsStatus object instead of filling an
                // existing one.
                GpsStatus gpsStatus = locationManager.getGpsStatus(null);
                if (gpsStatus != null) {
                    Iterable<GpsSatellite> satellites = gpsStatus.getSatellites();
                    Iterator<GpsSatellite> sat = satellites.iterator();
                    int satCount = 0;
                    int fixedCount = 0;
                    // Counts every listed satellite and those used in the current fix; eight
                    // listed with five used gives onSatellitesChanged(5, 8).
                    while (sat.hasNext()) {
                        GpsSatellite gpsS = sat.next();
                        String s = "Satellite" + satCount++ + ": " + gpsS.getPrn() + "," + gpsS.usedInFix() + "," + gpsS.getSnr() + "," + gpsS.getAzimuth() + "," + gpsS.getElevation() + "\n\n";
                        fixedCount = gpsS.usedInFix() ? fixedCount + 1 : fixedCount;
                    }//while (sat.hasNext())

                    callback.onSatellitesChanged(fixedCount, satCount);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }//public void onGpsStatusChanged(int event)

    @Override
    public void onLocationChanged(Location location) {

        // Null locations are dropped so the callback only ever sees real fixes.
        if (location != null) {
            callback.onLocationUpdate(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onNmeaReceived(long timestamp, String nmea) {

        if (nmea != null) {
            String nmeaParts[] = nmea.split(",");

            // In an NMEA GSA sentence field 0 is the id, fields 3 to 14 the satellite slots and
            // field 16 the HDOP. Only the $GPGSA id is matched, ignoring case, and an empty HDOP
            // field or a short sentence throws and is silently ignored.
            if (nmeaParts[0].equalsIgnoreCase("$GPGSA")) {
                try {
                    callback.onHdopChanged(Double.valueOf(nmeaParts[16]).doubleValue());
                } catch (Exception e) {
                }
            }
        }//if (nmea != null)
    }
}
