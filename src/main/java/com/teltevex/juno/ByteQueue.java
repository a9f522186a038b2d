package com.teltevex.juno;

import java.util.NoSuchElementException;

// Coda circolare di byte con capacità ridimensionabile.

public class ByteQueue implements Cloneable
{
    /**
     * Circular buffer: items run from front to rear and may wrap past the end of data. Front and
     * rear only mean something while manyItems is above 0.
     */
    private byte[] data;
    private int manyItems;
    private int front;
    private int rear;
    
    /**
     * Costruttore che imposta la capacità iniziale a 10
     */
    public ByteQueue()
    {
        manyItems = 0;
        data = new byte[INITIAL_CAPACITY];
    }

    /**
     * Costruttore
     * @param initialCapacity capacità iniziale della coda
     * @throws IllegalArgumentException se initialCapacity è negativa
     */
    public ByteQueue(int initialCapacity)
    {
        if (initialCapacity < 0)
            throw new IllegalArgumentException("initialCapacity is negative: " + initialCapacity);
        manyItems = 0;
        // A capacity of 0 is allowed; the first insert grows it to 1.
        data = new byte[initialCapacity];
    }

    /**
     * Sovrascrittura del metodo clone che restituisce una copia della coda attuale
     * @return clone - La copia della coda attuale
     */
    @Override
    public Object clone()
    {
        ByteQueue clone;

        try
        {
            clone = (ByteQueue) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new RuntimeException("This class does not implement Cloneable");
        }
        
        // The array is copied so the clone and the original never share storage. The int fields
        // are already copied by super.clone().
        clone.data = data.clone();
        return clone;
    }

    /**
     * Amplia la capacità della coda, se necessario, per assicurare che possa contenere almeno il numero di elementi specificato dal parametro
     * @param minCapacity capacità minima richiesta
     */
    public void ensureCapacity(int minCapacity)
    {
        byte[] newData;
        
        if (data.length >= minCapacity)
            return;
        // With no items, front and rear are stale. Insert resets them when the queue is empty, so
        // nothing has to be copied.
        if (manyItems == 0)
        {
            data = new byte[minCapacity];
        }
        else
        {
            // Unwrapped contents keep their indices, so front and rear stay valid in the larger
            // array.
            if (front <= rear)
            {
                newData =  new byte[minCapacity];
                System.arraycopy(data, front, newData, front, manyItems);
                data = newData;
            }
            else
            {
                newData =  new byte[minCapacity];
                // Wrapped contents are laid out straight from index 0. For example, with length 4,
                // front 3 and rear 1, one byte is copied from the tail, then two from the head.
                int countRight = data.length - front;
                int countLeft = rear+1;
                System.arraycopy(data, front, newData, 0, countRight);
                System.arraycopy(data, 0, newData, countRight, countLeft);
                front = 0;
                rear = manyItems-1;
                data = newData;
            }
        }
        
    }

    /**
     * Per ritornare la capacità della coda
     * @return La lunghezza dell'array interno
     */     
    public int getCapacity()
    {
        return data.length;
    }

    /**
     * Permette di prelevare il byte che si trova a front della coda
     * @pre   !isEmpty()
     * @return item - L'item che sta a front della coda
     * @throws NoSuchElementException se la coda è vuota
     */
    public byte getFront()
    {
        if(manyItems == 0)
            throw new NoSuchElementException("Queue underflow");
        // This removes the item as well as reading it: front advances and the count drops.
        byte item = data[front];
        front = nextIndex(front);
        manyItems--;
        return item;
    }
    
    /**
     * Serve per inserire item nella coda (corrisponde alla enqueue)
     * @param item The item to add
     */
    public void insert(byte item)
    {
        // A full queue grows to 2n+1, so capacity 0 becomes 1 and 10 becomes 21.
        if (manyItems == data.length)
            ensureCapacity(manyItems * 2 + 1);

        // The first item of an empty queue always goes to slot 0, whatever front and rear held.
        if (manyItems == 0) 
        {
            front = 0;
            rear = 0;
        }
        else
            rear = nextIndex(rear);

        data[rear] = item;
        manyItems ++;
    }
    
    /**
     * Serve per verificare se la coda è vuota
     * @return true se la coda non contiene elementi
     */
    public boolean isEmpty()
    {
        return (manyItems == 0);
    }
    
    public int size()
    {
        return manyItems;
    }

    private int nextIndex(int index)
    {
        index ++;
        // Wraps to 0 past the last slot, using the current data.length.
        if (index == data.length)
            index = 0;
        
        return index;
    }

    /**
    * Riduce la capacità della coda al numero di elementi contenuti
    */
    public void trimToSize()
    {
        if (data.length == manyItems)
            return;
        
        // An empty queue shrinks to a zero-length array; a later insert grows it again.
        if (manyItems == 0)
        {
            data = new byte[0];
        }
        else
        {
            // Both branches move the contents to start at index 0, so front becomes 0 and rear
            // becomes manyItems-1.
            if (front <= rear)
            {
                byte[] newData = new byte[manyItems];
                System.arraycopy(data, front, newData, 0, manyItems);
                front = 0;
                rear = manyItems-1;
                data = newData;
            }
            else
            {
                byte[] newData = new byte[manyItems];
                int countRight = data.length - front;
                int countLeft = rear+1;
                System.arraycopy(data, front, newData, 0, countRight);
                System.arraycopy(data, 0, newData, countRight, countLeft);
                front = 0;
                rear = manyItems-1;
                data = newData;
            }
        }
        
            
        
    }

    private static final int INITIAL_CAPACITY = 10;
}
