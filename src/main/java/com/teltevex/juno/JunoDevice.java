/*
 * Describes a device that is recognised by a keyword in its Bluetooth name. A number is parsed
 * from the name when the object is built, and the version and low-battery state are filled in
 * later through setHandshakeData. Until handshake data arrives, getVersion returns null and
 * isLowBattery returns false.
 */
package com.teltevex.juno;

import android.bluetooth.BluetoothDevice;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JunoDevice
{
    public static boolean isJuno(final BluetoothDevice device)
    {
        // The null checks come first, so a device without a name gives false instead of a
        // NullPointerException.
        return (device != null && device.getName() != null && device.getName().contains(DEVICE_KEYWORD));
    }

    JunoDevice(final String name)
    {
        this.deviceName = name;
        this.versionFromName = getVersionFromName(name);
    }

    public String getDeviceName()
    {
        return deviceName;
    }

    public String getVersion()
    {
        return version;
    }

    public boolean isLowBattery()
    {
        return lowBattery;
    }

    void setHandshakeData(final JunoProtocol.JunoHandshakeData data)
    {
        // A null argument leaves the earlier version and battery flag unchanged.
        if (null != data)
        {
            this.version = data.getVersion();
            this.lowBattery = data.isBatteryLow();
        }
    }


    private static final String DEVICE_KEYWORD = "MJN";
    private static final Pattern VERSION_PATTERN = Pattern.compile("MJN([0-9]+)-");

    private String deviceName;
    private String version;
    private boolean lowBattery;

    private int versionFromName;
    public int getVersionFromName()
    {
        return versionFromName;
    }

    /**
     * Takes the digits between the keyword and the first following dash. For example, "MJN12-ABC"
     * yields 12, and a name with no such match yields 0.
     */
    private int getVersionFromName(final String name)
    {
        final Matcher matcher = VERSION_PATTERN.matcher(name);
        if (matcher.find())
        {
            return Integer.parseInt(matcher.group(1));
        }

        return 0;
    }
}
