/*
 * Runs a vending-machine telemetry read through a headless TelemetryFragment and reports progress
 * in a small set of views. attach() loads the enabled flag, the configured protocols and the
 * asset's last-used protocol, sets up the UI, and after an activity recreation rebinds to a
 * fragment that is still running. A click on the trigger disables the UI, then either replays a
 * report from the Cache or starts a fragment for the selected protocol. Listener relays fragment
 * callbacks to the UI. complete() stores each finished read, remembers the protocol when the
 * report is consistent, hands it to onReport, and removes the fragment. UI holds the selected
 * protocol and the last result shared by these steps.
 */
package dalsazo.mobile.util;

import dalsazo.mobile.R;
import dalsazo.mobile.app.common.MasterActivity;
import dalsazo.mobile.util.model.DataObject;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltevex.juno.ErrorCodes;
import com.teltevex.juno.JunoDevice;
import com.teltevex.juno.Report;
import com.teltevex.juno.TelemetryFragment;
import com.teltevex.juno.serialprinter.Machine;
import com.teltevex.juno.serialprinter.MachineDefinitionTasks;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Subclasses supply the Cache and implement onReport; attach() must be called before the trigger
 * button does anything.
 */
public abstract class JunoDriver {

    /**
     * Protocol keys as they appear in the MOBILE_JUNO_PROTOCOLS system property and in the
     * per-asset protocol record. Each key maps to a spinner label and to a telemetry and
     * connection type pair.
     */
    private static final String PROTOCOL_DEX_BIANCHI = "dex@bianchi";
    private static final String PROTOCOL_DDCMP_BIANCHI = "ddcmp@bianchi";
    private static final String PROTOCOL_DEX_NW = "dex@nw";
    private static final String PROTOCOL_DDCMP_NW = "ddcmp@nw";
    private static final String PROTOCOL_PRINTER_NW = "printer@nw";
    /**
     * Lets restore() and destroy() find the fragment again after the activity has been recreated.
     */
    private static final String FRAGMENT_TAG = "TELEMETRY_TAG";

    private final UI ui;
    private final MasterActivity activity;
    private final Bundle savedInstanceState;
    private final Cache cache;
    private final String assetId;
    /**
     * Set by exchange() or restore(); it stays null when no read has run in this driver's
     * lifetime.
     */
    private TelemetryFragment telemetry;

    protected JunoDriver(String assetId, Cache cache, Bundle savedInstanceState, MasterActivity activity, View container, TextView triggerButton, Spinner triggerProtocol, View triggerProtocolLabel, View feedbackContainer, ImageView feedbackIcon, TextView feedbackMessage, View batteryContainer) {
        this.assetId = assetId;
        this.cache = cache;
        this.savedInstanceState = savedInstanceState;
        this.activity = activity;
        ui = new UI(this, activity, container, triggerButton, triggerProtocol, triggerProtocolLabel, feedbackContainer, feedbackIcon, feedbackMessage, batteryContainer);
    }

    /**
     * Receives a freshly completed report with consistency OK or ALERT, together with the record
     * just stored, or a report rebuilt from a cached record.
     */
    protected abstract void onReport(Report report, CacheRecord record);

    private void complete(Report report) {
        // Each completed read gets a new random GUID and the current time.
        CacheRecord cr = CacheRecord.create(report, new Date());
        // The record is stored before the consistency check, so inconsistent reads are kept in the
        // database too.
        activity.getDBManagerInstance().createJunoCache(cr.getGuid(), cr.getMachineId(), cr.getDeviceName(), cr.getReportSource(), report.getConsistency(), cr.getData());

        // This is the spinner selection at completion time, which is what gets remembered for the
        // asset.
        String protocol = ui.getLastProtocol();
        // Only consistency levels 1 and 2 are accepted as a complete report
        switch (report.getConsistency()) {
            case Report.CONSISTENCY_OK:
            case Report.CONSISTENCY_ALERT:
                // The protocol is saved only for accepted reports, so the next attach() preselects
                // a protocol that worked.
                if (!TextUtils.isEmpty(protocol)) {
                    activity.getDBManagerInstance().upsertJunoProtocol(assetId, protocol);
                }

                onReport(report, cr);

                ui.feedbackSuccess(activity.getString(R.string.juno_feedback_readcomplete));
                break;

            default:
                // The failure text depends on whether the read used the serial printer protocol or
                // one of the others.
                ui.feedbackFailure(PROTOCOL_PRINTER_NW.equals(protocol) ? activity.getString(R.string.juno_feedback_inconsistentreport_printer) : activity.getString(R.string.juno_feedback_inconsistentreport_eva));
                break;
        }

        // The fragment is removed before the UI is re-enabled, so a new click cannot find the old
        // fragment still attached.
        destroy();
        ui.enable(true);
    }

    private void destroy() {
        // When no fragment is registered under the tag, nothing is stopped or removed, even if
        // telemetry is set.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            return;
        }

        if (telemetry != null) {
            telemetry.stop();
        }

        // commitAllowingStateLoss keeps the removal from throwing when a callback arrives after
        // the activity has saved its state.
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
    }

    private void restore() {
        // Without saved state the activity is starting fresh, so there is no surviving fragment to
        // reconnect.
        if (savedInstanceState == null) {
            return;
        }

        telemetry = (TelemetryFragment) activity.getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (telemetry != null) {
            bind();
        }
    }

    private void bind() {
        // A new listener is installed each time, so callbacks from a surviving fragment reach this
        // driver and its current views.
        telemetry.setTelemetryListener(new Listener(this, ui));
    }

    private void exchange(int telemetryType, int connectionType) {
        ui.feedbackProgress(activity.getString(R.string.juno_feedback_init));

        telemetry = TelemetryFragment.newInstance(telemetryType, connectionType);
        // The fragment is added without a view container, and the listener is bound right after
        // the commit.
        activity.getSupportFragmentManager().beginTransaction().add(telemetry, FRAGMENT_TAG).commit();

        bind();
    }

    /**
     * Rebuilds a Report from a cached record. EVA data needs only the raw data and the device
     * name, while printer data also needs the machine definition whose id matches the stored
     * machine id. An unmatched machine or an unknown source gives null.
     */
    private Report restoreReportUsingCache(CacheRecord cr, List<Machine> machines) {
        String source = cr.getReportSource();
        switch (source) {
            case Report.REPORTSOURCE_EVA:
                return Report.createEvaReport(cr.getData(), cr.getDeviceName());

            case Report.REPORTSOURCE_PRINTER:
                Machine machine = null;
                String machineId = cr.getMachineId();
                for (Machine m : machines) {
                    if (m.getId().equals(machineId)) {
                        machine = m;
                        break;
                    }
                }

                return machine == null ? null : Report.createPrinterReport(cr.getData(), cr.getDeviceName(), true, machine);

            default:
                return null;
        }
    }

    /**
     * Returns true only when a cached record exists and could be rebuilt into a report; in that
     * case no device exchange happens and the UI is re-enabled here.
     */
    private boolean tryFromCache() {
        CacheRecord cr = cache.get();
        if (cr == null) {
            return false;
        }

        // Machine definitions are built from the activity on every attempt.
        Report report = restoreReportUsingCache(cr, MachineDefinitionTasks.createMachines(activity));
        if (report == null) {
            return false;
        }

        onReport(report, cr);

        // Only the time of day is shown, in the default locale's format.
        String timestamp = DateFormat.getTimeInstance().format(cr.getTimestamp());
        ui.feedbackSuccess(String.format(activity.getString(R.string.juno_feedback_cached), timestamp));
        ui.enable(true);

        return true;
    }

    private void trigger() {
        // The UI is disabled first. Each path re-enables it: a cache hit enables it here, a
        // missing protocol is handled in parseProtocol, and a live read ends through complete() or
        // a listener failure callback.
        ui.enable(false);

        if (tryFromCache()) {
            return;
        }

        Pair<Integer, Integer> protocol = ui.parseProtocol();
        if (protocol == null) {
            return;
        }

        // protocol.first is the telemetry type and protocol.second the connection type.
        exchange(protocol.first, protocol.second);
    }

    public final void attach() {
        // The feature is visible only when the property is exactly "1"; a missing value hides it.
        boolean visible = "1".equals(activity.getDBManagerInstance().getSysPropValue("MOBILE_JUNO_ENABLED"));
        String protocolsRaw = activity.getDBManagerInstance().getSysPropValue("MOBILE_JUNO_PROTOCOLS");
        // A null or empty property gives no protocols. Entries are split on commas without
        // trimming, so an entry with surrounding spaces does not match any known key.
        String[] protocols = TextUtils.isEmpty(protocolsRaw) ? new String[0] : protocolsRaw.split(",");
        String lastProtocol = activity.getDBManagerInstance().getJunoProtocol(assetId);

        ui.initialize(visible, protocols, lastProtocol);
        // restore() runs after initialize() so that a rebound listener writes into views that are
        // already set up.
        restore();
    }

    /**
     * get() returns a record to replay instead of reading the device, or null to force a live
     * read.
     */
    public interface Cache {

        CacheRecord get();
    }

    private static final class Listener implements TelemetryFragment.TelemetryListener {

        private final JunoDriver driver;
        private final MasterActivity activity;
        private final UI ui;

        Listener(JunoDriver driver, UI ui) {
            this.driver = driver;
            this.ui = ui;
            // The activity is taken from the driver so that string lookups use the same activity
            // the driver holds.
            activity = driver.activity;
        }

        @Override
        public void onDeviceConnected(String deviceName, String address) {
            ui.feedbackProgress(String.format(activity.getString(R.string.juno_feedback_deviceconnected), deviceName));
        }

        @Override
        public void onReadyToRead() {
            // The printer protocol uses the awaiting-input feedback, while the other protocols
            // show ordinary progress.
            if (PROTOCOL_PRINTER_NW.equals(ui.getLastProtocol())) {
                ui.feedbackAwaitingInput(activity.getString(R.string.juno_feedback_readytoread_printer));
            } else {
                ui.feedbackProgress(activity.getString(R.string.juno_feedback_readytoread_eva));
            }
        }

        @Override
        public void onTransmissionBegin() {
            ui.feedbackProgress(activity.getString(R.string.juno_feedback_transmissionbegin));
        }

        @Override
        public void onProgressUpdate(int percentage) {
            // Only a value of exactly 1 uses the singular string; 0, 2 and 100 all use the plural
            // one.
            ui.feedbackProgress(percentage == 1 ? String.format(activity.getString(R.string.juno_feedback_progressupdatesingular), percentage) : String.format(activity.getString(R.string.juno_feedback_progressupdateplural), percentage));
        }

        @Override
        public void onDeviceDisconnected() {
            driver.destroy();
            ui.enable(true);
            // The message is shown last. If a result was already shown, feedbackProgress keeps the
            // success or error icon and changes only the text.
            ui.feedbackProgress(activity.getString(R.string.juno_feedback_devicedisconnected));
        }

        @Override
        public void onReadComplete(Report report, JunoDevice device) {
            driver.complete(report);
        }

        @Override
        public void onLowBattery() {
            // The warning stays visible until the next click hides it.
            ui.battery(true);
        }

        @Override
        public void onConnectionFailed(String message) {
            driver.destroy();
            ui.enable(true);
            // The fragment's own message is shown when present; otherwise the generic
            // connection-failed text is used.
            ui.feedbackFailure(message == null ? activity.getString(R.string.juno_feedback_connectionfailed) : message);
        }

        @Override
        public void onError(int cause, String message, String extra, JunoDevice device) {
            // Only the cause code chooses the text; message and extra are not displayed.
            String error = handleError(cause);

            driver.destroy();
            ui.enable(true);
            ui.feedbackFailure(error);
        }

        /**
         * Maps each known error code to its string; any other code falls back to the generic error
         * text.
         */
        private String handleError(int cause) {
            switch (cause) {
                case ErrorCodes.CONNECTION_NOT_SUPPORTED:
                    return activity.getString(R.string.juno_error_connectionnotsupported);
                case ErrorCodes.TELEMETRY_NOT_SUPPORTED:
                    return activity.getString(R.string.juno_error_telemetrynotsupported);
                case ErrorCodes.EVA_TIMEOUT_ERROR:
                    return activity.getString(R.string.juno_error_evatimeouterror);
                case ErrorCodes.EVA_REJECTED_ERROR:
                    return activity.getString(R.string.juno_error_evarejectederror);
                case ErrorCodes.EVA_UNEXPECTED_ERROR:
                    return activity.getString(R.string.juno_error_evaunexpectederror);
                case ErrorCodes.EVA_PATTERN_ERROR:
                    return activity.getString(R.string.juno_error_evapatternerror);
                case ErrorCodes.EVA_CRC_ERROR:
                    return activity.getString(R.string.juno_error_evacrcerror);
                case ErrorCodes.EVA_NO_DATA_ERROR:
                    return activity.getString(R.string.juno_error_evanodataerror);
                case ErrorCodes.EVA_UNKNOWN_ERROR:
                    return activity.getString(R.string.juno_error_evaunknownerror);
                case ErrorCodes.DEFINITION_DOWNLOAD_ERROR:
                    return activity.getString(R.string.juno_error_definitiondownloaderror);
                case ErrorCodes.DEFINITION_SAVE_ERROR:
                    return activity.getString(R.string.juno_error_definitionsaveerror);
                case ErrorCodes.DEFINITION_OPEN_ERROR:
                    return activity.getString(R.string.juno_error_definitionopenerror);
                case ErrorCodes.DEFINITION_PARSE_ERROR:
                    return activity.getString(R.string.juno_error_definitionparseerror);
                default:
                    return activity.getString(R.string.juno_error);
            }
        }
    }

    /**
     * Holds the views and the two pieces of UI state the driver reads: the selected protocol key
     * and the last shown result.
     */
    private static final class UI {

        private final JunoDriver driver;
        private final MasterActivity activity;
        private final View container;
        private final TextView triggerButton;
        private final Spinner triggerProtocol;
        private final View triggerProtocolLabel;
        private final View feedbackContainer;
        private final ImageView feedbackIcon;
        private final TextView feedbackMessage;
        private final View batteryContainer;
        /**
         * Captured at construction so enable(true) can restore the button's color after it has
         * been dimmed.
         */
        private final int originalTriggerButtonColor;
        /**
         * Null while an attempt is in progress, true after a success, false after a failure. It
         * decides whether progress messages may replace the icon.
         */
        private Boolean lastResult;
        /**
         * The key of the selected protocol, or null when the "none" entry or nothing is selected.
         */
        private String lastProtocol;

        private UI(JunoDriver driver, MasterActivity activity, View container, TextView triggerButton, Spinner triggerProtocol, View triggerProtocolLabel, View feedbackContainer, ImageView feedbackIcon, TextView feedbackMessage, View batteryContainer) {
            this.driver = driver;
            this.activity = activity;
            this.container = container;
            this.triggerButton = triggerButton;
            this.triggerProtocol = triggerProtocol;
            this.triggerProtocolLabel = triggerProtocolLabel;
            this.feedbackContainer = feedbackContainer;
            this.feedbackIcon = feedbackIcon;
            this.feedbackMessage = feedbackMessage;
            this.batteryContainer = batteryContainer;
            originalTriggerButtonColor = triggerButton.getCurrentTextColor();
        }

        /**
         * Every feedback kind sets the text and makes the feedback area visible; the callers
         * choose the icon.
         */
        private void feedback(String message) {
            feedbackMessage.setText(message);
            feedbackContainer.setVisibility(View.VISIBLE);
        }

        /**
         * Spinner position 0 is the "none" entry, and position p maps to keys[p], the p-th known
         * protocol; unknown entries get no position. For example, {"dex@nw", "printer@nw"} with
         * last "printer@nw" gives selectedIndex 2.
         */
        private void initializeProtocol(String[] supportedProtocols, String lastProtocol) {
            // Both arrays have room for every configured entry plus "none"; unused trailing slots
            // are cut off when the adapter is built.
            String[] protocols = new String[supportedProtocols.length + 1];
            final String[] keys = new String[supportedProtocols.length + 1];
            String none = activity.getResources().getString(R.string.juno_protocol_none);
            protocols[0] = none;

            int count = 1;
            int selectedIndex = -1;
            for (final String supportedProtocol : supportedProtocols) {
                if (supportedProtocol.equals(lastProtocol)) {
                    selectedIndex = count;
                }
                // The key is written before the switch. An unrecognised entry leaves count
                // unchanged, so the next entry reuses its slot.
                keys[count] = supportedProtocol;

                switch (supportedProtocol) {
                    case PROTOCOL_DEX_BIANCHI:
                        protocols[count++] = activity.getResources().getString(R.string.juno_protocol_dex_bianchi);
                        break;
                    case PROTOCOL_DDCMP_BIANCHI:
                        protocols[count++] = activity.getResources().getString(R.string.juno_protocol_ddcmp_bianchi);
                        break;
                    case PROTOCOL_DEX_NW:
                        protocols[count++] = activity.getResources().getString(R.string.juno_protocol_dex_nw);
                        break;
                    case PROTOCOL_DDCMP_NW:
                        protocols[count++] = activity.getResources().getString(R.string.juno_protocol_ddcmp_nw);
                        break;
                    case PROTOCOL_PRINTER_NW:
                        protocols[count++] = activity.getResources().getString(R.string.juno_protocol_printer_nw);
                        break;
                    default:
                        break;
                }
            }

            // Define the layouts of the spinner and of its dropdown
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, Arrays.copyOf(protocols, count));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0, the "none" entry, clears the selection.
                    UI.this.lastProtocol = position <= 0 ? null : keys[position];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };

            // Bind the adapter and the selection listener to the spinner
            triggerProtocol.setAdapter(adapter);
            // The selection is also assigned directly below, so parseProtocol sees it without
            // waiting for the spinner to fire its listener.
            triggerProtocol.setOnItemSelectedListener(listener);

            // If only one protocol is supported, then set it as the already valid option
            if (count == 2) {
                // count == 2 means "none" plus exactly one known protocol, so that protocol is
                // chosen automatically.
                triggerProtocol.setSelection(1);
                this.lastProtocol = keys[1];
            } else if (selectedIndex != -1) {
                // In case there's more than 1 protocol, then check to see if we have already
                // set a default which was the last used.
                triggerProtocol.setSelection(selectedIndex);
                // The stored value is kept only when it matched one of the configured entries.
                this.lastProtocol = lastProtocol;
            }

            // With no known protocol (count 1) or a single one (count 2) there is nothing to
            // choose, so the spinner and its label are hidden.
            int visibility = count <= 2 ? View.GONE : View.VISIBLE;
            triggerProtocol.setVisibility(visibility);
            triggerProtocolLabel.setVisibility(visibility);
        }

        /**
         * Maps the selection to the (telemetry type, connection type) pair passed to
         * TelemetryFragment.newInstance: dex 1, ddcmp 2, printer 0; bianchi 1, nw 0. On null it
         * has already shown the failure and re-enabled the UI.
         */
        Pair<Integer, Integer> parseProtocol() {
            if (lastProtocol != null) {
                Integer first;
                Integer second;
                switch (lastProtocol) {
                    case PROTOCOL_DEX_BIANCHI:
                        first = TelemetryFragment.TELEMETRYTYPE_DEXUCS;
                        second = TelemetryFragment.CONNECTIONTYPE_BIANCHI;
                        break;
                    case PROTOCOL_DDCMP_BIANCHI:
                        first = TelemetryFragment.TELEMETRYTYPE_DDCMP;
                        second = TelemetryFragment.CONNECTIONTYPE_BIANCHI;
                        break;
                    case PROTOCOL_DEX_NW:
                        first = TelemetryFragment.TELEMETRYTYPE_DEXUCS;
                        second = TelemetryFragment.CONNECTIONTYPE_NW;
                        break;
                    case PROTOCOL_DDCMP_NW:
                        first = TelemetryFragment.TELEMETRYTYPE_DDCMP;
                        second = TelemetryFragment.CONNECTIONTYPE_NW;
                        break;
                    case PROTOCOL_PRINTER_NW:
                        first = TelemetryFragment.TELEMETRYTYPE_SERIALPRINTER;
                        second = TelemetryFragment.CONNECTIONTYPE_NW;
                        break;
                    default:
                        // A key the switch does not know gives the same outcome as no selection.
                        feedbackFailure(activity.getString(R.string.juno_feedback_noprotocol));
                        enable(true);
                        return null;
                }

                return new Pair<Integer, Integer>(first, second);
            } else {
                feedbackFailure(activity.getString(R.string.juno_feedback_noprotocol));
                enable(true);
                return null;
            }
        }

        void initialize(boolean visible, String[] supportedProtocols, String lastProtocol) {
            // Both pieces of state are reset before initializeProtocol, which may set lastProtocol
            // again.
            lastResult = null;
            this.lastProtocol = null;
            container.setVisibility(visible ? View.VISIBLE : View.GONE);
            initializeProtocol(supportedProtocols, lastProtocol);

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the result lets the progress icon show again for the new attempt,
                    // and a battery warning from the last attempt is hidden.
                    lastResult = null;
                    battery(false);
                    driver.trigger();
                }
            };
            triggerButton.setOnClickListener(listener);
        }

        void feedbackProgress(String message) {
            feedback(message);
            // Once a result has been shown, later progress messages change only the text and leave
            // the success or error icon in place.
            if (lastResult == null) {
                feedbackIcon.setImageResource(R.drawable.juno_transfer);
            }
        }

        void feedbackAwaitingInput(String message) {
            feedback(message);
            // Unlike progress feedback, this always replaces the icon.
            feedbackIcon.setImageResource(R.drawable.juno_button);
        }

        void feedbackSuccess(String message) {
            feedback(message);
            // The result is recorded so that later progress calls keep the success icon.
            lastResult = true;
            feedbackIcon.setImageResource(R.drawable.juno_success);
        }

        void feedbackFailure(String message) {
            feedback(message);
            lastResult = false;
            feedbackIcon.setImageResource(R.drawable.juno_error);
        }

        void battery(boolean visible) {
            batteryContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        /**
         * A disabled button gets a fixed dim text color, and enabling it restores the captured
         * original color. The spinner follows the same state.
         */
        void enable(boolean value) {
            int textColor;

            if (value) {
                textColor = originalTriggerButtonColor;
            }
            else {
                textColor = Color.parseColor("#dddddd");
            }
            triggerButton.setTextColor(textColor);
            triggerButton.setEnabled(value);
            triggerProtocol.setEnabled(value);
        }

        String getLastProtocol() {
            return lastProtocol;
        }
    }

    /**
     * Immutable snapshot of one read, built either from a live Report or from a database row.
     */
    public static final class CacheRecord {

        public static CacheRecord create(Report report, Date timestamp) {
            // The report's id is stored as the machine id, which restoreReportUsingCache later
            // matches against machine definitions.
            return new CacheRecord(UUID.randomUUID(), timestamp, report.getId(), report.getDeviceName(), report.getReportSource(), report.getRawData());
        }

        public static CacheRecord create(DataObject object) {
            // Reads the GUID, TIMESTAMP, MACHINEID, DEVICENAME, REPORTSOURCE and DATA values.
            // UUID.fromString throws IllegalArgumentException on a malformed GUID, and a value of
            // another type fails its cast with ClassCastException.
            return new CacheRecord(UUID.fromString((String) object.getValue("GUID")), (Date) object.getValue("TIMESTAMP"), (String) object.getValue("MACHINEID"), (String) object.getValue("DEVICENAME"), (String) object.getValue("REPORTSOURCE"), (String) object.getValue("DATA"));
        }

        private final UUID guid;
        private final Date timestamp;
        private final String machineId;
        private final String deviceName;
        private final String reportSource;
        private final String data;

        private CacheRecord(UUID guid, Date timestamp, String machineId, String deviceName, String reportSource, String data) {
            this.guid = guid;
            this.timestamp = timestamp;
            this.machineId = machineId;
            this.deviceName = deviceName;
            this.reportSource = reportSource;
            this.data = data;
        }

        public UUID getGuid() {
            return guid;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public String getMachineId() {
            return machineId;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public String getReportSource() {
            return reportSource;
        }

        public String getData() {
            return data;
        }
    }
}
