package com.teltevex.juno.evadts;

import android.util.Log;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;

/**
 * EVA-DTS parser, using the generic code recorded in the data.
 * It ignores lines without generic code, or with unknown generic code.
 */
public class EvaParser {

    /**
     * Storage for the data parsed.
     */
    private EvaData evaData = new EvaData();

    /**
     * The name or tag used in logging.
     */
    private String LOG_TAG = EvaParser.class.getSimpleName();

    /**
     * Creates a new instance.
     */
    public EvaParser() {}

    /**
     * Parse the provided data. Lines with unknown generic code are ignored. Empty fields
     * are saved as `null`. Products are saved in the order of appearance.
     * A new product is created by parsing the PA1 data set, then its sales are set by the
     * PA2, PA3 and PA4 data sets and its most recent sale by the PA5 data set.
     * Cash details are updated by the CA3, CA4, CA8 and CA15 lines as they appear.
     *
     * @param data Data received from a machine to parse.
     * @return An EvaData instance filled with the parsing results.
     */
    public EvaData Parse(String data) {
        // These codes only link the first switch to the second. Their values mean nothing outside
        // this method.
        final int UNKNOWN_LINE           = -1;
        final int GENERIC_CODE_ID1       = 0;
        final int GENERIC_CODE_CB1       = 1;
        final int GENERIC_CODE_VA1       = 2;
        final int GENERIC_CODE_VA2       = 3;
        final int GENERIC_CODE_VA3       = 4;
        final int GENERIC_CODE_CA1       = 5;
        final int GENERIC_CODE_CA2       = 6;
        final int GENERIC_CODE_CA3       = 7;
        final int GENERIC_CODE_CA4       = 8;
        final int GENERIC_CODE_CA8       = 9;
        final int GENERIC_CODE_CA15      = 10;
        final int GENERIC_CODE_BA1       = 11;
        final int GENERIC_CODE_DA1       = 12;
        final int GENERIC_CODE_DA2       = 13;
        final int GENERIC_CODE_DB1       = 14;
        final int GENERIC_CODE_DB2       = 15;
        final int GENERIC_CODE_PA1       = 16;
        final int GENERIC_CODE_PA2       = 17;
        final int GENERIC_CODE_PA3       = 18;
        final int GENERIC_CODE_PA4       = 19;
        final int GENERIC_CODE_PA5       = 20;
        final int GENERIC_CODE_EA1       = 21;
        final int GENERIC_CODE_EA2       = 22;

        // nextLine accepts "\n", "\r\n" and "\r" endings and strips them, so no trailing "\r"
        // reaches the last field of a line.
        Scanner scanner = new Scanner(data);
        while (scanner.hasNextLine()) {
            String line = scanner.nextLine();

            // Lines without a "*" separator, including empty ones, carry no generic code and are
            // skipped whole.
            if (line.contains("*")) {
                // Parse a new data line.
                String[] elements = line.split("\\*");

                // Get the generic code this line depicts.
                int lineType;
                // The code must match exactly and case-sensitively. "pa1" or "CA15 " fall through
                // to UNKNOWN_LINE.
                switch (elements[0]) {
                    case "ID1":
                        lineType = GENERIC_CODE_ID1;
                        break;
                    case "CB1":
                        lineType = GENERIC_CODE_CB1;
                        break;
                    case "VA1":
                        lineType = GENERIC_CODE_VA1;
                        break;
                    case "VA2":
                        lineType = GENERIC_CODE_VA2;
                        break;
                    case "VA3":
                        lineType = GENERIC_CODE_VA3;
                        break;
                    case "CA1":
                        lineType = GENERIC_CODE_CA1;
                        break;
                    case "CA2":
                        lineType = GENERIC_CODE_CA2;
                        break;
                    case "CA3":
                        lineType = GENERIC_CODE_CA3;
                        break;
                    case "CA4":
                        lineType = GENERIC_CODE_CA4;
                        break;
                    case "CA8":
                        lineType = GENERIC_CODE_CA8;
                        break;
                    case "CA15":
                        lineType = GENERIC_CODE_CA15;
                        break;
                    case "BA1":
                        lineType = GENERIC_CODE_BA1;
                        break;
                    case "DA1":
                        lineType = GENERIC_CODE_DA1;
                        break;
                    case "DA2":
                        lineType = GENERIC_CODE_DA2;
                        break;
                    case "DB1":
                        lineType = GENERIC_CODE_DB1;
                        break;
                    case "DB2":
                        lineType = GENERIC_CODE_DB2;
                        break;
                    case "PA1":
                        lineType = GENERIC_CODE_PA1;
                        break;
                    case "PA2":
                        lineType = GENERIC_CODE_PA2;
                        break;
                    case "PA3":
                        lineType = GENERIC_CODE_PA3;
                        break;
                    case "PA4":
                        lineType = GENERIC_CODE_PA4;
                        break;
                    case "PA5":
                        lineType = GENERIC_CODE_PA5;
                        break;
                    case "EA1":
                        lineType = GENERIC_CODE_EA1;
                        break;
                    case "EA2":
                        lineType = GENERIC_CODE_EA2;
                        break;
                    default:
                        lineType = UNKNOWN_LINE;
                        break;
                }

                // Dive into the parser functions.
                switch (lineType) {
                    case GENERIC_CODE_ID1:
                        parseID1(elements);
                        break;
                    case GENERIC_CODE_CB1:
                        parseCB1(elements);
                        break;
                    case GENERIC_CODE_VA1:
                        evaData.setPaidSales(parseSales(elements));
                        break;
                    case GENERIC_CODE_VA2:
                        evaData.setTestSales(parseSales(elements));
                        break;
                    case GENERIC_CODE_VA3:
                        evaData.setFreeSales(parseSales(elements));
                        break;
                    case GENERIC_CODE_CA1:
                        evaData.setChanger(parseEquipment(elements));
                        break;
                    case GENERIC_CODE_CA2:
                        evaData.setCashSales(parseSales(elements));
                        break;
                    case GENERIC_CODE_CA3:
                        parseCA3(elements);
                        break;
                    case GENERIC_CODE_CA4:
                        parseCA4(elements);
                        break;
                    case GENERIC_CODE_CA8:
                        parseCA8(elements);
                        break;
                    case GENERIC_CODE_CA15:
                        parseCA15(elements);
                        break;
                    case GENERIC_CODE_BA1:
                        evaData.setBillValidator(parseEquipment(elements));
                        break;
                    case GENERIC_CODE_DA1:
                        evaData.setCashlessDevice1(parseEquipment(elements));
                        break;
                    case GENERIC_CODE_DA2:
                        evaData.setCashlessSales1(parseSales(elements));
                        break;
                    case GENERIC_CODE_DB1:
                        evaData.setCashlessDevice2(parseEquipment(elements));
                        break;
                    case GENERIC_CODE_DB2:
                        evaData.setCashlessSales2(parseSales(elements));
                        break;
                    case GENERIC_CODE_PA1:
                        parsePA1(elements);
                        break;
                    case GENERIC_CODE_PA2:
                        // PA2 to PA5 write into whatever getCurrentProduct returns, so they rely
                        // on a PA1 line appearing before them.
                        evaData.getCurrentProduct().setPaidSales(parseSalesDetails(elements));
                        break;
                    case GENERIC_CODE_PA3:
                        evaData.getCurrentProduct().setTestSales(parseSalesDetails(elements));
                        break;
                    case GENERIC_CODE_PA4:
                        evaData.getCurrentProduct().setFreeSales(parseSalesDetails(elements));
                        break;
                    case GENERIC_CODE_PA5:
                        parsePA5(elements);
                        break;
                    case GENERIC_CODE_EA1:
                        parseEA1(elements);
                        break;
                    case GENERIC_CODE_EA2:
                        parseEA2(elements);
                        break;
                }
            }
        }

        scanner.close();

        // evaData is created once per parser, so a second Parse call adds to the results of the
        // first rather than starting empty.
        return evaData;
    }

    /**
     * Parse a string.
     *
     * @param value The value to parse.
     * @return Returns the parsed value or `null`.
     */
    private String parseString(String value) {
        // An empty field becomes null so "not reported" differs from a value. Non-empty text,
        // spaces included, is kept as is.
        return value.isEmpty() ? null : value;
    }

    /**
     * Parse a integer number.
     *
     * @param value the value to parse.
     * @return Integer number value or `null`.
     */
    private Integer parseInteger(String value) {
        // An empty field, non-numeric text or a value outside the int range is logged and returns
        // null instead of aborting the parse.
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            Log.w(LOG_TAG, e);
            return null;
        }
    }

    /**
     * Parse a currency value with two implied decimal places.
     *
     * @param value string with raw value reported.
     * @return BigDecimal with the value parsed, or `null`.
     */
    private BigDecimal parseCurrency(String value) {
        // "150" becomes 1.50 and "5" becomes 0.05.
        return parseDecimal(value, 2);
    }

    /**
     * Parse a decimal number with the number of decimal places specified.
     *
     * @param value raw value reported.
     * @param decimalPlaces The number of decimal places the number to return has.
     * @return BigDecimal with the number scaled, or `null` when fails to parse.
     */
    private BigDecimal parseDecimal(String value, int decimalPlaces) {
        // Unlike parseInteger, an empty field returns null without a log entry.
        if (value == null || value.isEmpty())
            return null;

        BigDecimal result = null;
        try {
            result = new BigDecimal(value);
        } catch (NumberFormatException e) {
            Log.w(LOG_TAG, e);
        }

        if (result != null) {
            // movePointLeft keeps the digits and raises the scale. "1234" with 2 places becomes
            // 12.34, and "12.5" becomes 0.125.
            result = result.movePointLeft(decimalPlaces);
        }

        return result;
    }

    /**
     * Parses an ID1 line.
     *
     * @param elements Elements in the data line to parse.
     */
    private void parseID1(String[] elements) {
        // A field beyond the end of the line leaves the stored value unchanged, while a present
        // but empty field sets null. Field 5 is never read.
        int lineSize = elements.length;
        if (lineSize > 1) {
            evaData.setMachineSerial(parseString(elements[1]));
        }
        if (lineSize > 2) {
            evaData.setMachineModel(parseString(elements[2]));
        }
        if (lineSize > 3) {
            evaData.setMachineBuild(parseInteger(elements[3]));
        }
        if (lineSize > 4) {
            evaData.setMachineLocation(parseString(elements[4]));
        }
        if (lineSize > 6) {
            evaData.setMachineAssetNumber(parseString(elements[6]));
        }
    }

    /**
     * Parses a CB1 line.
     *
     * @param elements Elements in the data line to parse.
     */
    private void parseCB1(String[] elements) {
        int lineSize = elements.length;
        if (lineSize > 1) {
            evaData.setVmcSerial(parseString(elements[1]));
        }
        if (lineSize > 2) {
            evaData.setVmcModel(parseString(elements[2]));
        }
        if (lineSize > 3) {
            evaData.setVmcBuild(parseString(elements[3]));
        }
    }

    /**
     * Parses any of the VA1, VA2, VA3, CA2, DA2 or DB2 lines.
     * When any value is missing, it is stored as `null`.
     *
     * @param elements Elements in the data line to parse.
     * @return a `SalesTotals` instance filled with the parsed data.
     */
    private EvaData.SalesTotals parseSales(String[] elements) {
        int lineSize = elements.length;
        return new EvaData.SalesTotals(
            lineSize > 1 ? parseCurrency(elements[1]) : null,
            lineSize > 2 ? parseInteger(elements[2]) : null,
            lineSize > 3 ? parseCurrency(elements[3]) : null,
            lineSize > 4 ? parseInteger(elements[4]) : null
        );
    }

    /**
     * Parses a PA2, PA3, or PA4 line.
     * When any value is missing, it is stored as `null`.
     *
     * @param elements Elements in the data line to parse.
     * @return a `SalesTotals` instance filled with the parsed data.
     */
    private EvaData.SalesTotals parseSalesDetails(String[] elements) {
        int lineSize = elements.length;
        return new EvaData.SalesTotals(
            lineSize > 2 ? parseCurrency(elements[2]) : null,
            lineSize > 1 ? parseInteger(elements[1]) : null,
            lineSize > 4 ? parseCurrency(elements[4]) : null,
            lineSize > 3 ? parseInteger(elements[3]) : null
        );
    }

    /**
     * Parses the CA1, BA1, DA1 and DB1 lines.
     * When any value is missing, it is stored as `null`.
     *
     * @param elements Elements in the data line to parse.
     * @return an `Equipment` instance filled with the parsed data.
     */
    private EvaData.Equipment parseEquipment(String[] elements) {
        int lineSize = elements.length;
        return new EvaData.Equipment(
            lineSize > 1 ? parseString(elements[1]) : null,
            lineSize > 2 ? parseString(elements[2]) : null,
            lineSize > 3 ? parseInteger(elements[3]) : null
        );
    }

    /**
     * Parses a PA1 line.
     *
     * @param elements Elements in the data line to parse.
     */
    private void parsePA1(String[] elements) {
        int lineSize = elements.length;
        // Every PA1 line builds a new Product and passes it to addProduct, whether or not its
        // identifier was seen before.
        EvaData.Product product = new EvaData.Product();

        if (lineSize > 1) {
            product.setIdentifier(parseString(elements[1]));
        }
        if (lineSize > 2) {
            product.setPrice(parseCurrency(elements[2]));
        }
        if (lineSize > 3) {
            product.setIdentification(parseString(elements[3]));
        }
        // The flag is inverted: an empty or "0" field means present, and any other value, such as
        // "1", means not present. Shorter lines leave it unset.
        if (lineSize > 7) {
            product.setSelectionPresent(elements[7].isEmpty() || elements[7].equals("0"));
        }
        if (lineSize > 8) {
            product.setProductLevel(parseInteger(elements[8]));
        }
        if (lineSize > 9) {
            product.setMinimumProductLevel(parseInteger(elements[9]));
        }

        evaData.addProduct(product);
    }

    /**
     * Parses two elements as date and time in the "yyyyMMddHHmm" or "yyyyMMddHHmmss" format.
     * The date with year in two digits ("yyMMddHHmm" or "yyMMddHHmmss") is also accepted.
     *
     * @param date Date segment to parse.
     * @param time Time segment to parse.
     * @return the date and time read, or null.
     */
    private Date parseDate(String date, String time) {

        String dateFormat;
        // The format is chosen by length alone: 6 digits use a two-digit year, 8 a four-digit
        // year. Other lengths return null.
        if (date.length() == 6) {
            dateFormat = "yyMMdd";
        } else if (date.length() == 8) {
            dateFormat = "yyyyMMdd";
        } else {
            Log.e(LOG_TAG, "Unknown date format: " + date);
            return null;
        }

        String timeFormat;
        if (time.length() == 4) {
            timeFormat = "HHmm";
        } else if (time.length() == 6) {
            timeFormat = "HHmmss";
        } else {
            Log.e(LOG_TAG, "Unknown time format: " + time);
            return null;
        }

        // SimpleDateFormat is not thread-safe, and this one stays local to the call. It is lenient
        // by default, so out-of-range fields roll over instead of failing. It uses the default
        // time zone and resolves "yy" to within 80 years before and 20 after the current time.
        DateFormat format = new SimpleDateFormat(dateFormat + timeFormat, Locale.ENGLISH);

        Date result = null;
        try {
            result = format.parse(date + time);
        } catch (ParseException e) {
            Log.w(LOG_TAG, e);
        }

        return result;
    }

    /**
     * Parses a PA5 line.
     *
     * @param elements Elements in the data line to parse.
     */
    private void parsePA5(String[] elements) {
        // A sale time needs both date and time. A line with only a date leaves the product
        // untouched, while a malformed pair sets null.
        if (elements.length <= 2) {
            return;
        }

        Date recentSale = parseDate(elements[1], elements[2]);

        evaData.getCurrentProduct().setMostRecentSale(recentSale);
    }

    /**
     * Parses EA1 lines.
     * When any value is missing, it is stored as `null`.
     *
     * @param elements Elements in the data line to parse.
     */
    private void parseEA1(String[] elements) {
        int lineSize = elements.length;

        // Without an identifier field the line is ignored. An empty identifier becomes null and is
        // still passed to getOrCreateEvent.
        if (lineSize <= 1) {
            return;
        }

        String identifier = parseString(elements[1]);

        EvaData.Event event = evaData.getOrCreateEvent(identifier);

        // Both date and time are needed. A line ending after the date leaves the previous value
        // unchanged.
        if (lineSize > 3) {
            Date mostRecent = parseDate(elements[2],elements[3]);
            event.setMostRecent(mostRecent);
        }
        if (lineSize > 4) {
            event.setMostRecentDurationMinutes(parseInteger(elements[4]));
        }
    }

    /**
     * Parses EA2 lines.
     * When any value is missing, it is saved as `null`.
     *
     * @param elements Elements in the data line to parse.
     */
    private void parseEA2(String[] elements) {
        int lineSize = elements.length;

        if (lineSize <= 1) {
            return;
        }

        String identifier = parseString(elements[1]);

        EvaData.Event event = evaData.getOrCreateEvent(identifier);

        if (lineSize > 2) {
            event.setNumberSinceReset(parseInteger(elements[2]));
        }
        if (lineSize > 3) {
            event.setNumberSinceInitialization(parseInteger(elements[3]));
        }
        if (lineSize > 5) {
            // Only exactly "1" counts as active; empty or any other value sets false. Field 4 is
            // never read.
            event.setActive(elements[5].equals("1"));
        }
        if (lineSize > 6) {
            event.setAccumulatedDurationMinutes(parseInteger(elements[6]));
        }
    }

    /**
     * Parses a CA3 line.
     * Based on the line data, the state of the data set is updated in the evaData
     * instance.
     *
     * Fields not available in the data line parsed are not changed in the EvaData
     * instance.
     *
     * @param elements Elements in the data line to parse.
     */
    private void parseCA3(String[] elements) {
        // Fields 1 to 4 are passed with false and fields 5 to 8 to the same setters with true. An
        // empty field passes null rather than being skipped.
        EvaData.CashDetails cashDetails = evaData.getCashDetails();

        int lineSize = elements.length;

        if (lineSize > 1) {
            cashDetails.setCashIn(parseCurrency(elements[1]), false);
        }
        if (lineSize > 2) {
            cashDetails.setCashBox(parseCurrency(elements[2]), false);
        }
        if (lineSize > 3) {
            cashDetails.setCashTubes(parseCurrency(elements[3]), false);
        }
        if (lineSize > 4) {
            cashDetails.setBillsIn(parseCurrency(elements[4]), false);
        }
        if (lineSize > 5) {
            cashDetails.setCashIn(parseCurrency(elements[5]), true);
        }
        if (lineSize > 6) {
            cashDetails.setCashBox(parseCurrency(elements[6]), true);
        }
        if (lineSize > 7) {
            cashDetails.setCashTubes(parseCurrency(elements[7]), true);
        }
        if (lineSize > 8) {
            cashDetails.setBillsIn(parseCurrency(elements[8]), true);
        }
        // Fields 9 and 10 go to setBillsIn after fields 4 and 8 with the same flags, so the calls
        // must stay in index order.
        if (lineSize > 9) {
            cashDetails.setBillsIn(parseCurrency(elements[9]), false);
        }
        if (lineSize > 10) {
            cashDetails.setBillsIn(parseCurrency(elements[10]), true);
        }
    }

    /**
     * Parses a CA4 line.
     * Based on the line data, the state of the data set is updated in the cashDetails
     * instance.
     *
     * Fields not available in the data line parsed are not changed in the CashDetails
     * instance.
     *
     * @param elements Elements in the data line to parse.
     */
    private void parseCA4(String[] elements) {
        EvaData.CashDetails cashDetails = evaData.getCashDetails();

        int lineSize = elements.length;

        if (lineSize > 1) {
            cashDetails.setCashDispensed(parseCurrency(elements[1]), false);
        }
        if (lineSize > 2) {
            cashDetails.setManualCashDispensed(parseCurrency(elements[2]), false);
        }
        if (lineSize > 3) {
            cashDetails.setCashDispensed(parseCurrency(elements[3]), true);
        }
        if (lineSize > 4) {
            cashDetails.setManualCashDispensed(parseCurrency(elements[4]), true);
        }
        if (lineSize > 5) {
            cashDetails.setBillsDispensed(parseCurrency(elements[5]), false);
        }
        if (lineSize > 6) {
            cashDetails.setBillsManuallyDispensed(parseCurrency(elements[6]), false);
        }
        // Field 7 is never read.
        if (lineSize > 8) {
            cashDetails.setBillsDispensed(parseCurrency(elements[8]), true);
        }
        if (lineSize > 9) {
            cashDetails.setBillsManuallyDispensed(parseCurrency(elements[9]), true);
        }
    }

    /**
     * Parses a CA8 line.
     * Based on the line data, the state of the data set is updated in the cashDetails
     * instance.
     *
     * Fields not available in the data line parsed are not changed in the CashDetails
     * instance.
     *
     * @param elements Elements in the data line to parse.
     */
    private void parseCA8(String[] elements) {
        EvaData.CashDetails cashDetails = evaData.getCashDetails();

        int lineSize = elements.length;

        if (lineSize > 1) {
            cashDetails.setCashOverpay(parseCurrency(elements[1]), false);
        }
        if (lineSize > 2) {
            cashDetails.setCashOverpay(parseCurrency(elements[2]), true);
        }
    }

    /**
     * Parses a CA15 line.
     * Based on the line data, the state of the data set is updated in the cashDetails
     * instance.
     *
     * Fields not available in the data line parsed are not changed in the CashDetails
     * instance.
     *
     * @param elements Elements in the data line to parse.
     */
    private void parseCA15(String[] elements) {
        EvaData.CashDetails cashDetails = evaData.getCashDetails();

        int lineSize = elements.length;

        if (lineSize > 1) {
            cashDetails.setValueTubes(parseCurrency(elements[1]));
        }
    }
}
