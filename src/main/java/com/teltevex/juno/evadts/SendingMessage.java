package com.teltevex.juno.evadts;

import java.nio.charset.Charset;

/**
 * Outgoing message holding either fixed bytes or content built at send time by a
 * MessageContentCreator.
 */
public class SendingMessage extends JunoMessage
{
    /**
     * Listener notified when the message is sent.
     */
    public interface MessageSentListener
    {
        void onMessageSent(SendingMessage message);
    }

    public interface MessageContentCreator
    {
        byte[] createContent();
    }

    /**
     * Array with message content.
     */
    private byte[] message;

    /**
     * Delay between the last sent byte and the next one.
     */
    private int delay = 0;

    /**
     * Listener for sent message.
     */
    private MessageSentListener messageSentListener = null;

    /**
     * Listener to get the message content when message
     * is going to be sent. Tis allow get accurate content
     * data.
     */
    private MessageContentCreator messageContentCreator = null;

    public SendingMessage(MessageContentCreator creator)
    {
        // With a creator, message stays null until getMessage runs.
        this.messageContentCreator = creator;
    }

    public SendingMessage(String content)
    {
        message = content.getBytes(Charset.forName(JunoMessage.ENCODING));
    }

    public SendingMessage(String content, int interCharDelay)
    {
        message = content.getBytes(Charset.forName(JunoMessage.ENCODING));
        // Zero or negative delays are stored as 0. setDelay does not clamp, but hasDelay treats
        // any value not above 0 as no delay.
        delay = interCharDelay <= 0 ? 0 : interCharDelay;
    }

    public SendingMessage(byte[] bytes)
    {
        // The array is kept by reference, so later changes by the caller show up in what is sent.
        this.message = bytes;
    }

    public SendingMessage(byte[] bytes, int interCharDelay)
    {
        this.message = bytes;
        this.delay = interCharDelay <= 0 ? 0 : interCharDelay;
    }

    public byte[] getMessage()
    {
        if (messageContentCreator != null) {
            // Content is rebuilt on every call and replaces the stored bytes.
            this.message = messageContentCreator.createContent();
        }

        return message;
    }

    @Override
    public String toString() {
        return new String(getMessage(), Charset.forName(JunoMessage.ENCODING));
    }

    public int getDelay() {
        return delay;
    }

    public SendingMessage setDelay(int delay) {
        this.delay = delay;

        return this;
    }

    public boolean hasDelay() {
        return delay > 0;
    }

    /**
     * Notify event to the listener.
     */
    public void onMessageSent()
    {
        if (messageSentListener != null) {
            messageSentListener.onMessageSent(this);
        }
    }

    /**
     * Add listener to message sent action.
     *
     * @param listener The listener to add.
     * @return Self reference for method cascading.
     */
    public SendingMessage setMessageSentListener(MessageSentListener listener)
    {
        this.messageSentListener = listener;

        return this;
    }
}
