package com.ralvavan.utils;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Tells a tablet from a phone.
 */
public class DeviceUtils {

    public enum DeviceType {
        PHONE, TABLET
    }

    /**
     * @return TABLET for a large or bigger screen, else PHONE
     */
    public static DeviceType getDeviceType(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? DeviceType.TABLET : DeviceType.PHONE;
    }
}
