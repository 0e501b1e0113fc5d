package com.devbrackets.android.exomedia.util;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import java.util.LinkedList;
import java.util.List;

/**
 * A class to manage device specific compatibility settings
 */
public class DeviceCompat {

    /**
     * Shared by every instance and filled once by the static block below.
     */
    protected static final List<DeviceEntry> knownDevices = new LinkedList<>();

    static {
        // Manufacturer-only entry: allDevices is true, so every model from this manufacturer
        // matches.
        knownDevices.add(new DeviceEntry("Amazon"));
    }

    /**
     * Determines if this device matches any of the known devices within
     * the specified list
     *
     * @param knownDevices The list of devices to compare the current Build
     *                     properties against
     *
     * @return True if this device matches one within the list
     */
    public boolean matchesKnownDevice(List<DeviceEntry> knownDevices) {
        // Manufacturer is compared case-insensitively; the model is compared only for entries that
        // do not cover all devices. An empty list never matches.
        for (DeviceEntry knownDevice : knownDevices) {
            if (Build.MANUFACTURER.equalsIgnoreCase(knownDevice.getManufacturer())) {
                //This covers the case with manufacturer level exclusion
                if (knownDevice.isAllDevices()) {
                    return true;
                }

                //Otherwise we make sure that this is the device
                if (Build.DEVICE.equalsIgnoreCase(knownDevice.getModel())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Determines if the ExoPlayer is supported on this device: either the
     * version of Android is Jelly Bean or later and the device is not in
     * the known device list, or it is an Amazon device that is a television
     * or runs Lollipop or later
     *
     * @param context To determine if the device is a television
     *
     * @return True if the device is supported
     */
    @SuppressWarnings({"RedundantIfStatement", "SimplifiableIfStatement"})
    public boolean isSupported(Context context) {
        // Jelly Bean or later and not listed counts as supported; listed devices fall through to
        // the next check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !matchesKnownDevice(knownDevices)) {
            return true;
        }

        // Devices from the listed manufacturer are still supported when they are televisions or
        // run Lollipop or later.
        if (Build.MANUFACTURER.equalsIgnoreCase("Amazon") && (isTelevision(context) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
            return true;
        }

        return false;
    }

    /**
     * Determines if the UI mode type is a 'television' mode unless
     * the current sdk is less than Android 5.0 (Lollipop)
     *
     * @param context To determine if we are in television mode
     *
     * @return True if we are running in television mode
     */
    public boolean isTelevision(Context context) {
        // Below Lollipop this returns false without querying the UI mode. A null manager also
        // gives false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UiModeManager manager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            return manager != null && manager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        }

        return false;
    }

    public static class DeviceEntry {
        private final String manufacturer;
        private final String model;
        /**
         * Always true from the only constructor, so the null model is never compared.
         */
        private boolean allDevices;

        public DeviceEntry(String manufacturer) {
            this.manufacturer = manufacturer;
            this.model = null;
            this.allDevices = true;
        }

        public String getManufacturer() {
            return manufacturer;
        }

        public String getModel() {
            return model;
        }

        public boolean isAllDevices() {
            return allDevices;
        }
    }
}
