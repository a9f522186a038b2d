/*
 * Loads printer machine definitions from a JSON file in the app's private storage, turns them into
 * Machine objects, and refreshes that file from a remote service. The synchronous
 * createMachines(Context) and MachineBuildTask both read the file and hand it to the private
 * parser, which also sets Machine's shared transmission start and end patterns. UpdateJSONTask
 * downloads the JSON, parses it to check it, saves it and records the update time in shared
 * preferences. It stops at the first failing step and reports an error code to its listener on the
 * main thread.
 */
package com.teltevex.juno.serialprinter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.teltevex.juno.ErrorCodes;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MachineDefinitionTasks {
    /**
     * JSON keys read by the parser; required keys are read with get calls that throw JSONException
     * when absent, optional ones with opt calls.
     */
    private static final String MACHINES_JSON = "machines";
    private static final String TRANSMISSION_START_PATTERN_JSON = "transmissionStartPattern";
    private static final String TRANSMISSION_END_PATTERN_JSON = "transmissionEndPattern";
    private static final String ID_JSON = "id";
    private static final String NAME_JSON = "name";
    private static final String START_PATTERN_JSON = "startPattern";
    private static final String END_PATTERN_JSON = "endPattern";
    private static final String END_REQUIRED_JSON = "endRequired";
    private static final String REVISION_PATTERN_JSON = "revisionPattern";
    private static final String COUNTER_PATTERN_JSON = "counterPattern";
    private static final String AUDIT_PATTERN_JSON = "auditPattern";
    private static final String FAILURE_PATTERN_JSON = "failurePattern";
    private static final String NUMBER_LINES_JSON = "numberLines";
    private static final String CODE_MACHINE_PATTERN_JSON = "codeMachine";
    private static final String CODE_OPERATION_PATTERN_JSON = "codeOperation";
    private static final String AUDIT_INDIVIDUAL_PATTERN_JSON = "auditIndividualPatterns";
    private static final String PATTERN_NAME_JSON = "name";
    private static final String PATTERN_NUMBER_JSON = "number";
    private static final String PATTERN_VALUE_JSON = "pattern";
    private static final String COUNTER_COUNT_JSON = "counterCount";
    private static final String AUDIT_COUNT_JSON = "auditCount";
    private static final String FAILURE_COUNT_JSON = "failureCount";
    private static final String DEFAULT_NUMBER_LINES_JSON = "defaultNumberLines";
    /**
     * Name inside the app's private files directory, shared by loadJSON and saveJSON.
     */
    private static final String MACHINE_FILE = "machines.json";
    private static final String LOG_TAG = MachineDefinitionTasks.class.getSimpleName();
    private static final String MACHINE_DEFINITION_PREFERENCES = "machineDefinitionPreferences";
    /**
     * Holds the last successful update time in milliseconds since the epoch.
     */
    private static final String LAST_UPDATE_CONFIG = "telemetryMachinesLastUpdated";

    /**
     * Blocking variant; a missing file or invalid JSON surfaces as an unchecked RuntimeException
     * wrapping the cause.
     */
    public static List<Machine> createMachines(Context context) {
        try {
            String rawJsonData = loadJSON(context);
            return createMachines(rawJsonData);
        } catch (IOException | JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Any error aborts the whole parse, so no partial list is returned, but the static
     * transmission patterns may already have been replaced when a later key fails.
     */
    private static List<Machine> createMachines(String jsonStr) throws JSONException {
        List<Machine> machineArray = new ArrayList<>();

        JSONObject json = new JSONObject(jsonStr);

        // Use default static regex
        Machine.setTransmissionStartPattern(json.getString(TRANSMISSION_START_PATTERN_JSON));
        Machine.setTransmissionEndPattern(json.getString(TRANSMISSION_END_PATTERN_JSON));

        // Used for each machine that has no numberLines of its own.
        int defaultNumberLines = json.getInt(DEFAULT_NUMBER_LINES_JSON);

        // Parse machines
        JSONArray machines = json.getJSONArray(MACHINES_JSON);

        for (int i = 0; i < machines.length(); i++) {
            JSONObject machine = machines.getJSONObject(i);

            // Build audit individual pattern list
            List<Machine.MachineIndividualPattern> auditIndividualPatterns = null;

            // An absent key leaves the list null and an empty array gives an empty list; either
            // way getAudits returns nothing unless auditPattern is set.
            JSONArray auditIndividualPatternsJson = machine.optJSONArray(AUDIT_INDIVIDUAL_PATTERN_JSON);
            if (auditIndividualPatternsJson != null) {
                auditIndividualPatterns = new ArrayList<>();

                for (int j = 0; j < auditIndividualPatternsJson.length(); j++) {
                    JSONObject patternJson = auditIndividualPatternsJson.getJSONObject(j);

                    Machine.MachineIndividualPattern machineIndividualPattern =
                            new Machine.MachineIndividualPattern(patternJson.getInt(PATTERN_NUMBER_JSON),
                                    patternJson.getString(PATTERN_NAME_JSON),
                                    patternJson.getString(PATTERN_VALUE_JSON));

                    auditIndividualPatterns.add(machineIndividualPattern);
                }
            }

            // Create machine and add it to the array
            Machine m = new Machine.MachineBuilder()
                    .withId(machine.getString(ID_JSON))
                    .withName(machine.getString(NAME_JSON))
                    .withStartPattern(unescapeJavaString(machine.getString(START_PATTERN_JSON)))
                    .withEndPattern(unescapeJavaString(machine.getString(END_PATTERN_JSON)))
                    .withEndRequired(machine.getBoolean(END_REQUIRED_JSON))
                    .withRevisionPattern(machine.optString(REVISION_PATTERN_JSON, null))
                    .withCounterPattern(machine.getString(COUNTER_PATTERN_JSON))
                    .withCounterCount(machine.getInt(COUNTER_COUNT_JSON))
                    .withAuditPattern(machine.optString(AUDIT_PATTERN_JSON, null))
                    .withAuditIndividualPatterns(auditIndividualPatterns)
                    .withAuditCount(machine.getInt(AUDIT_COUNT_JSON))
                    .withFailurePattern(machine.optString(FAILURE_PATTERN_JSON, null))
                    .withFailureCount(machine.getInt(FAILURE_COUNT_JSON))
                    .withCodeMachinePattern(machine.optString(CODE_MACHINE_PATTERN_JSON, null))
                    .withCodeOperationPattern(machine.optString(CODE_OPERATION_PATTERN_JSON, null))
                    .withNumberLines(machine.optInt(NUMBER_LINES_JSON, defaultNumberLines))
                    .build();
            machineArray.add(m);
        }

        return machineArray;
    }

    /**
     * The file must already exist, having been written by saveJSON, or openFileInput throws
     * FileNotFoundException; the stream is closed even if reading fails.
     */
    private static String loadJSON(Context context) throws IOException {
        String rawJsonData;

        FileInputStream is = context.openFileInput(MACHINE_FILE);

        try {
            rawJsonData = streamToString(is);
        } finally {
            is.close();
        }

        return rawJsonData;
    }

    /**
     * Overwrites any earlier file in private mode, encoding with the platform default charset. A
     * write failure is rethrown wrapped in a new IOException, while a failure on close is only
     * logged.
     */
    public static void saveJSON(Context context, String jsonStr) throws IOException {
        FileOutputStream outputStream = null;

        try {
            outputStream = context.openFileOutput(MACHINE_FILE, Context.MODE_PRIVATE);
            outputStream.write(jsonStr.getBytes());
        } catch (IOException e) {
            throw new IOException(e);
        } finally {
            try {
                if (outputStream != null)
                    outputStream.close();
            } catch (IOException e) {
                Log.e(LOG_TAG, "Error closing output stream", e);
            }
        }
    }

    /**
     * readLine strips each terminator and one \n is appended per line, so \r\n endings become \n
     * and a non-empty result always ends with \n; an empty stream gives an empty string. Closing
     * the reader also closes the given stream.
     */
    private static String streamToString(InputStream inputStream) throws IOException {
        // Read input into a String
        StringBuilder buffer = new StringBuilder();

        String line;
        BufferedReader reader = new BufferedReader(new InputStreamReader((inputStream)));

        try {
            reader = new BufferedReader(new InputStreamReader((inputStream)));

            while ((line = reader.readLine()) != null) {
                // Append line and line break
                buffer.append(line).append("\n");
            }
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                Log.e(LOG_TAG, "Error closing input stream", e);
            }
        }

        return buffer.toString();
    }

    private static String unescapeJavaString(String st) {
        StringBuilder sb = new StringBuilder(st.length());

        for (int i = 0; i < st.length(); i++) {
            char ch = st.charAt(i);
            if (ch == '\\') {
                // A backslash at the very end is read as an escaped backslash, leaving one
                // backslash.
                char nextChar = (i == st.length() - 1) ? '\\' : st
                        .charAt(i + 1);
                // Octal escape?
                if (nextChar >= '0' && nextChar <= '7') {
                    String code = "" + nextChar;
                    i++;
                    // Each further digit is taken only if present and octal, so "\18" reads just
                    // "1" and leaves "8" as an ordinary character.
                    if ((i < st.length() - 1) && st.charAt(i + 1) >= '0'
                            && st.charAt(i + 1) <= '7') {
                        code += st.charAt(i + 1);
                        i++;
                        if ((i < st.length() - 1) && st.charAt(i + 1) >= '0'
                                && st.charAt(i + 1) <= '7') {
                            code += st.charAt(i + 1);
                            i++;
                        }
                    }
                    sb.append((char) Integer.parseInt(code, 8));
                    continue;
                }
                switch (nextChar) {
                    case '\\':
                        ch = '\\';
                        break;
                    case 'b':
                        ch = '\b';
                        break;
                    case 'f':
                        ch = '\f';
                        break;
                    case 'n':
                        ch = '\n';
                        break;
                    case 'r':
                        ch = '\r';
                        break;
                    case 't':
                        ch = '\t';
                        break;
                    case '\"':
                        ch = '\"';
                        break;
                    case '\'':
                        ch = '\'';
                        break;
                    // Hex Unicode: u????
                    case 'u':
                        // With fewer than four characters after the u, only 'u' is kept and the
                        // backslash dropped; otherwise the next four characters are parsed as hex,
                        // and a non-hex one makes parseInt throw NumberFormatException.
                        if (i >= st.length() - 5) {
                            ch = 'u';
                            break;
                        }
                        String code = "" + st.charAt(i + 2) + st.charAt(i + 3)
                                + st.charAt(i + 4) + st.charAt(i + 5);
                        sb.append(Character.toChars(Integer.parseInt(code, 16)));
                        // Moves to the last hex digit; the loop's own increment then steps past
                        // it.
                        i += 5;
                        continue;
                    // Any other escape, such as a regex's \d, is kept whole.
                    default:
                        // The backslash is written here and nextChar after the switch, because ch
                        // holds only one character.
                        sb.append(ch);
                        ch = nextChar;
                        break;
                }
                i++;
            }
            sb.append(ch);
        }
        return sb.toString();
    }

    /**
     * errorId is written in doInBackground and read in onPostExecute, which AsyncTask runs
     * afterwards on the main thread.
     */
    public static class MachineBuildTask extends AsyncTask<Void, Void, List<Machine>> {
        public MachineBuildListener listener;
        private int errorId;
        private Context context;

        public MachineBuildTask(Context context, MachineBuildListener listener) {
            this.context = context;
            this.listener = listener;
        }

        /**
         * A null result is the failure signal for onPostExecute, with errorId telling an
         * unreadable file from unparsable JSON.
         */
        @Override
        protected List<Machine> doInBackground(Void... params) {
            try {
                String rawJsonData = loadJSON(context);
                return createMachines(rawJsonData);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Error parsing JSON", e);
                errorId = ErrorCodes.DEFINITION_PARSE_ERROR; // Couldn't parse local machine JSON
                return null;
            } catch (IOException e) {
                Log.e(LOG_TAG, "Error opening local JSON", e);
                errorId = ErrorCodes.DEFINITION_OPEN_ERROR; // Couldn't open local machine JSON
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<Machine> machines) {
            // One listener callback runs per execution; a file with zero machines still succeeds
            // because the list is empty, not null.
            if (machines != null) {
                listener.onBuildComplete(machines);
            } else {
                listener.onBuildFail(errorId);
            }
        }
    }

    public interface MachineBuildListener {
        void onBuildComplete(List<Machine> machines);

        void onBuildFail(int errorId);
    }

    /**
     * The order download, parse, save keeps a download that cannot be turned into machines from
     * replacing the working local file. The parsed list is thrown away, though parsing still
     * replaces Machine's static transmission patterns.
     */
    public static class UpdateJSONTask extends AsyncTask<Void, Void, Boolean> {
        public static final String MACHINE_URL = "https://definitions.example/get-machine-definitions-juno-json.php";

        UpdateJSONListener listener;
        Context context;
        Date updateDate;
        int errorId;

        public UpdateJSONTask(Context context, UpdateJSONListener listener) {
            this.context = context;
            this.listener = listener;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String jsonStr;

            try {
                jsonStr = downloadJSON();
            } catch (IOException e) {
                Log.w(LOG_TAG, "Error downloading JSON", e);
                errorId = ErrorCodes.DEFINITION_DOWNLOAD_ERROR; // Couldn't download machine JSON
                return false;
            }

            try {
                createMachines(jsonStr);
            } catch (JSONException e) {
                Log.w(LOG_TAG, "Couldn't generate machines from external JSON", e);
                errorId = ErrorCodes.DEFINITION_PARSE_ERROR; // Couldn't parse remote machine JSON
                return false;
            }

            try {
                saveJSON(context, jsonStr);
            } catch (IOException e) {
                Log.w(LOG_TAG, "Couldn't save JSON", e);
                errorId = ErrorCodes.DEFINITION_SAVE_ERROR; // Error updating JSON
                return false;
            }

            // The same timestamp is stored in preferences and passed to the listener; updateDate
            // is set only on this success path.
            long updateTimeMillis = System.currentTimeMillis();

            updateDate = new Date(updateTimeMillis);

            SharedPreferences sharedPref = context.getSharedPreferences(MACHINE_DEFINITION_PREFERENCES,
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putLong(LAST_UPDATE_CONFIG, updateTimeMillis);
            // apply writes in the background and reports no error, so the task returns true
            // whatever the outcome of this write.
            editor.apply();

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                listener.onUpdateComplete(updateDate);
            } else {
                listener.onUpdateFail(errorId);
            }
        }

        /**
         * Reads the response body as text; getInputStream throws an IOException for an error
         * status, which doInBackground maps to the download error code. The connection is
         * disconnected even when reading fails.
         */
        private String downloadJSON() throws IOException {
            HttpURLConnection urlConnection = null;

            try {
                // Connect
                URL url = new URL(MACHINE_URL);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();

                // Read stream and turn it into String
                InputStream inputStream = urlConnection.getInputStream();

                return streamToString(inputStream);
            } finally {
                // Close connection
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }
    }

    /**
     * onUpdateComplete receives the time recorded for the newly saved definitions.
     */
    public interface UpdateJSONListener {
        void onUpdateComplete(Date updateDate);

        void onUpdateFail(int errorId);
    }
}
