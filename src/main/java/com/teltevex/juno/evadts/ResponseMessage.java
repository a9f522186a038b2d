package com.teltevex.juno.evadts;

import com.teltevex.juno.ByteQueue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Creates a response object that can be filled with incoming bytes.
 */
public class ResponseMessage extends JunoMessage {

    /**
     * Listener for data received.
     */
    public interface DataReceivedListener
    {
        /**
         * Called when a byte is read.
         *
         * @param message ResponseMessage instance reading data.
         * @param readByte Byte read.
         */
        void onDataReceived(ResponseMessage message, byte readByte);
    }

    /**
     * Listener for response complete.
     */
    public interface PatternFoundListener
    {
        /**
         * Called when a Pattern is found in response.
         *
         * @param message ResponseMessage instance receiving data.
         * @param matches Result of pattern match.
         */
        void onPatternFound(ResponseMessage message, MatchResult matches);
    }

    /**
     * Listener for timeout.
     */
    public interface TimeoutListener
    {
        /**
         * Called when a Timeout occurs after send a message.
         *
         * @param message ResponseMessage instance receiving data.
         * @return true if the timeout was handled, otherwise false.
         */
        boolean onTimeout(ResponseMessage message);
    }

    /**
     * Default timeout value.
     */
    private static final int DEFAULT_TIMEOUT = 5000;

    /**
     * Listener for data received events.
     */
    private DataReceivedListener dataReceivedListener;

    /**
     * Listener for response found events.
     */
    private PatternFoundListener patternFoundListener;

    /**
     * Buffer of the received bytes.
     */
    private ByteQueue receivedData;

    /**
     * Regex pattern to identify a completed message.
     */
    private Pattern responsePattern = null;

    /**
     * Flag to indique if the response is complete, e.g. matches the pattern.
     */
    private boolean complete = false;

    /**
     * Timeout value for the message. Indicates how long it will
     * wait before retry or fail.
     */
    private int timeout = DEFAULT_TIMEOUT;

    /**
     * Data stored by the sender process to revert operations.
     */
    private String storedData = null;

    /**
     * String that will be matched against the pattern of any response message.
     */
    private String currentResponse = "";

    /**
     * Listener for timeout failure.
     */
    private TimeoutListener timeoutListener;

    public ResponseMessage()
    {
        super();
    }

    /**
     * Create a new message with timeout.
     *
     * @param timeout Time that must wait before retry, or fails.
     */
    public ResponseMessage(int timeout)
    {
        super();

        // Zero or negative timeouts fall back to the default of 5000.
        this.timeout = timeout <= 0 ? DEFAULT_TIMEOUT : timeout;
    }

    /**
     * Insert a byte from the response.
     *
     * @param bite Byte to add.
     */
    public void receiveData(byte bite)
    {
        // Bytes are queued only while a data listener is set. The read methods below use this
        // queue, which setDataReceivedListener creates.
        if (dataReceivedListener != null) {
            //Remember byte to use outside the process.
            receivedData.insert(bite);

            //Notify the data received listener.
            dataReceivedListener.onDataReceived(this, bite);
        }

        // Matching runs only after setPattern; without a pattern this method never marks the
        // message complete.
        if (responsePattern != null) {
            //Insert the byte to the buffer for regex processing.
            byte[] bytes = new byte[]{bite};
            // ISO-8859-1 maps each byte to exactly one char, so decoding byte by byte yields the
            // same text as decoding the whole reply at once.
            String receivedBufferStr = new String(bytes, Charset.forName(JunoMessage.ENCODING));
            // The text grows for the message's lifetime, and every byte re-runs the match over all
            // of it.
            currentResponse = currentResponse.concat(receivedBufferStr);

            //Check if the message matches the pattern.
            MatchResult matches = responseMatches();
            // Later bytes are still appended and matched, so the listener fires again for each
            // byte after which the whole text still matches.
            if (matches != null) {
                //Inform listener (if any)
                if (patternFoundListener != null) {
                    // The listener runs before setComplete, so isComplete() is still false inside
                    // the callback.
                    patternFoundListener.onPatternFound(this, matches);
                }

                //Indicate complete
                setComplete();
            }
        }
    }

    /**
     * Indique if the message manage the timeout.
     *
     * @return true if timeout is successfully manage.
     */
    public boolean handleTimeout()
    {
        // Without a listener a timeout counts as not handled.
        if (timeoutListener != null) {
            return timeoutListener.onTimeout(this);
        }

        return false;
    }

    public void storeData(String data)
    {
        this.storedData = data;
    }

    public boolean hasStoredData()
    {
        return this.storedData != null;
    }

    /**
     * Read the top byte from the buffer.
     * The message must have the received data listener enabled.
     *
     * @return The top byte recived.
     */
    public byte readReceivedByte()
    {
        return this.receivedData.getFront();
    }

    /**
     * Read the number of bytes received.
     * The message must have the received data listener enabled.
     *
     * @return The number of bytes.
     */
    public int getNumberReceivedBytes()
    {
        return this.receivedData.size();
    }

    /**
     * Read the number of bytes indicated.
     * The message must have the received data listener enabled.
     *
     * @param maxNumberBytes Max number of bytes to read.
     *
     * @return The bytes readed.
     */
    public byte[] readReceivedBytes(int maxNumberBytes)
    {
        // Takes exactly maxNumberBytes bytes in arrival order. The count is not checked against
        // getNumberReceivedBytes here.
        byte[] bytes = new byte[maxNumberBytes];
        for (int i=0; i < maxNumberBytes; ++i) {
            bytes[i] = this.receivedData.getFront();
        }

        return bytes;
    }

    /**
     * Read the number of bytes suggested by param "maxNumberBytes", and
     * writting the data to the stream.
     * The message must have the received data listener enabled.
     *
     * @param maxNumberBytes Max number of bytes to write.
     * @param bos Stream to write the data.
     */
    public void readReceivedBytes(int maxNumberBytes, ByteArrayOutputStream bos)
    {
        for (int i=0; i < maxNumberBytes; ++i) {
            bos.write(this.receivedData.getFront());
        }
    }

    public String getStoredData()
    {
        return storedData;
    }

    public Pattern getResponsePattern()
    {
        return responsePattern;
    }

    public int getTimeout()
    {
        return timeout;
    }

    /**
     * Set the instance to manage the time out process.
     *
     * @param listener The listener to add.
     * @return Self reference for method cascading.
     */
    public ResponseMessage setTimeoutListener(ResponseMessage.TimeoutListener listener)
    {
        timeoutListener = listener;

        return this;
    }

    /**
     * Change the listener for data response complete.
     *
     * @param listener The listener to add.
     * @return Self reference for method cascading.
     */
    public ResponseMessage setPatternFoundListener(PatternFoundListener listener)
    {
        patternFoundListener = listener;

        return this;
    }

    /**
     * Check if the listener for data response complete is not null.
     *
     * @return True if not null, else otherwise.
     */
    public boolean hasResponseCompleteListener()
    {
        return patternFoundListener != null;
    }

    /**
     * Change the listener for data received events.
     *
     * @param listener Listener to add.
     * @return Self reference for method cascading.
     */
    public ResponseMessage setDataReceivedListener(DataReceivedListener listener)
    {
        this.dataReceivedListener = listener;

        //Create the buffer to keep data received in case of listener is capable of read it.
        this.receivedData = new ByteQueue(256);

        return this;
    }

    /**
     * Check if the message is complete.
     *
     * @return true if complete.
     */
    public boolean isComplete()
    {
        return this.complete;
    }

    /**
     * Indicates that the message is complete.
     */
    public void setComplete()
    {
        this.complete = true;
    }

    /**
     * Set the message pattern response.
     *
     * @param regex Regular expression that identify the response message.
     * @return Self reference for method cascading.
     */
    public ResponseMessage setPattern(String regex)
    {
        // currentResponse is kept, so a new pattern is matched against everything already
        // received. A bad regex throws PatternSyntaxException.
        responsePattern = Pattern.compile(regex);

        return this;
    }

    /**
     * Checks if the buffer matches the expected response pattern.
     * @return The match results. Returns null if there are no matches.
     */
    MatchResult responseMatches()
    {
        Matcher matcher = responsePattern.matcher(currentResponse);
        // matches() needs the whole accumulated text to match, not a part of it. "." skips line
        // terminators unless the pattern enables DOTALL.
        if (matcher.matches()) {
            //Match found.
            return matcher.toMatchResult();
        }

        return null;
    }


    static boolean crcMatches(byte[] data, boolean crc32)
    {
        // The last two bytes are the received CRC and the rest is checked data. Input shorter than
        // 2 bytes throws NegativeArraySizeException.
        byte[] dataRemainder = new byte[data.length-2];
        byte[] crcReceived = new byte[2];

        System.arraycopy(data, 0, dataRemainder, 0, data.length-2);
        System.arraycopy(data, data.length-2, crcReceived, 0, 2);

        byte[] crcCalculated = Crc16.getCrc16(dataRemainder, crc32);

        // Byte order must equal what getCrc16 returns, since Arrays.equals compares position by
        // position.
        return Arrays.equals(crcReceived, crcCalculated);
    }

    static boolean crcMatches(String data, boolean crc32)
    {
        // ISO-8859-1 turns each char back into one byte, so this equals the byte version for text
        // decoded the same way. Fewer than 2 chars throws StringIndexOutOfBoundsException.
        String dataRemainder = data.substring(0, data.length() - 2);
        String crcReceived = data.substring(data.length() - 2);

        byte[] dataRemainderBytes = dataRemainder.getBytes(Charset.forName(JunoMessage.ENCODING));
        byte[] crcReceivedBytes = crcReceived.getBytes(Charset.forName(JunoMessage.ENCODING));
        byte[] crcCalculated = Crc16.getCrc16(dataRemainderBytes, crc32);

        return Arrays.equals(crcReceivedBytes, crcCalculated);
    }
}
