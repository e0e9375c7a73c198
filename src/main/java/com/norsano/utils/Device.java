package com.norsano.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

public class Device {
    private static final String PREF_KEY = "Device";
    private static final String KEY_DEVICE_UID = "deviceUID";

    public static String getAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * An id made on the first call and kept for this install, so it stays the same across launches.
     */
    public static String getDeviceUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        String uid = prefs.getString(KEY_DEVICE_UID, null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICE_UID, uid).commit();
        }
        return uid;
    }
}
