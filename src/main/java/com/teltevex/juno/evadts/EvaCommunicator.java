/*
 * Drives an EVA-DTS exchange from two sides: next polls the protocol's queue, sending each
 * SendingMessage (whole, or byte by byte with a delay) and arming a timeout for each
 * ResponseMessage, while dataReceived feeds incoming bytes to the current response. A completed
 * response appends its stored data and advances; a response error or a timeout the response does
 * not accept ends with an error code. An empty queue or a final message finishes with a report
 * built from the stored data. All scheduling goes through one Handler, so stop cancels pending
 * sends and timeouts, and the stopped flag keeps late bytes from advancing.
 */
package com.teltevex.juno.evadts;

import android.os.Handler;

import com.teltevex.juno.ErrorCodes;
import com.teltevex.juno.Report;
import com.teltevex.juno.TelemetryFragment;
import com.teltevex.juno.TelemetryManager;

import java.util.Queue;

/**
 * Runs an EVA-DTS exchange: takes the protocol's messages in order, sends the SendingMessages and
 * feeds received bytes to the current ResponseMessage until it completes or its timeout runs out.
 * The data stored by the responses makes the report.
 */
public class EvaCommunicator implements TelemetryFragment.Communicator {

    public interface Protocol {
        Queue<JunoMessage> createMessages();

        int getExpectedMessageNumber();
    }

    private final TelemetryManager telemetryManager;
    private final Protocol protocol;
    /**
     * Bound to the looper of the constructing thread, so timeouts and delayed byte sends run
     * there.
     */
    private final Handler handler = new Handler();
    private Queue<JunoMessage> messages;
    private ResponseMessage response;
    private String deviceName;
    /**
     * Stored data of completed responses, joined in order; still empty at finish means
     * EVA_NO_DATA_ERROR.
     */
    private String storedData = "";
    private int messageCount = 0;
    private boolean transmissionBegun = false;
    private boolean stopped = false;

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            // handleTimeout returning true lets the exchange move on to the next message; false
            // ends it with EVA_TIMEOUT_ERROR.
            if (response.handleTimeout()) {
                next();
            } else {
                end(ErrorCodes.EVA_TIMEOUT_ERROR);
            }
        }
    };

    public EvaCommunicator(TelemetryManager telemetryManager, int type) {
        // EvaMessageCreator is the only protocol, for DEX/UCS and DDCMP alike.
        this.telemetryManager = telemetryManager;
        this.protocol = new EvaMessageCreator(telemetryManager);
    }

    @Override
    public void start(String deviceName) {
        this.deviceName = deviceName;
        messages = protocol.createMessages();
        // Ready is reported before the first message is polled.
        telemetryManager.setReady();
        next();
    }

    @Override
    public void stop() {
        stopped = true;
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void dataReceived(byte data) {
        // Bytes arriving while no response is pending, such as during a send, or after stop, are
        // dropped.
        if (stopped || response == null) {
            return;
        }
        // onTransmissionBegin fires once, on the first byte accepted.
        if (!transmissionBegun) {
            transmissionBegun = true;
            telemetryManager.onTransmissionBegin();
        }
        response.receiveData(data);
        // An error takes precedence over completion.
        if (response.hasError()) {
            end(response.getErrorCode());
        } else if (response.isComplete()) {
            // The timeout is removed so it cannot fire against the next response.
            handler.removeCallbacks(timeout);
            if (response.hasStoredData()) {
                storedData = storedData.concat(response.getStoredData());
            }
            if (response.isFinalMessage()) {
                finish();
            } else {
                next();
            }
        }
    }

    private void next() {
        if (stopped) {
            return;
        }
        JunoMessage message = messages.poll();
        // Cleared before anything else, so bytes arriving while the next message is sent are
        // dropped.
        response = null;
        if (message == null) {
            finish();
            return;
        }
        // Multiplying before dividing keeps integer precision, e.g. third message of 8 expected:
        // 3*100/8 = 37.
        telemetryManager.setProgress(++messageCount * 100 / protocol.getExpectedMessageNumber());
        if (message instanceof ResponseMessage) {
            response = (ResponseMessage) message;
            // Only one response is pending at a time, timed with its own duration.
            handler.postDelayed(timeout, response.getTimeout());
        } else {
            send((SendingMessage) message);
        }
    }

    private void send(final SendingMessage message) {
        final byte[] data = message.getMessage();
        if (!message.hasDelay()) {
            telemetryManager.sendMessage(data);
            message.onMessageSent();
            // Consecutive messages without delay chain synchronously through next.
            next();
            return;
        }
        // One byte at a time, with the message's delay after each byte.
        handler.post(new Runnable() {
            // Index of the next byte, kept inside the repeating runnable.
            private int sent = 0;

            @Override
            public void run() {
                if (sent < data.length) {
                    telemetryManager.sendMessage(new byte[]{data[sent++]});
                    // Each byte reposts the runnable after the delay, so one extra delay passes
                    // before onMessageSent, e.g. 3 bytes at 50 ms go out at 0, 50 and 100 ms, and
                    // onMessageSent runs at 150 ms.
                    handler.postDelayed(this, message.getDelay());
                } else {
                    message.onMessageSent();
                    next();
                }
            }
        });
    }

    private void finish() {
        if (storedData.isEmpty()) {
            end(ErrorCodes.EVA_NO_DATA_ERROR);
        } else {
            // Stopped first so no pending timeout or send runs after the report.
            stop();
            telemetryManager.finishCommunication(Report.createEvaReport(storedData, deviceName));
        }
    }

    private void end(int error) {
        stop();
        telemetryManager.endWithError(error);
    }
}
