// Stand-in for the Facebook Audience Network SDK's AdsProcessPriorityService (not available here): an empty service.
package com.facebook.ads.internal.ipc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AdsProcessPriorityService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
