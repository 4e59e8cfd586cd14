package net.mivorio.dev459376.app639929;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Sets an episode as the default sound of a type. TODO(downloads issue).
 */
public class SetRingtoneService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
