/*
 * Builds the queue of messages that drives one data read over the telemetry link: it sets the link
 * to 9600 baud, then appends sending and response messages in the exact order they are exchanged.
 * Listeners on some responses change the same deque while it is being consumed, pushing retries or
 * error recovery to the head with addFirst and appending the next block request to the tail with
 * add. The retry count and the alternating flag are instance fields, so their state carries over
 * between calls on one creator.
 */
package com.teltevex.juno.evadts;

import com.teltevex.juno.ErrorCodes;
import com.teltevex.juno.TelemetryManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Queue;
import java.util.regex.MatchResult;

public class EvaMessageCreator implements EvaCommunicator.Protocol {

    //ASCII symbols
    private static final String COMMUNICATION_ID  = "";
    private static final String OPERATION_REQUEST = "";
    private static final String REVISION_N_LEVEL  = "";
    private static final String STX               = "";
    private static final String ETB               = "";
    private static final String ETX               = "";
    private static final String DLE               = "";
    private static final String SOH               = "";
    private static final String CR                = "\r";
    private static final String LF                = "\n";
    private static final String EOT               = "";
    private static final String ENQ               = "";
    private static final String NAK               = "";

    /**
     * Integer arithmetic gives T_MIN 300, T_MED 300*5/2 = 750 and T_MAX 750*8/3 = 2000; these are
     * passed to the message constructors.
     */
    private static final Integer T_MIN = 300;
    private static final Integer T_MED = T_MIN * 5/2;
    private static final Integer T_MAX = T_MED * 8/3;

    /**
     * Limit on ENQ resends when the first response times out.
     */
    private static final int MAX_RETRY_ATTEMPTS = 3;

    //Patterns
    private static final String ANY_PATTERN        = "";
    private static final String CRC_PATTERN        = "";

    private TelemetryManager telemetryManager;

    public EvaMessageCreator(TelemetryManager telemetryManager){
        this.telemetryManager = telemetryManager;
    }

    @Override
    public Queue<JunoMessage> createMessages() {

        // Set before the queue is built, so the speed is already in place when the messages are
        // consumed.
        telemetryManager.setBaudRate(9600);

        // A deque rather than a plain queue so listeners can push messages to the head.
        final Deque<JunoMessage> messages = new ArrayDeque<>();

        messages.add(new SendingMessage(ENQ));

        messages.add(new ResponseMessage(T_MED)
                .setPattern("")
                .setTimeoutListener(new ResponseMessage.TimeoutListener() {
                    @Override
                    public boolean onTimeout(ResponseMessage message) {
                        // Until retryAttempts reaches 3, each timeout pushes a new response and
                        // then an ENQ to the head; because addFirst reverses the order, the ENQ is
                        // sent first and its response awaited next. The new response reuses this
                        // listener, so the ENQ goes out at most four times and the fourth timeout
                        // returns false.
                        if (retryAttempts >= MAX_RETRY_ATTEMPTS) return false;
                        retryAttempts ++;
                        messages.addFirst(new ResponseMessage(T_MED)
                                        .setPattern("")
                                        .setTimeoutListener(this));
                        messages.addFirst(new SendingMessage(ENQ)); //re-send ENQ
                        return true;
                    }
                }));

        messages.add(new SendingMessage(DLE, T_MIN));

        messages.add(new SendingMessage(EOT, T_MIN));

        messages.add(new SendingMessage(DLE, T_MIN));

        messages.add(new SendingMessage(DLE, T_MIN));

        messages.add(new SendingMessage(EOT, T_MIN));

        messages.add(new SendingMessage(EOT, T_MIN));

        messages.add(new SendingMessage(DLE));

        messages.add(new ResponseMessage(T_MED).setPattern(""));

        messages.add(new SendingMessage(OPERATION_REQUEST));

        messages.add(new ResponseMessage(T_MED).setPattern(""));

        messages.add(new SendingMessage(DLE));

        messages.add(new ResponseMessage(T_MAX).setPattern(""));

        messages.add(new SendingMessage(EOT, T_MIN));

        messages.add(new SendingMessage(DLE));

        messages.add(new ResponseMessage(T_MAX).setPattern(CRC_PATTERN));

        messages.add(new ResponseMessage(T_MED).setPattern(EOT));

        messages.add(new SendingMessage(DLE, T_MIN));

        // Called while the queue is built, so the shared flag is flipped once before any data
        // block arrives.
        messages.add(new SendingMessage(getAlternatingDle()));

        messages.add(new ResponseMessage(T_MAX)
            .setPattern(CRC_PATTERN)
            .setPatternFoundListener(new ResponseMessage.PatternFoundListener() {
                @Override public void onPatternFound(ResponseMessage message, MatchResult matchResult) {
                    // An EOT match marks the message final and queues nothing more. A match
                    // without exactly three groups, or a block whose CRC does not match, pushes a
                    // DLE to the head and records an error code. A good block appends the next
                    // acknowledgement and another response using this same listener, so blocks are
                    // read one after another until EOT or a timeout.
                    if(matchResult.group(0).equals(EOT)){message.setAsFinal(); return;}
                    if(matchResult.groupCount()!= 3)    {
                        messages.addFirst(new SendingMessage(DLE));
                        message.setErrorCode(ErrorCodes.EVA_PATTERN_ERROR); //wrong number of groups found
                        return;
                    }

                    byte[] reversedCrc;
                    byte[] calculatedCrc;
                    try {
                        reversedCrc = new StringBuilder(matchResult.group(3)).reverse().toString().getBytes(""); //reverse the order
                        calculatedCrc = Crc16.getCrc16((matchResult.group(1) + matchResult.group(2)).getBytes(""));//calculate CRC for event number (group1) and event data (group2) and compare with received CRC
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    }

                    // Arrays.equals also compares lengths, so a received CRC with a different byte
                    // count fails the check.
                    if (Arrays.equals(reversedCrc, calculatedCrc)) {
                        String thisEvent = matchResult.group(1);
                        messages.add(new SendingMessage(DLE + getAlternatingDle()));
                        messages.add(new ResponseMessage(T_MAX)
                                .setPattern(CRC_PATTERN)
                                .setPatternFoundListener(this));
                        // Group 1 is stored only after its CRC has matched.
                        message.storeData(thisEvent);
                    } else {
                        messages.addFirst(new SendingMessage(DLE));
                        message.setErrorCode(ErrorCodes.EVA_CRC_ERROR); // crc check failed
                    }
                }
            })
            .setTimeoutListener(new ResponseMessage.TimeoutListener() {
                @Override
                public boolean onTimeout(ResponseMessage message) {
                    // Pushes an EOT to the head and returns false; no further block request is
                    // queued after a timeout.
                    messages.addFirst(new SendingMessage(EOT));
                    return false;
                }
            }));

        return messages;
    }

    /**
     * Each getAlternatingDle call flips this flag, so successive acknowledgements alternate
     * between its two return values; the first call sets it to true.
     */
    private boolean alternatingDle = false;

    private int retryAttempts = 0;

    private String getAlternatingDle() {
        if (alternatingDle) {
            alternatingDle = false;
            return "";
        }
        alternatingDle = true;
        return "";
    }

    @Override
    public int getExpectedMessageNumber() {
        // A fixed count of 50, not derived from the number of messages the queue actually holds.
        return 50;
    }
}
