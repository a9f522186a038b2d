/*
 * Holds the values read from one machine: machine and VMC identity, overall paid, test, free, cash
 * and cashless sales totals, attached equipment, an ordered list of products, a list of events and
 * one set of cash details. Setters are package-private, so only code in this package fills an
 * instance, while getters are public for readers. Counters that exist both as a running total and
 * as a total since the last reset are kept in ResettableProperty, and readers choose one with a
 * boolean where true means since initialization. Products are appended in order and the last one
 * added is the current product, while events are looked up or created by identifier.
 */
package com.teltevex.juno.evadts;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Class that represents a set of EVA data, such as various parameters from the machine including sales totals,
 * product information and cash information.
 */

public class EvaData {

    /**
     * One product entry. Every field starts null and stays null until code in this package sets
     * it, so callers must null-check each getter.
     */
    public static class Product {
        private String identifier;
        private BigDecimal price;
        private String identification;
        private Boolean selectionPresent;
        private Integer productLevel;
        private Integer minimumProductLevel;
        /**
         * Per-product totals, each holding a value and a count for both the since-initialization
         * and since-reset periods.
         */
        private SalesTotals paidSales;
        private SalesTotals testSales;
        private SalesTotals freeSales;
        private Date mostRecentSale;

        public String getIdentifier() {
            return identifier;
        }

        public BigDecimal getPrice() {
            return price;
        }

        public String getIdentification() {
            return identification;
        }

        public Boolean getSelectionPresent() {
            return selectionPresent;
        }

        public Integer getProductLevel() {
            return productLevel;
        }

        public Integer getMinimumProductLevel() {
            return minimumProductLevel;
        }

        void setIdentifier(String identifier) {
            this.identifier = identifier;
        }

        void setPrice(BigDecimal price) {
            this.price = price;
        }

        void setIdentification(String identification) {
            this.identification = identification;
        }

        void setSelectionPresent(Boolean selectionPresent) {
            this.selectionPresent = selectionPresent;
        }

        void setProductLevel(Integer productLevel) {
            this.productLevel = productLevel;
        }

        void setMinimumProductLevel(Integer minimumProductLevel) {
            this.minimumProductLevel = minimumProductLevel;
        }

        public SalesTotals getPaidSales() {
            return paidSales;
        }

        void setPaidSales(SalesTotals paidSales) {
            this.paidSales = paidSales;
        }

        public SalesTotals getTestSales() {
            return testSales;
        }

        void setTestSales(SalesTotals testSales) {
            this.testSales = testSales;
        }

        public SalesTotals getFreeSales() {
            return freeSales;
        }

        void setFreeSales(SalesTotals freeSales) {
            this.freeSales = freeSales;
        }

        public Date getMostRecentSale() {
            return mostRecentSale;
        }

        void setMostRecentSale(Date mostRecentSale) {
            this.mostRecentSale = mostRecentSale;
        }
    }

    /**
     * Event entry, reached through getOrCreateEvent so that one identifier maps to one instance.
     * Only number keeps both a since-initialization and a since-reset value; the other fields hold
     * a single value each.
     */
    static class Event {
        private String identifier;
        private Date mostRecent;
        private Integer mostRecentDurationMinutes;
        /**
         * Created eagerly, so getNumber never fails on a missing store; it returns null until a
         * count has been set for the slot asked for.
         */
        private ResettableProperty<Integer> number = new ResettableProperty<Integer>();

        private Integer accumulatedDurationMinutes;
        private Boolean isActive;

        public String getIdentifier() {
            return identifier;
        }

        void setIdentifier(String identifier) {
            this.identifier = identifier;
        }

        public Date getMostRecent() {
            return mostRecent;
        }

        void setMostRecent(Date mostRecent) {
            this.mostRecent = mostRecent;
        }

        public Integer getMostRecentDurationMinutes() {
            return mostRecentDurationMinutes;
        }

        void setMostRecentDurationMinutes(Integer mostRecentDurationMinutes) {
            this.mostRecentDurationMinutes = mostRecentDurationMinutes;
        }

        /**
         * true reads the count since initialization, false the count since the last reset.
         */
        public Integer getNumber(boolean readSinceInitialization) {
            return number.get(readSinceInitialization);
        }
        void setNumberSinceReset(Integer number) {
            this.number.setSinceLastReset(number);
        }
        void setNumberSinceInitialization(Integer number) {
            this.number.setSinceInitialization(number);
        }

        public Integer getAccumulatedDurationMinutes() {
            return accumulatedDurationMinutes;
        }

        void setAccumulatedDurationMinutes(Integer accumulatedDurationMinutes) {
            this.accumulatedDurationMinutes = accumulatedDurationMinutes;
        }

        public Boolean getActive() {
            return isActive;
        }

        void setActive(Boolean active) {
            isActive = active;
        }
    }

    /**
     * Fixed after construction: the constructor sets all three values and there are no setters.
     */
    static class Equipment {
        private String serialNumber;
        private String modelNumber;
        private Integer revision;

        Equipment(String serialNumber, String modelNumber, Integer revision) {
            this.serialNumber = serialNumber;
            this.modelNumber = modelNumber;
            this.revision = revision;
        }

        public String getSerialNumber() {
            return serialNumber;
        }

        public String getModelNumber() {
            return modelNumber;
        }

        public Integer getRevision() {
            return revision;
        }
    }

    /**
     * Class to un-obtrusively store a resettable value.
     */
    public static class ResettableProperty<T> {
        /**
         * Two independent slots, both starting null. Neither is derived from the other, so writing
         * one never changes what the other returns.
         */
        private T sinceInitialization;
        private T sinceLastReset;

        public T sinceLastReset() {
            return sinceLastReset;
        }

        public T sinceInitialization() {
            return sinceInitialization;
        }

        /**
         * Example: after setSinceInitialization(120) and setSinceLastReset(15), get(true) returns
         * 120 and get(false) returns 15.
         */
        public T get(boolean readSinceInitialization) {
            return readSinceInitialization ? sinceInitialization : sinceLastReset;
        }

        /**
         * Same effect as the two named setters below, with the slot chosen by the flag;
         * CashDetails uses it to pass its caller's flag straight through.
         */
        void set(T value, boolean since_initialization) {
            if (since_initialization) {
                sinceInitialization = value;
            } else {
                sinceLastReset = value;
            }
        }

        void setSinceLastReset(T number) {
            this.sinceLastReset = number;
        }

        void setSinceInitialization(T number) {
            this.sinceInitialization = number;
        }
    }
    
    /**
     * Class to encapsulate the value and number of trackable information.
     */
    public static class SalesTotals {
        /**
         * Value and count are kept in separate properties so each can be read for either period;
         * both are created here and filled by the constructor.
         */
        private ResettableProperty<BigDecimal> value = new ResettableProperty<BigDecimal>();
        private ResettableProperty<Integer> number = new ResettableProperty<Integer>();

        /**
         * Arguments come as the since-initialization pair first, then the since-reset pair, while
         * the body stores the reset pair first; the store order has no effect because the four
         * slots are independent.
         */
        SalesTotals(BigDecimal valueSinceInitialization, Integer numberSinceInitialization, BigDecimal valueSinceLastReset, Integer numberSinceLastReset) {
            value.setSinceLastReset(valueSinceLastReset);
            number.setSinceLastReset(numberSinceLastReset);
            value.setSinceInitialization(valueSinceInitialization);
            number.setSinceInitialization(numberSinceInitialization);
        }

        /**
         * Example: new SalesTotals(250.00, 100, 12.50, 5) gives getValue(true) 250.00,
         * getValue(false) 12.50, getNumber(true) 100 and getNumber(false) 5.
         */
        public BigDecimal getValue(boolean readSinceInitialization) {
            return value.get(readSinceInitialization);
        }

        public Integer getNumber(boolean readSinceInitialization) {
            return number.get(readSinceInitialization);
        }
    }

    /**
     * Inner, non-static class, so each instance belongs to an EvaData, which creates one eagerly.
     * Each cash property is created lazily by its first setter call, so a getter returns null both
     * for a property never set and for an unset slot within it.
     */
    public class CashDetails {
        private ResettableProperty<BigDecimal> cashIn;
        private ResettableProperty<BigDecimal> cashBox;
        private ResettableProperty<BigDecimal> cashTubes;
        private ResettableProperty<BigDecimal> billsIn;
        private ResettableProperty<BigDecimal> cashDispensed;
        private ResettableProperty<BigDecimal> manualCashDispensed;
        private ResettableProperty<BigDecimal> billsDispensed;
        private ResettableProperty<BigDecimal> billsManuallyDispensed;
        private ResettableProperty<BigDecimal> cashOverpay;
        /**
         * Plain value with no since-reset counterpart, unlike the other cash fields.
         */
        private BigDecimal valueTubes;

        /**
         * Skips null values, so passing null never clears a slot that already holds a value, even
         * though the caller may already have created the store.
         */
        private <T> void setResettable(ResettableProperty<T> store, T value, boolean sinceInitialization) {
            if (value != null) {
                store.set(value, sinceInitialization);
            }
        }

        /**
         * A store that was never created yields null here instead of throwing.
         */
        private <T> T getResettable(ResettableProperty<T> store, boolean readSinceInitialization) {
            return store == null ? null : store.get(readSinceInitialization);
        }

        public BigDecimal getCashIn(boolean readSinceInitialization) {
            return getResettable(cashIn, readSinceInitialization);
        }
        void setCashIn(BigDecimal value, boolean sinceInitialization) {
            // Creates the store on first use, then writes one slot. Example: setCashIn(x, true)
            // followed by getCashIn(false) returns null, because only the since-initialization
            // slot was written.
            if (cashIn == null) {
                cashIn = new ResettableProperty<BigDecimal>();
            }
            setResettable(cashIn, value, sinceInitialization);
        }

        public BigDecimal getCashBox(boolean readSinceInitialization) {
            return getResettable(cashBox, readSinceInitialization);
        }
        void setCashBox(BigDecimal value, boolean sinceInitialization) {
            // The same create-then-write pattern as setCashIn; every other cash setter below
            // repeats it for its own field.
            if (cashBox == null) {
                cashBox = new ResettableProperty<BigDecimal>();
            }
            setResettable(cashBox, value, sinceInitialization);
        }

        public BigDecimal getCashTubes(boolean readSinceInitialization) {
            return getResettable(cashTubes, readSinceInitialization);
        }
        void setCashTubes(BigDecimal value, boolean sinceInitialization) {
            if (cashTubes == null) {
                cashTubes = new ResettableProperty<BigDecimal>();
            }
            setResettable(cashTubes, value, sinceInitialization);
        }

        public BigDecimal getBillsIn(boolean readSinceInitialization) {
            return getResettable(billsIn, readSinceInitialization);
        }
        void setBillsIn(BigDecimal value, boolean sinceInitialization) {
            if (billsIn == null) {
                billsIn = new ResettableProperty<BigDecimal>();
            }
            setResettable(billsIn, value, sinceInitialization);
        }

        public BigDecimal getCashDispensed(boolean readSinceInitialization) {
            return getResettable(cashDispensed, readSinceInitialization);
        }
        void setCashDispensed(BigDecimal value, boolean sinceInitialization) {
            if (cashDispensed == null) {
                cashDispensed = new ResettableProperty<BigDecimal>();
            }
            setResettable(cashDispensed, value, sinceInitialization);
        }

        public BigDecimal getManualCashDispensed(boolean readSinceInitialization) {
            return getResettable(manualCashDispensed, readSinceInitialization);
        }
        void setManualCashDispensed(BigDecimal value, boolean sinceInitialization) {
            if (manualCashDispensed == null) {
                manualCashDispensed = new ResettableProperty<BigDecimal>();
            }
            setResettable(manualCashDispensed, value, sinceInitialization);
        }

        public BigDecimal getBillsDispensed(boolean readSinceInitialization) {
            return getResettable(billsDispensed, readSinceInitialization);
        }
        void setBillsDispensed(BigDecimal value, boolean sinceInitialization) {
            if (billsDispensed == null) {
                billsDispensed = new ResettableProperty<BigDecimal>();
            }
            setResettable(billsDispensed, value, sinceInitialization);
        }

        public BigDecimal getBillsManuallyDispensed(boolean readSinceInitialization) {
            return getResettable(billsManuallyDispensed, readSinceInitialization);
        }
        void setBillsManuallyDispensed(BigDecimal value, boolean sinceInitialization) {
            if (billsManuallyDispensed == null) {
                billsManuallyDispensed = new ResettableProperty<BigDecimal>();
            }
            setResettable(billsManuallyDispensed, value, sinceInitialization);
        }

        public BigDecimal getCashOverpay(boolean readSinceInitialization) {
            return getResettable(cashOverpay, readSinceInitialization);
        }
        void setCashOverpay(BigDecimal value, boolean sinceInitialization) {
            if (cashOverpay == null) {
                cashOverpay = new ResettableProperty<BigDecimal>();
            }
            setResettable(cashOverpay, value, sinceInitialization);
        }

        public BigDecimal getValueTubes() {
            return valueTubes;
        }

        void setValueTubes(BigDecimal valueTubes) {
            this.valueTubes = valueTubes;
        }
    }

    /**
     * Machine identity and overall totals; all start null and are filled only by the package
     * setters.
     */
    private String machineSerial;
	private String machineModel;
	private Integer machineBuild;
	private String machineLocation;
	private String machineAssetNumber;
	private String VmcSerial;
	private String VmcModel;
	private String VmcBuild;
    private SalesTotals paidSales;
    private SalesTotals testSales;
	private SalesTotals freeSales;
	private Equipment changer;
	private Equipment billValidator;
	private Equipment cashlessDevice1;
	private Equipment cashlessDevice2;
	private SalesTotals cashSales;
	private SalesTotals cashlessSales1;
	private SalesTotals cashlessSales2;
    /**
     * Both lists are created eagerly, so getProducts and getEvents never return null. The getters
     * hand out these same list objects, so a caller's changes to them are seen by this instance.
     */
    private List<Product> products = new ArrayList<Product>();
    private List<Event> events = new ArrayList<Event>();
    /**
     * Created once per EvaData and never replaced, since there is no setter for it.
     */
    private CashDetails cashDetails = new CashDetails();

    /**
     * Linear search comparing identifiers with equals; the first match is returned, otherwise a
     * new event with that identifier is appended and returned. Repeated calls with the same
     * identifier therefore share one Event, so its fields can be filled across several calls.
     */
    Event getOrCreateEvent(String identifier) {
        Event event = null;
        for (Event candidate : events) {
            if (candidate.identifier.equals(identifier)) {
                event = candidate;
                break;
            }
        }

        if (event != null) {
            return event;
        }

        event = new Event();
        event.setIdentifier(identifier);
        events.add(event);

        return event;
    }

    /**
     * Appends, keeping products in the order added; getCurrentProduct relies on this order.
     */
    void addProduct(Product product) {
        products.add(product);
    }

    Product getCurrentProduct() {
        // Returns the product added last, so values set after an addProduct go to that product. On
        // an empty list this calls get(-1), which throws IndexOutOfBoundsException, so a product
        // must be added first.
        return products.get(products.size() - 1);
    }

    public String getMachineSerial() {
        return machineSerial;
    }

    void setMachineSerial(String machineSerial) {
        this.machineSerial = machineSerial;
    }

    public String getMachineModel() {
        return machineModel;
    }

    void setMachineModel(String machineModel) {
        this.machineModel = machineModel;
    }

    public Integer getMachineBuild() {
        return machineBuild;
    }

    void setMachineBuild(Integer machineBuild) {
        this.machineBuild = machineBuild;
    }

    public String getMachineLocation() {
        return machineLocation;
    }

    void setMachineLocation(String machineLocation) {
        this.machineLocation = machineLocation;
    }

    public String getMachineAssetNumber() {
        return machineAssetNumber;
    }

    void setMachineAssetNumber(String machineAssetNumber) {
        this.machineAssetNumber = machineAssetNumber;
    }

    public String getVmcSerial() {
        return VmcSerial;
    }

    void setVmcSerial(String vmcSerial) {
        VmcSerial = vmcSerial;
    }

    public String getVmcModel() {
        return VmcModel;
    }

    void setVmcModel(String vmcModel) {
        VmcModel = vmcModel;
    }

    public String getVmcBuild() {
        return VmcBuild;
    }

    void setVmcBuild(String vmcBuild) {
        VmcBuild = vmcBuild;
    }

    public SalesTotals getPaidSales() {
        return paidSales;
    }

    void setPaidSales(SalesTotals paidSales) {
        this.paidSales = paidSales;
    }

    public SalesTotals getTestSales() {
        return testSales;
    }

    void setTestSales(SalesTotals testSales) {
        this.testSales = testSales;
    }

    public SalesTotals getFreeSales() {
        return freeSales;
    }

    void setFreeSales(SalesTotals freeSales) {
        this.freeSales = freeSales;
    }

    public Equipment getChanger() {
        return changer;
    }

    void setChanger(Equipment changer) {
        this.changer = changer;
    }

    public Equipment getBillValidator() {
        return billValidator;
    }

    void setBillValidator(Equipment billValidator) {
        this.billValidator = billValidator;
    }

    public Equipment getCashlessDevice1() {
        return cashlessDevice1;
    }

    void setCashlessDevice1(Equipment cashlessDevice1) {
        this.cashlessDevice1 = cashlessDevice1;
    }

    public Equipment getCashlessDevice2() {
        return cashlessDevice2;
    }

    void setCashlessDevice2(Equipment cashlessDevice2) {
        this.cashlessDevice2 = cashlessDevice2;
    }

    public SalesTotals getCashSales() {
        return cashSales;
    }

    void setCashSales(SalesTotals cashSales) {
        this.cashSales = cashSales;
    }

    public SalesTotals getCashlessSales1() {
        return cashlessSales1;
    }

    void setCashlessSales1(SalesTotals cashlessSales1) {
        this.cashlessSales1 = cashlessSales1;
    }

    public SalesTotals getCashlessSales2() {
        return cashlessSales2;
    }

    void setCashlessSales2(SalesTotals cashlessSales2) {
        this.cashlessSales2 = cashlessSales2;
    }

    public List<Product> getProducts() {
        return products;
    }

    public List<Event> getEvents() {
        return events;
    }

    public CashDetails getCashDetails() {
        return cashDetails;
    }
}
