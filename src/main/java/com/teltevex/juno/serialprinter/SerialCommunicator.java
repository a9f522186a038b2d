/*
 * Assembles a serial printer transmission byte by byte and hands the finished report to the
 * telemetry manager. start sets the baud rate and builds machine definitions asynchronously; only
 * when that build succeeds is stopped cleared, so incoming bytes are accepted. Each byte is
 * decoded, appended to rawData and fed through a state machine: wait for the transmission start,
 * then match a machine's start pattern, then read until that machine's end pattern or the generic
 * transmission end. A repeating timeout finishes with whatever was gathered once a full period
 * passes without data, and stop cancels it.
 */
package com.teltevex.juno.serialprinter;

import android.os.Handler;

import com.teltevex.juno.Report;
import com.teltevex.juno.TelemetryFragment;
import com.teltevex.juno.TelemetryManager;

import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SerialCommunicator implements TelemetryFragment.Communicator {

    private static final int TIMEOUT = 3000;

    /**
     * Set on every processed byte and cleared by the timeout task with compareAndSet, which is how
     * a silent period is detected.
     */
    private AtomicBoolean dataReceived = new AtomicBoolean(false);
    private int readLines = 0;
    private ReadStatus readStatus = ReadStatus.SearchingTransmissionStart;
    private List<Machine> machines = null;
    private Machine machine;
    private TelemetryManager telemetryManager;
    private String rawData = "";
    private String deviceName;
    private boolean stopped = true;
    private Handler timeoutHandler;

    public SerialCommunicator(TelemetryManager telemetryManager) {
        this.telemetryManager = telemetryManager;
    }

    @Override
    public void start(String deviceName) {
        this.deviceName = deviceName;

        // The rate is fixed at 9600 and set before the definitions are built.
        telemetryManager.setBaudRate(9600);

        new MachineDefinitionTasks.MachineBuildTask(
                telemetryManager.getActivity(),
                new MachineDefinitionTasks.MachineBuildListener() {
                    @Override
                    public void onBuildComplete(List<Machine> machineList) {
                        machines = machineList;
                        stopped = false;

                        telemetryManager.setReady();
                    }

                    @Override
                    public void onBuildFail(int error) {
                        telemetryManager.endWithError(error);
                    }
                }
        ).execute();
    }

    @Override
    public void stop() {
        // Removing all callbacks keeps a pending timeout from finishing the communication after
        // stop.
        stopped = true;
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void dataReceived(byte data) {
        // Bytes are ignored until the machine definitions are built in start(), and after stop().
        if (!stopped) {
            processData(new String(new byte[]{data}, Charset.forName(TelemetryManager.ENCODING)));
        }
    }

    private void processData(String s) {

        rawData = rawData.concat(s);

        readLines += Machine.countLineBreaks(s);

        dataReceived.set(true);

        if (machine != null) {
            // Integer percentage of the lines the matched machine is expected to send, e.g. 30
            // lines read of 60 gives 50.
            int progress = readLines * 100 / machine.getNumberLines();
            telemetryManager.setProgress(progress);
        }

        switch (readStatus) {
            case SearchingTransmissionStart:

                if (Machine.transmissionStarted(rawData)) {
                    readStatus = ReadStatus.SearchingHeader;
                    telemetryManager.onTransmissionBegin();

                    // Finishes the communication once no data arrived during a whole timeout period
                    timeoutHandler = new Handler();
                    // Scheduled once, when the transmission start is first seen; the task then
                    // runs every TIMEOUT milliseconds until it or a matched end cancels it.
                    timeoutHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // Reposting first keeps the check periodic; on a silent period the
                            // removal below also cancels this repost, so the task stops.
                            timeoutHandler.postDelayed(this, TIMEOUT);
                            if (!dataReceived.compareAndSet(true, false)) {
                                timeoutHandler.removeCallbacksAndMessages(null);
                                readStatus = ReadStatus.Finished;
                                if (machine != null) {
                                    // Timeout path passes false where the marker-based endings
                                    // pass true; a matched machine gives a printer report,
                                    // otherwise an unknown-printer report.
                                    telemetryManager.finishCommunication(
                                            Report.createPrinterReport(
                                                    rawData,
                                                    deviceName,
                                                    false,
                                                    machine));

                                } else {
                                    telemetryManager.finishCommunication(
                                            Report.createUnknownPrinterReport(
                                                    rawData,
                                                    deviceName,
                                                    false));
                                }
                            }
                        }
                    }, TIMEOUT);
                }
                break;

            case SearchingHeader:

                // A transmission end before any machine's start pattern matched yields an
                // unknown-printer report.
                if (Machine.transmissionEnded(rawData)) {
                    timeoutHandler.removeCallbacksAndMessages(null);
                    readStatus = ReadStatus.Finished;
                    telemetryManager.finishCommunication(
                            Report.createUnknownPrinterReport(
                                    rawData,
                                    deviceName,
                                    true));
                    break;
                }

                // The whole accumulated rawData is tested on every byte; the first machine in list
                // order that matches wins, and if none does the state stays SearchingHeader for
                // the next byte.
                for (Machine machine : machines) {
                    if (machine.startPatternMatches(rawData)) {
                        this.machine = machine;
                        readStatus = ReadStatus.Reading;
                        break;
                    }
                }

                break;

            case Reading:

                // Either the machine's own end pattern or the generic transmission end completes
                // the read.
                if (machine.endPatternMatches(rawData) || Machine.transmissionEnded(rawData)) {
                    readStatus = ReadStatus.Finished;
                    timeoutHandler.removeCallbacksAndMessages(null);
                    telemetryManager.finishCommunication(
                            Report.createPrinterReport(
                                    rawData,
                                    deviceName,
                                    true,
                                    machine));
                }
                break;
        }
    }

    /**
     * Finished has no case in processData, so later bytes are still appended and counted but
     * produce no further report.
     */
    private enum ReadStatus {
        SearchingTransmissionStart, SearchingHeader, Reading, Finished
    }
}
