// Stand-in for the AMap SDK: the location client; reports Android's last known fix (LocationManager) at the option's interval.
package com.amap.api.location;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;

public class AMapLocationClient {
    /** Failure codes from the SDK's table (AmapServ maps them to texts): no location permission; no fix to be had. */
    private static final int ERROR_NO_PERMISSION = 12;
    private static final int ERROR_NO_FIX = 13;
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
            LocationManager.FUSED_PROVIDER, LocationManager.PASSIVE_PROVIDER};

    private final Context context;
    private final Geocoder geocoder;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private NotificationManager notificationManager;
    private int notificationId;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (listener != null) listener.onLocationChanged(locate());
            if (!option.onceLocation) handler.postDelayed(this, option.interval);
        }
    };

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext();
        geocoder = Geocoder.isPresent() ? new Geocoder(this.context) : null;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    /** Shows the notification while locating goes on in the background. */
    public void enableBackgroundLocation(int id, Notification notification) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationId = id;
        notificationManager.notify(id, notification);
    }

    public void disableBackgroundLocation(boolean removeNotification) {
        if (removeNotification && notificationManager != null) notificationManager.cancel(notificationId);
        notificationManager = null;
    }

    /** The first report comes at once, the next ones every interval unless once-location is set. */
    public void startLocation() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stopLocation() {
        handler.removeCallbacks(tick);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    /**
     * Unlike the SDK, this does no positioning of its own and ignores the location mode; providers
     * are asked in array order until one has a last known fix, so an old GPS fix wins over a newer
     * network one.
     */
    private AMapLocation locate() {
        Location fix = null;
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : PROVIDERS) {
                if (fix == null) fix = manager.getLastKnownLocation(provider);
            }
        } catch (SecurityException e) {
            return new AMapLocation(ERROR_NO_PERMISSION, 0, 0, 0, "");
        }
        if (fix == null) return new AMapLocation(ERROR_NO_FIX, 0, 0, 0, "");
        return new AMapLocation(0, fix.getLatitude(), fix.getLongitude(), fix.getAccuracy(), address(fix));
    }

    private String address(Location fix) {
        try {
            // Addresses come from Android's Geocoder, not the SDK's service; with no geocoder, no
            // result or an I/O failure, the address is "".
            List<Address> found = geocoder == null ? null : geocoder.getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
            if (found != null && !found.isEmpty() && found.get(0).getMaxAddressLineIndex() >= 0) {
                return found.get(0).getAddressLine(0);
            }
        } catch (IOException e) {
            // No geocoding service answered: the fix goes out without an address.
        }
        return "";
    }
}
