/*
 * Defines what a Communicator calls to send data, set the port or baud rate and report progress,
 * results or errors, plus shared encoding and port constants.
 */
package com.teltevex.juno;

import android.app.Activity;

public interface TelemetryManager {
    public String ENCODING = "ISO-8859-1";
    public byte PORT_RS232 = 0x00;
    public byte PORT_DIRECT = 0x01;

    void sendMessage(byte[] data);

    void setBaudRate(int baudRate);

    void setSerialPort(int port);

    void setReady();

    void onTransmissionBegin();

    void setProgress(int progress);

    void finishCommunication(Report report);

    void endWithError(int error);

    Activity getActivity();
}
