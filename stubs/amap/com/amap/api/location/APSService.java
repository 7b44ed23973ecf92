// Stand-in for the AMap SDK: the location service base; a plain Service.
package com.amap.api.location;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class APSService extends Service {
    public APSService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
