/*
 * Builds a snapshot of one machine reading from raw text, either from a serial printer or from an
 * EVA source, and dates it at creation. The factory methods choose the constructor. For a known
 * printer machine, the machine is handed the text, its values are copied in, and consistency is
 * rated. For an unknown printer, all machine fields are null and consistency is UNKNOWN. EVA text
 * goes through EvaParser, with product sales summed into counters and cash figures mapped to
 * numbered audits.
 */
package com.teltevex.juno;

import com.teltevex.juno.evadts.EvaData;
import com.teltevex.juno.evadts.EvaParser;
import com.teltevex.juno.serialprinter.Machine;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Report
{
    /**
     * Only OK and ALERT count as a known machine in isMachineKnown.
     */
    public static final int CONSISTENCY_OK = 1;
    public static final int CONSISTENCY_ALERT = 2;
    public static final int CONSISTENCY_ERROR = 3;
    public static final int CONSISTENCY_UNKNOWN = 4;

    public static final String REPORTSOURCE_PRINTER = "printer";
    public static final String REPORTSOURCE_EVA = "eva";

    /**
     * A name/value pair used for counters, audits and failures. EVA reports use product
     * identifiers or audit numbers as names.
     */
    public static class MachineInfo
    {
        private String name;
        private String value;
        public MachineInfo(String name, String value)
        {
            this.name = name;
            this.value = value;
        }
        public String getName() { return name; }
        public String getValue() { return value; }
    }

    public static Report createPrinterReport(String rawData, String deviceName, boolean hasReachedEnd, Machine machine) {
        return new Report(REPORTSOURCE_PRINTER, machine, rawData, deviceName, hasReachedEnd);
    }

    public static Report createUnknownPrinterReport(String rawData, String deviceName, boolean hasReachedEnd) {
        return new Report(REPORTSOURCE_PRINTER, rawData, deviceName, hasReachedEnd);
    }

    public static Report createEvaReport(String rawData, String deviceName) {
        return new Report(REPORTSOURCE_EVA, rawData, deviceName);
    }

    private Report(String reportSource, Machine machine, String rawData, String deviceName, boolean hasReachedEnd)
    {
        this.reportSource = reportSource;
        this.rawData = rawData;
        this.deviceName = deviceName;
        this.hasReachedEnd = hasReachedEnd;

        machine.setRawData(rawData);

        this.id = machine.getId();
        this.name = machine.getName();
        this.revisionLevel = machine.getRevisionLevel();
        this.codeMachine = machine.getCodeMachine();
        this.codeOperation = machine.getCodeOperation();
        this.counters = machine.getCounters();
        this.audits = machine.getAudits();
        this.failures = machine.getFailures();

        // Runs last because checkConsistency reads the counters, audits, failures and
        // hasReachedEnd fields assigned above.
        this.consistency = checkConsistency(machine);
    }

    private Report(String reportSource, String rawData, String deviceName, boolean hasReachedEnd)
    {
        this.reportSource = reportSource;
        this.rawData = rawData;
        this.deviceName = deviceName;
        this.hasReachedEnd = hasReachedEnd;

        this.id = null;
        this.name = null;
        this.revisionLevel = null;
        this.codeMachine = null;
        this.codeOperation = null;
        this.counters = null;
        this.audits = null;
        this.failures = null;
        this.consistency = CONSISTENCY_UNKNOWN;
    }

    private Report(String reportSource, String rawData, String deviceName)
    {
        this.reportSource = reportSource;
        this.rawData = rawData;
        this.deviceName = deviceName;
        // EVA text is treated as complete, so the end is always marked as reached.
        this.hasReachedEnd = true;

        EvaData evaData = new EvaParser().Parse(rawData);

        this.id = null;
        this.name = evaData.getMachineModel();
        this.revisionLevel = evaData.getVmcBuild();
        this.codeMachine = evaData.getMachineSerial();
        this.codeOperation = evaData.getMachineAssetNumber();

        this.counters = new ArrayList<>();
        for(EvaData.Product product : evaData.getProducts()) {
            // Each product's counter is free sales plus paid sales, with a missing part counting
            // as 0. For example, 3 free and 12 paid gives "15".
            int sum = 0;

            if (product.getFreeSales() != null) {
                Integer val = product.getFreeSales().getNumber(true);
                if (val != null) sum += val;
            }

            if (product.getPaidSales() != null) {
                Integer val = product.getPaidSales().getNumber(true);
                if (val != null) sum += val;
            }

            this.counters.add(new MachineInfo(product.getIdentifier(), String.valueOf(sum)));
        }

        this.audits = new ArrayList<>();

        EvaData.CashDetails cashDetails = evaData.getCashDetails();

        // Audit numbers follow a fixed mapping: 1 value tubes, 2 cash tubes, 3 cash box, 4 cash
        // dispensed, 5 overpay, 8 cash sales, 9 bills in, 12 manual cash dispensed. Numbers 6, 7,
        // 10 and 11 are never filled here.
        tryAddAudit(1, cashDetails.getValueTubes());
        tryAddAudit(2, cashDetails.getCashTubes(true));
        tryAddAudit(3, cashDetails.getCashBox(true));
        tryAddAudit(4, cashDetails.getCashDispensed(true));
        tryAddAudit(5, cashDetails.getCashOverpay(true));

        // Cash sales come from outside the cash details and may be absent, so they get their own
        // null check.
        if (evaData.getCashSales() != null)
            tryAddAudit(8, evaData.getCashSales().getValue(true));

        tryAddAudit(9, cashDetails.getBillsIn(true));
        tryAddAudit(12, cashDetails.getManualCashDispensed(true));

        // EVA reports carry no failure list and are rated OK without any checks.
        failures = null;

        consistency = CONSISTENCY_OK;
    }

    /**
     * Null values are skipped, so an audit entry exists only for figures that were present. The
     * number and value are both stored as strings.
     */
    private void tryAddAudit(int number, Object val) {
        if (val != null) {
            audits.add(new MachineInfo(String.valueOf(number), String.valueOf(val)));
        }
    }

    /**
     * Errors are checked before alerts. A required end that was not reached, a partial audit list
     * without the end, or empty counters or failures give ERROR. Otherwise, any list shorter than
     * the machine's expected count gives ALERT. For example, 5 audits against 8 expected is ERROR
     * when hasReachedEnd is false and ALERT when it is true.
     */
    private int checkConsistency(Machine machine) {
        if ((machine.isEndRequired() == true) && (hasReachedEnd == false))
            return CONSISTENCY_ERROR;

        // An empty audit list does not trigger this rule; only a partial one does.
        if ((audits.size() > 0) && (audits.size() < machine.getAuditCount()) && (hasReachedEnd == false))
            return CONSISTENCY_ERROR;


        if ((counters.size() == 0) || (failures.size() == 0))
            return CONSISTENCY_ERROR;


        if (audits.size() < machine.getAuditCount())
            return CONSISTENCY_ALERT;

        if (counters.size() < machine.getCounterCount())
            return CONSISTENCY_ALERT;

        if (failures.size() < machine.getFailureCount())
            return CONSISTENCY_ALERT;

        return CONSISTENCY_OK;
    }

    /**
     * Taken when the report object is created, not read from the data.
     */
    private final Date date = new Date();
    private final String id;
    private final String name;
    private final String codeMachine;
    private final String codeOperation;
    private final String revisionLevel;
    private final List<MachineInfo> counters;
    private final List<MachineInfo> audits;
    private final List<MachineInfo> failures;
    private final String rawData;
    private final String deviceName;
    private final int consistency;
    private final String reportSource;
    private final boolean hasReachedEnd;

    /**
     * Printer reports without a machine are UNKNOWN and EVA reports are always OK, so only a
     * known-printer report rated ERROR, or an unknown-printer report, returns false.
     */
    public boolean isMachineKnown() { return (consistency == CONSISTENCY_OK) || (consistency == CONSISTENCY_ALERT); }
    public Date getDate() { return date; }
    public String getId() { return id; }
    public String getName() { return name; }
    public String getCodeMachine() { return codeMachine; }
    public String getCodeOperation() { return codeOperation; }
    public String getRevisionLevel() { return revisionLevel; }
    public List<MachineInfo> getCounters() { return counters; }
    public List<MachineInfo> getAudits() { return audits; }
    public List<MachineInfo> getFailures() { return failures; }
    public String getRawData() { return this.rawData; }
    public String getDeviceName() { return this.deviceName; }
    public int getConsistency() { return this.consistency; }
    public String getReportSource() { return this.reportSource; }
}
