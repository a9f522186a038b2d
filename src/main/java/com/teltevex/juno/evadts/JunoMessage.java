package com.teltevex.juno.evadts;

/**
 * Base class for Juno messages.
 */
public abstract class JunoMessage
{
    /**
     * Name of the encoding used to create the byte array
     * needed to sent.
     */
    public static final String ENCODING = "ISO-8859-1";

    /**
     * The last used unique message id.
     *
     * The next message id will start by 1.
     */
    private static int static_id = 0;

    /**
     * The message id. Unique is the JVM process.
     */
    private int messageId;

    /**
     * The error code. Identifies that the message canno't be executed.
     */
    private int errorCode = -1;

    /**
     * Flag to know if the message is the last one required to
     * done a final operation.
     */
    private boolean isFinalMessage = false;

    protected JunoMessage()
    {
        //Assign a new id to the object.
        messageId = ++static_id;
    }

    public int getMessageId()
    {
        return messageId;
    }

    public boolean isFinalMessage()
    {
        return isFinalMessage;
    }

    public JunoMessage setAsFinal()
    {
        isFinalMessage = true;

        return this;
    }

    public boolean hasError()
    {
        // -1 is the no-error marker, so setErrorCode(-1) clears an error.
        return errorCode != -1;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public void setErrorCode(int errorCode)
    {
        this.errorCode = errorCode;
    }


}
