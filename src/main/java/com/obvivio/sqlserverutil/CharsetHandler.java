/*
 * Converts between chars and one Charset's bytes. Its decoder and encoder replace malformed or
 * unmappable input rather than throwing. The decoder, the encoder and the two scratch arrays
 * belong to the instance and are reused from call to call, so one instance serves one caller at a
 * time. maxBytesPerChar, taken from the encoder, sizes the output buffers and decides the charset
 * kind and whether the width is fixed. convert gives a stream of UTF-16LE bytes from the charset's
 * bytes.
 */
package com.obvivio.sqlserverutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Decoding and encoding for the character set of one server code page, through java.nio.charset.
 * Chars that the set cannot hold become its replacement.
 */
public class CharsetHandler implements CharConverter, CharsetCodec
{
    protected final Charset charset;
    private final CharsetDecoder decoder;
    private final CharsetEncoder encoder;
    private final int maxBytesPerChar;
    private byte[] buffer = new byte[0];
    private byte[] byteBuffer = new byte[0];

    public CharsetHandler(Charset charset)
    {
        this.charset = charset;
        decoder = charset.newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);
        encoder = charset.newEncoder().onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);
        // The encoder's float maximum is rounded up. For example UTF-8 gives 3.0, so 3, and
        // ISO-8859-1 gives 1.
        maxBytesPerChar = (int) Math.ceil(encoder.maxBytesPerChar());
    }

    public String decode(byte[] src, int off, int len)
    {
        return new String(src, off, len, charset);
    }

    public int decodeChars(byte[] src, int off, int len, char[] dst, int dstOff)
    {
        CharBuffer out = CharBuffer.wrap(dst, dstOff, dst.length - dstOff);
        // Each call is decoded as complete input, so a character whose bytes are split between two
        // calls is not joined. That is why isMultiByte tells whether chunked decoding is possible.
        decoder.reset();
        decoder.decode(ByteBuffer.wrap(src, off, len), out, true);
        decoder.flush(out);
        return out.position() - dstOff;
    }

    public void ensureCapacity(int size)
    {
        if (buffer.length < size)
        {
            // The old contents are not copied, so after growing, the buffer holds only zeros.
            buffer = new byte[size];
        }
    }

    public byte[] getBuffer()
    {
        return buffer;
    }

    public byte[] allocate(int size)
    {
        ensureCapacity(size);
        return buffer;
    }

    public Reader createReader(InputStream in)
    {
        return new InputStreamReader(in, charset);
    }

    public InputStream convert(InputStream in, int length)
    {
        final Reader reader = createReader(in);
        return new InputStream()
        {
            private final char[] chars = new char[4096];
            // The high byte of a char that did not fit in the caller's array, kept here for the
            // next read, or -1 for none.
            private int pending = -1;

            public int read() throws IOException
            {
                byte[] b = new byte[1];
                return read(b, 0, 1) == -1 ? -1 : b[0] & 0xFF;
            }

            public int read(byte[] b, int off, int len) throws IOException
            {
                if (len == 0)
                {
                    return 0;
                }
                int n = 0;
                if (pending >= 0)
                {
                    b[off + n++] = (byte) pending;
                    pending = -1;
                }
                // About half of the free space is asked for as chars, because each char takes two
                // bytes. At least one char is read, so with len 1 the low byte goes out now and
                // the high byte is kept in pending. Example: len 5 reads 2 chars and returns 4
                // bytes.
                int count = n < len ? reader.read(chars, 0, Math.max(1, Math.min(chars.length, (len - n) / 2))) : 0;
                for (int i = 0; i < count; i++)
                {
                    // Each char goes out as its low byte and then its high byte.
                    b[off + n++] = (byte) chars[i];
                    if (n < len)
                    {
                        b[off + n++] = (byte) (chars[i] >> 8);
                    }
                    else
                    {
                        pending = (chars[i] >> 8) & 0xFF;
                    }
                }
                // -1 is returned only when no byte at all was delivered, so a pending byte goes
                // out before the end of the stream is reported.
                return n == 0 && count < 0 ? -1 : n;
            }
        };
    }

    public int getCharsetKind()
    {
        return maxBytesPerChar == 1 ? 1 : 2;
    }

    public boolean isMultiByte()
    {
        return maxBytesPerChar > 1;
    }

    public byte[] encodeString(String s, int[] outLen)
    {
        // The result is the shared byteBuffer, sized for the worst case. The next call overwrites
        // it, so callers use only outLen[0] bytes and use them at once.
        byte[] dst = getByteBuffer(s.length() * maxBytesPerChar);
        outLen[0] = encodeChars(s.toCharArray(), 0, s.length(), dst, 0);
        return dst;
    }

    public byte[] getByteBuffer(int size)
    {
        if (byteBuffer.length < size)
        {
            byteBuffer = new byte[size];
        }
        return byteBuffer;
    }

    public int getMaxBytesPerChar()
    {
        return maxBytesPerChar;
    }

    public int encodeChars(char[] src, int srcOff, int nChars, byte[] dst, int dstOff)
    {
        ByteBuffer out = ByteBuffer.wrap(dst, dstOff, dst.length - dstOff);
        encoder.reset();
        encoder.encode(CharBuffer.wrap(src, srcOff, nChars), out, true);
        encoder.flush(out);
        return out.position() - dstOff;
    }

    public boolean isFixedWidth()
    {
        return maxBytesPerChar == 1;
    }

    public void encodeStream(InputStream in, int nChars, OutputStream out) throws DataException
    {
        // ISO-8859-1 maps each byte to the char with the same value, so nChars counts bytes of the
        // stream.
        encodeReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1), nChars, out);
    }

    public void encodeReader(Reader in, int nChars, OutputStream out) throws DataException
    {
        // Works in chunks of up to 8192 chars; nChars 10000 gives reads of 8192 and 1808. With
        // nChars 0, nothing is read.
        char[] chars = new char[Math.min(nChars, 8192)];
        byte[] encoded = new byte[chars.length * maxBytesPerChar];
        try
        {
            for (int done = 0; done < nChars; )
            {
                int n = in.read(chars, 0, Math.min(chars.length, nChars - done));
                if (n < 0)
                {
                    // The reader ran out before nChars chars were read.
                    throw new DataException(1002);
                }
                out.write(encoded, 0, encodeChars(chars, 0, n, encoded, 0));
                done += n;
            }
        }
        catch (IOException e)
        {
            throw new DataException(1030);
        }
    }
}
