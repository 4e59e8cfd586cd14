/*
 * Reports whether external storage is mounted read-write; read-only and every other state count as
 * unavailable.
 */
package net.mivorio.dev459376.app639929;

import android.os.Environment;

/**
 * The state of the device's external storage, where downloads go.
 */
final class StorageUtils {
    static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
