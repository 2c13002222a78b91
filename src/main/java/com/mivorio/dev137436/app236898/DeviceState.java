/*
 * A stateless static check of external storage, made from Environment's state string. The private
 * constructor keeps the class from being instantiated.
 */
package com.mivorio.dev137436.app236898;

import android.os.Environment;

public final class DeviceState {

    private DeviceState() {
    }

    /**
     * True when external storage, where the audio cache keeps its files, is mounted.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
