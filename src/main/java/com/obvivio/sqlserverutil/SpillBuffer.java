package com.obvivio.sqlserverutil;

/**
 * A first-in first-out byte store. With spill set it takes every byte offered, keeping the first
 * megabytes in memory and the rest in a temporary file; without it, it holds at most size bytes.
 */
public class SpillBuffer
{
    private final ChunkedBuffer store = new ChunkedBuffer();
    private final int size;
    private final boolean spill;
    private long readPos;

    public SpillBuffer(int size, boolean spill)
    {
        this.size = size;
        this.spill = spill;
    }

    public int available()
    {
        return (int) (store.length() - readPos);
    }

    /**
     * Appends up to len bytes and returns how many were taken.
     */
    public int write(byte[] b, int off, int len) throws DataException
    {
        if (!spill)
        {
            len = Math.min(len, size - available());
        }
        return store.append(store.length(), b, off, len);
    }

    public int read(byte[] b, int off, int len) throws DataException
    {
        int n = store.read(readPos, b, off, len);
        if (n <= 0)
        {
            return 0;
        }
        readPos += n;
        if (readPos == store.length())
        {
            reset();
        }
        return n;
    }

    public int skip(int n)
    {
        n = Math.min(n, available());
        readPos += n;
        if (readPos == store.length())
        {
            reset();
        }
        return n;
    }

    public void reset()
    {
        store.reset();
        readPos = 0;
    }

    public void close()
    {
        readPos = 0;
        try
        {
            store.release(true);
        }
        catch (DataException e)
        {
            // The temporary file is deleted on exit at the latest.
        }
    }
}
