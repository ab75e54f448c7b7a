package com.obvivio.sqlserverutil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * A growable byte store written at given offsets. The first cacheSize kilobytes stay in memory;
 * bytes past them go to a temporary file.
 */
public class ChunkedBuffer implements UtilTempBuffer
{
    /** Set once bytes are written after the last reset. */
    public boolean started;
    /** Cleared while getInputStream hands out a stream over the stored bytes. */
    public boolean reusable = true;
    /** Cleared while write copies a value in, so a failed copy leaves it false. */
    public boolean complete = true;

    private final long memoryLimit;
    private byte[] memory = new byte[0];
    private long length;
    private File file;
    private RandomAccessFile spill;

    public ChunkedBuffer()
    {
        this(2048);
    }

    public ChunkedBuffer(int cacheSize)
    {
        memoryLimit = Math.min(Math.max(cacheSize, 0) * 1024L, Integer.MAX_VALUE - 8);
    }

    /** A copy of source's bytes, with the same memory limit. */
    public ChunkedBuffer(ChunkedBuffer source) throws DataException
    {
        memoryLimit = source.memoryLimit;
        byte[] value = source.getValue();
        append(0, value, 0, value.length);
    }

    /**
     * Writes len bytes of src at offset and returns len.
     */
    public int append(long offset, byte[] src, int off, int len) throws DataException
    {
        started = true;
        long end = offset + len;
        if (offset < memoryLimit)
        {
            int n = (int) Math.min(len, memoryLimit - offset);
            if (memory.length < offset + n)
            {
                long size = Math.max(offset + n, Math.min(memoryLimit, Math.max(256L, 2L * memory.length)));
                memory = Arrays.copyOf(memory, (int) size);
            }
            System.arraycopy(src, off, memory, (int) offset, n);
            offset += n;
            off += n;
        }
        if (offset < end)
        {
            try
            {
                if (spill == null)
                {
                    file = File.createTempFile("tds", ".tmp");
                    file.deleteOnExit();
                    spill = new RandomAccessFile(file, "rw");
                }
                spill.seek(offset - memoryLimit);
                spill.write(src, off, (int) (end - offset));
            }
            catch (IOException e)
            {
                throw new DataException(1071, e.toString());
            }
        }
        length = Math.max(length, end);
        return len;
    }

    /**
     * Reads len bytes from src into the buffer at offset and returns len.
     */
    public int write(long offset, UtilDataProvider src, int len) throws DataException
    {
        complete = false;
        byte[] chunk = new byte[Math.min(len, 8192)];
        for (int done = 0; done < len; )
        {
            int n = src.readBytes(chunk, 0, Math.min(chunk.length, len - done));
            if (n <= 0)
            {
                throw new DataException(1001, true);
            }
            append(offset + done, chunk, 0, n);
            done += n;
        }
        complete = true;
        return len;
    }

    /**
     * Copies up to len stored bytes from position pos into b and returns the count, -1 at the end.
     */
    int read(long pos, byte[] b, int off, int len) throws DataException
    {
        if (pos >= length)
        {
            return -1;
        }
        len = (int) Math.min(len, length - pos);
        int n = 0;
        if (pos < memoryLimit)
        {
            n = (int) Math.min(len, memoryLimit - pos);
            System.arraycopy(memory, (int) pos, b, off, n);
        }
        if (n < len)
        {
            try
            {
                spill.seek(pos + n - memoryLimit);
                spill.readFully(b, off + n, len - n);
            }
            catch (IOException e)
            {
                throw new DataException(1071, e.toString());
            }
        }
        return len;
    }

    /**
     * Returns a copy of the stored bytes.
     */
    public byte[] getValue() throws DataException
    {
        byte[] value = new byte[(int) length];
        read(0, value, 0, value.length);
        return value;
    }

    public long length()
    {
        return length;
    }

    public OutputStream getOutputStream()
    {
        return new OutputStream()
        {
            public void write(int b) throws IOException
            {
                write(new byte[] {(byte) b}, 0, 1);
            }

            public void write(byte[] b, int off, int len) throws IOException
            {
                try
                {
                    append(length, b, off, len);
                }
                catch (DataException e)
                {
                    throw e.toIOException();
                }
            }
        };
    }

    public InputStream getInputStream()
    {
        reusable = false;
        return new InputStream()
        {
            private long pos;

            public int read() throws IOException
            {
                byte[] b = new byte[1];
                return read(b, 0, 1) == -1 ? -1 : b[0] & 0xFF;
            }

            public int read(byte[] b, int off, int len) throws IOException
            {
                try
                {
                    int n = len == 0 ? 0 : ChunkedBuffer.this.read(pos, b, off, len);
                    if (n > 0)
                    {
                        pos += n;
                    }
                    return n;
                }
                catch (DataException e)
                {
                    throw e.toIOException();
                }
            }
        };
    }

    public void reset()
    {
        length = 0;
        started = false;
        reusable = true;
        complete = true;
    }

    /**
     * Prepares the buffer for a new value. Only mode 2, which keeps the storage, is used.
     */
    public void reset(int mode)
    {
        reset();
    }

    public void release(boolean freeStorage) throws DataException
    {
        reset();
        if (freeStorage)
        {
            memory = new byte[0];
            if (spill != null)
            {
                try
                {
                    spill.close();
                }
                catch (IOException e)
                {
                    throw new DataException(1071, e.toString());
                }
                finally
                {
                    spill = null;
                    file.delete();
                }
            }
        }
    }
}
