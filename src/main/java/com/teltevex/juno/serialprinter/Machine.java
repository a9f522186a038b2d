/*
 * Holds one printer model's parsing rules and pulls values out of a captured transmission. A
 * builder collects the settings, and the private constructor rejects a missing id, name, start or
 * end pattern, or any count or line number left at the builder's -1 default. Two static patterns,
 * shared by every instance, detect where any transmission begins and ends, and must be set before
 * transmissionStarted or transmissionEnded is called. Start and end patterns are compared as
 * literal suffixes, while the other patterns are regexes run over rawData, so setRawData must come
 * before any extraction getter.
 */
package com.teltevex.juno.serialprinter;

import com.teltevex.juno.Report;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Machine {
    /**
     * Shared by all machines and replaced on each setter call; they stay null until set, so
     * matching before that throws when the null pattern is dereferenced.
     */
    private static Pattern transmissionStartPattern, transmissionEndPattern;
    /**
     * The \r\n alternative is listed first so a Windows line ending counts as one break rather
     * than two.
     */
    private static final Pattern newLinePattern = Pattern.compile("\r\n|\n|\r");

    private String id;
    private String name;
    /**
     * Literal text, not a regex, that received data must end with; see patternMatches.
     */
    private String startPattern;
    private String endPattern;
    private boolean endRequired;
    private String revisionPattern;
    /**
     * Regex with a label group plus one or more value groups; getInfo rejects fewer than two
     * capturing groups.
     */
    private String counterPattern;
    private int counterCount;
    private String auditPattern;
    private int auditCount;
    private String failurePattern;
    private int failureCount;
    private String codeMachinePattern;
    private String codeOperationPattern;
    private int numberLines;
    /**
     * Per-item audit regexes, consulted by getAudits only when auditPattern is null; may itself be
     * null.
     */
    private List<MachineIndividualPattern> auditIndividualPatterns;
    /**
     * Set after building; every extraction getter searches this text.
     */
    private String rawData;

    /**
     * Each -1 check catches a builder int that was never set, since -1 is the builder's default,
     * and reports it with the same exception type as a missing string. Optional patterns and
     * auditIndividualPatterns pass through unchecked and may be null.
     */
    private Machine(MachineBuilder b) {
        if (b.id == null) {
            throw new NullPointerException("id");
        }
        if (b.name == null) {
            throw new NullPointerException("name");
        }
        if (b.startPattern == null) {
            throw new NullPointerException("startPattern");
        }
        if (b.endPattern == null) {
            throw new NullPointerException("endPattern");
        }
        if (b.numberLines == -1) {
            throw new NullPointerException("numberLines");
        }
        if (b.counterCount == -1) {
            throw new NullPointerException("counterCount");
        }
        if (b.auditCount == -1) {
            throw new NullPointerException("auditCount");
        }
        if (b.failureCount == -1) {
            throw new NullPointerException("failureCount");
        }

        this.id = b.id;
        this.name = b.name;
        this.startPattern = b.startPattern;
        this.endPattern = b.endPattern;
        this.endRequired = b.endRequired;
        this.revisionPattern = b.revisionPattern;
        this.counterPattern = b.counterPattern;
        this.counterCount = b.counterCount;
        this.auditPattern = b.auditPattern;
        this.auditCount = b.auditCount;
        this.failurePattern = b.failurePattern;
        this.failureCount = b.failureCount;
        this.codeMachinePattern = b.codeMachinePattern;
        this.codeOperationPattern = b.codeOperationPattern;
        this.numberLines = b.numberLines;
        this.auditIndividualPatterns = b.auditIndividualPatterns;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getStartPattern() {
        return startPattern;
    }

    public String getEndPattern() {
        return endPattern;
    }

    public int getCounterCount() {
        return counterCount;
    }

    public int getAuditCount() {
        return auditCount;
    }

    public int getFailureCount() {
        return failureCount;
    }

    public String getRawData() {
        return rawData;
    }

    public void setRawData(String rawData) {
        this.rawData = rawData;
    }

    public int getNumberLines() {
        return numberLines;
    }

    public boolean isEndRequired() {
        return endRequired;
    }

    /**
     * Compiles at once, so an invalid regex throws PatternSyntaxException here rather than at
     * match time.
     */
    public static void setTransmissionStartPattern(String pattern) {
        transmissionStartPattern = Pattern.compile(pattern);
    }

    public static void setTransmissionEndPattern(String pattern) {
        transmissionEndPattern = Pattern.compile(pattern);
    }

    /**
     * Uses find, so the pattern may occur anywhere in data, not only at its start.
     */
    public static boolean transmissionStarted(String data) {
        Matcher m = transmissionStartPattern.matcher(data);

        return m.find();
    }

    public static boolean transmissionEnded(String data) {
        Matcher m = transmissionEndPattern.matcher(data);

        return m.find();
    }

    public boolean startPatternMatches(String data) {
        return patternMatches(data, startPattern);
    }

    public boolean endPatternMatches(String data) {
        return patternMatches(data, endPattern);
    }

    public List<Report.MachineInfo> getCounters() {
        return getInfo(counterPattern);
    }

    /**
     * An audit pattern takes precedence; if both it and the individual patterns are null the
     * result is an empty list.
     */
    public List<Report.MachineInfo> getAudits() {
        return (auditPattern != null) ?
                getInfo(auditPattern) : getInfoFromIndividualPatterns(auditIndividualPatterns);
    }

    public List<Report.MachineInfo> getFailures() {
        return getInfo(failurePattern);
    }

    /**
     * Group 1 of the first match in rawData, or null when the pattern is unset or nothing matches.
     */
    public String getRevisionLevel() {
        return getStringFromPattern(revisionPattern);
    }

    public String getCodeMachine() {
        return getStringFromPattern(codeMachinePattern);
    }

    public String getCodeOperation() {
        return getStringFromPattern(codeOperationPattern);
    }

    /**
     * Counts terminators, not lines: "a\r\nb\nc" gives 2 because \r\n is consumed as one match,
     * and text with no terminator gives 0.
     */
    public static int countLineBreaks(String rawData) {
        Matcher m = newLinePattern.matcher(rawData);
        int lineCount = 0;
        while (m.find()) lineCount++;

        return lineCount;
    }

    /**
     * Compares the tail of data with pattern character by character, with no regex meaning: data
     * "xxEND" and pattern "END" match, "END " does not. Data shorter than the pattern never
     * matches, and an empty pattern matches any data.
     */
    private boolean patternMatches(String data, String pattern) {
        int patternLength = pattern.length();

        if (data.length() >= patternLength) {
            String lastLetters = data.substring(data.length() - patternLength);
            return lastLetters.equals(pattern);
        }

        return false;
    }

    /**
     * Compiles on every call; the regex needs at least one capturing group, or group(1) throws
     * once a match is found.
     */
    private String getStringFromPattern(String patternStr) {
        if (patternStr == null) {
            return null;
        }
        Pattern p = Pattern.compile(patternStr);
        Matcher m = p.matcher(rawData);

        if (m.find()) {
            return m.group(1);
        } else {
            return null;
        }
    }

    private List<Report.MachineInfo> getInfoFromIndividualPatterns(
            List<MachineIndividualPattern> individualPatterns) {
        List<Report.MachineInfo> dataObject = new ArrayList<>();

        if (individualPatterns == null) {
            return dataObject;
        }

        // Each pattern yields at most one entry, from its first match, labelled with the pattern's
        // name; patterns that don't match are skipped, so the list can be shorter than the input.
        for (MachineIndividualPattern ip : individualPatterns) {
            Pattern p = Pattern.compile(ip.getPattern());
            Matcher m = p.matcher(rawData);

            if (m.find()) {
                dataObject.add(new Report.MachineInfo(ip.getName(), m.group(1)));
            }
        }

        return dataObject;
    }

    private List<Report.MachineInfo> getInfo(String patternStr) {
        // Return empty object if pattern is null
        List<Report.MachineInfo> dataObject = new ArrayList<>();

        if (patternStr == null) {
            return dataObject;
        }

        Pattern p = Pattern.compile(patternStr);
        Matcher m = p.matcher(rawData);

        int groupCount = m.groupCount();
        // Two groups: each match adds the captured pair as is, e.g. a regex "(\w+) (\d+)" over "A
        // 5" gives ("A", "5").
        if (groupCount == 2) {
            while (m.find()) {
                dataObject.add(new Report.MachineInfo(m.group(1), m.group(2)));
            }
        } else if (groupCount > 2) {
            // More groups: the value groups are summed as integers, so a match capturing "A", "2",
            // "3" gives ("A", "5"); a non-numeric or unmatched value group makes parseInt throw
            // NumberFormatException.
            while (m.find()) {
                // Adding all values of columns (starting on 2nd capture group)
                int result=0;
                for (int i=2; i<=groupCount; i++) {
                    result += Integer.parseInt(m.group(i));
                }

                dataObject.add(new Report.MachineInfo(m.group(1), String.valueOf(result)));
            }
        } else {
            throw new IllegalArgumentException("Regex pattern contains less than 2 capturing groups");
        }

        return dataObject;
    }

    /**
     * A named regex for one audit value; only group 1 of its first match is used.
     */
    public static class MachineIndividualPattern {
        private int number;
        private String name;
        private String pattern;

        public MachineIndividualPattern(int number, String name, String pattern) {
            this.number = number;
            this.name = name;
            this.pattern = pattern;
        }

        public int getNumber() {
            return number;
        }

        public String getName() {
            return name;
        }

        public String getPattern() {
            return pattern;
        }
    }

    /**
     * The -1 defaults mark unset counts and line number, and build fails unless each is replaced;
     * endRequired defaults to false.
     */
    public static class MachineBuilder {
        private String id;
        private String name;
        private String startPattern;
        private String endPattern;
        private boolean endRequired = false;
        private String revisionPattern;
        private String counterPattern;
        private int counterCount = -1;
        private String auditPattern = null;
        private int auditCount = -1;
        private String failurePattern = null;
        private int failureCount = -1;
        private String codeMachinePattern = null;
        private String codeOperationPattern = null;
        private int numberLines = -1;
        private List<MachineIndividualPattern> auditIndividualPatterns;

        public MachineBuilder() {
        }

        public MachineBuilder withId(String id) {
            this.id = id;
            return this;
        }

        public MachineBuilder withName(String name) {
            this.name = name;
            return this;
        }

        public MachineBuilder withStartPattern(String startPattern) {
            this.startPattern = startPattern;
            return this;
        }

        public MachineBuilder withEndPattern(String endPattern) {
            this.endPattern = endPattern;
            return this;
        }

        public MachineBuilder withEndRequired(boolean endRequired) {
            this.endRequired = endRequired;
            return this;
        }

        public MachineBuilder withRevisionPattern(String revisionPattern) {
            this.revisionPattern = revisionPattern;
            return this;
        }

        public MachineBuilder withCounterPattern(String counterPattern) {
            this.counterPattern = counterPattern;
            return this;
        }

        public MachineBuilder withCounterCount(int counterCount) {
            this.counterCount = counterCount;
            return this;
        }

        public MachineBuilder withAuditPattern(String auditPattern) {
            this.auditPattern = auditPattern;
            return this;
        }

        public MachineBuilder withNumberLines(int numberLines) {
            this.numberLines = numberLines;
            return this;
        }

        public MachineBuilder withAuditIndividualPatterns(List<MachineIndividualPattern> auditIndividualPatterns) {
            this.auditIndividualPatterns = auditIndividualPatterns;
            return this;
        }

        public MachineBuilder withAuditCount(int auditCount) {
            this.auditCount = auditCount;
            return this;
        }

        public MachineBuilder withFailurePattern(String failurePattern) {
            this.failurePattern = failurePattern;
            return this;
        }

        public MachineBuilder withFailureCount(int failureCount) {
            this.failureCount = failureCount;
            return this;
        }

        public MachineBuilder withCodeMachinePattern(String codeMachinePattern) {
            this.codeMachinePattern = codeMachinePattern;
            return this;
        }

        public MachineBuilder withCodeOperationPattern(String codeOperationPattern) {
            this.codeOperationPattern = codeOperationPattern;
            return this;
        }

        /**
         * Validation happens in the constructor; the built Machine holds the same
         * auditIndividualPatterns list reference as this builder.
         */
        public Machine build() {
            return new Machine(this);
        }
    }
}
