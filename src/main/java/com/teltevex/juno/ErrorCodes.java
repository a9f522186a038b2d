/*
 * Holds the numeric codes for each kind of failure: unsupported connection or telemetry, EVA
 * exchange errors, and definition download, save, open and parse errors. The values run from 0 to
 * 12 with no gaps or repeats, so each code is distinct.
 */
package com.teltevex.juno;

public class ErrorCodes
{
    public static final int CONNECTION_NOT_SUPPORTED = 0;
    public static final int TELEMETRY_NOT_SUPPORTED = 1;
    public static final int EVA_TIMEOUT_ERROR = 2;
    public static final int EVA_REJECTED_ERROR = 3;
    public static final int EVA_UNEXPECTED_ERROR = 4;
    public static final int EVA_PATTERN_ERROR = 5;
    public static final int EVA_CRC_ERROR = 6;
    public static final int EVA_NO_DATA_ERROR = 7;
    public static final int EVA_UNKNOWN_ERROR = 8;
    public static final int DEFINITION_DOWNLOAD_ERROR = 9;
    public static final int DEFINITION_SAVE_ERROR = 10;
    public static final int DEFINITION_OPEN_ERROR = 11;
    public static final int DEFINITION_PARSE_ERROR = 12;

}
