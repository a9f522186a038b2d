/*
 * Builds the byte frames sent to the device and collects the handshake reply. Each frame starts
 * with a one-byte command and ends with the END byte, and only createMessage escapes its payload.
 * Handshake gathers received bytes until END arrives, then obtainInformation decodes them as
 * ISO-8859-1 JSON into a JunoHandshakeData.
 */
package com.teltevex.juno;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class JunoProtocol
{
    static byte[] createMessage(final byte[] msg)
    {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(MESSAGE);

        for (final byte b : msg)
        {
            // A payload byte equal to END or ESCAPE is preceded by ESCAPE, so a receiver can tell
            // a literal value from the frame terminator. For example, payload {0x41, 0x17} becomes
            // 0x11 0x41 0x10 0x17 0x17.
            if ((b == END) || (b == ESCAPE))
            {
                bos.write(ESCAPE);
                bos.write(b);
            }
            else
            {
                bos.write(b);
            }
        }

        bos.write(END);

        return bos.toByteArray();
    }

    static byte[] createStartCommand()
    {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(RESTART);
        bos.write(END);
        return bos.toByteArray();
    }

    static byte[] createHandshake()
    {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(HANDSHAKE);
        bos.write(END);
        return bos.toByteArray();
    }

    static byte[] createSetBaudCommand(final int baudRate)
    {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(SET_BAUD);
        // The rate is written as two bytes, low byte first, and any bits above the sixteenth are
        // dropped. For example, 9600 (0x2580) produces 0x12 0x80 0x25 0x17.
        bos.write(baudRate & 0xFF);
        bos.write((baudRate & 0xFF00) >>> 8);
        bos.write(END);
        return bos.toByteArray();
    }

    static byte[] createSetPortCommand(final int idx)
    {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(SET_PORT);
        // ByteArrayOutputStream.write keeps only the low eight bits of idx.
        bos.write(idx);
        bos.write(END);
        return bos.toByteArray();
    }

    public static class JunoHandshakeData
    {
        public String getVersion()
        {
            return version;
        }

        private void setVersion(final String version)
        {
            this.version = version;
        }

        public boolean isBatteryLow()
        {
            return batteryLow;
        }

        private void setBatteryLow(final boolean batteryLow)
        {
            this.batteryLow = batteryLow;
        }

        private String version;

        private boolean batteryLow;
    }

    public static class Handshake
    {
        /**
         * The buffer is never reset, so bytes from successive replies keep piling up in the same
         * instance.
         */
        private ByteArrayOutputStream handshake;

        public Handshake()
        {
            handshake = new ByteArrayOutputStream(30);
        }

        /**
         * @param value received byte
         * @return Whether end of the handshake has been reached.
         */
        public boolean onDataReceived(final byte value)
        {
            if (END == value)
            {
                // The END byte signals completion and is not stored in the buffer.
                return true;
            }
            else
            {
                handshake.write(value);
                return false;
            }
        }

        public JunoHandshakeData obtainInformation()
        {
            final JunoHandshakeData data = new JunoHandshakeData();
            // ISO-8859-1 maps each byte to exactly one char, so no byte is altered before JSON
            // parsing.
            final String response = new String(handshake.toByteArray(), Charset.forName("ISO-8859-1"));
            try
            {
                final JSONObject json = new JSONObject(response);
                // A missing battery key counts as 0, so the battery is low only when the value is
                // exactly 1. A missing version key gives null.
                data.setBatteryLow(json.optInt(BATTERY_JSON, 0) == 1);
                data.setVersion(json.optString(VERSION_JSON, null));
                return data;
            }
            catch (final JSONException e)
            {
                Log.w(LOG_TAG, e);
            }

            // Returns null after logging a warning when the reply is not valid JSON, and
            // JunoDevice.setHandshakeData ignores a null.
            return null;
        }

        private static final String BATTERY_JSON = "battery";
        private static final String VERSION_JSON = "version";
    }

    private static final byte END = 0x17;
    private static final byte ESCAPE = 0x10;
    private static final byte RESTART = 0x01;
    private static final byte MESSAGE = 0x11;
    private static final byte HANDSHAKE = 0x14;
    private static final byte SET_BAUD = 0x12;
    private static final byte SET_PORT = 0x13;
    private static final String LOG_TAG = JunoProtocol.class.getSimpleName();
}
