/*
 * Turns a socket byte stream made of packets with 8-byte headers into one continuous run of
 * message bytes, and offers typed reads over it. fillBuffer pulls bytes into a buffer borrowed
 * from the connection, strips each packet header so the payloads sit back to back, and moves
 * bufferCount to the end of the readable payload. The read methods take bytes from position up to
 * bufferCount first, then from a pushback stack, then from a spill buffer filled by drainPacket,
 * and only then call fillBuffer. unreadByte and its callers let the parser look ahead, and
 * openStream hands out an InputStream that reads a plain or chunked value in place. The reader
 * starts in the closed state with no buffer, so allocateBuffer or ensureAvailable must fill it
 * before any read succeeds; reset discards the rest of a response and returns the buffers to the
 * connection.
 */
package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserver.tds.TdsConnection;
import com.obvivio.sqlserverutil.CharDecoder;
import com.obvivio.sqlserverutil.DataException;
import com.obvivio.sqlserverutil.SpillBuffer;
import com.obvivio.sqlserverutil.UtilDataProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.net.Socket;

public final class TdsDataReader implements UtilDataProvider {

    private static String footprint = "$Revision: #1 $";
    private final int maxBufferSize = 65544;
    /**
     * Supplies the pooled receive buffers and the packet size, and, through its own connection
     * field, the socket timeout that fillBuffer compares against.
     */
    TdsConnection connection;
    public CharDecoder charDecoder;
    /**
     * Work area: byte 0 receives single bytes read from the spill buffer, and readLong assembles
     * its eight bytes here.
     */
    private byte[] scratch;
    private Socket socket;
    private InputStream inputStream;
    /**
     * Capacity given to the SpillBuffer when drainPacket first creates it.
     */
    private int bufferSize;
    /**
     * Status byte from the packet header parsed last; fillBuffer tests it to find the final packet
     * of a message, and readByte sets it to 1.
     */
    private int status;
    /**
     * Payload length of the current packet: the big-endian header length minus the 8 header bytes,
     * so a header length of 4096 gives 4088.
     */
    private int packetLength;
    /**
     * fillBuffer's state: 1 compacts, 8 parses a header at the buffer start, 4 decides how much
     * payload is present, 12 parses an inner header, 13 and 14 plan a read for a non-last or last
     * packet, 2 and 3 rewind the buffer to fetch the rest, and 17 moves bytes of the following
     * message to the front; timeoutFlag may be OR'd in.
     */
    private int state;
    /**
     * Offset in buffer of the current packet's payload start, later of its end; in states 2 and 3
     * it becomes negative, so that received bytes minus it still count the whole payload after the
     * buffer is rewound.
     */
    private int packetOffset;
    /**
     * True from construction or reset until the next fillBuffer; while it is set, the read methods
     * do not fetch packets.
     */
    private boolean streamClosed;
    /**
     * Set once the whole payload of the packet with the last-packet status is in the buffer;
     * readByteSlow, readBytes and skip then fail instead of fetching.
     */
    private boolean lastPacketRead;
    /**
     * Size of the next socket read; it is kept while timeoutFlag is in state, so a resumed fill
     * repeats the same request.
     */
    private int bytesNeeded = 0;
    /**
     * Receive buffer borrowed from the connection; headers are removed in place, so payload bytes
     * from several packets lie back to back up to bufferCount.
     */
    private byte[] buffer;
    /**
     * LIFO stack of unread bytes; the byte pushed last is read back first.
     */
    private byte[] pushback;
    private byte[] savedBuffer;
    /**
     * Holds message bytes copied out by drainPacket; it is read once buffer and pushback are
     * empty.
     */
    private SpillBuffer packetStream;
    /**
     * Fill level of buffer: the index just past the last byte received from the socket, which can
     * lie past bufferCount when bytes of the next packet or message have already arrived.
     */
    private int markLimit;
    /**
     * With savedPosition and savedBufferCountAlt, holds the markLimit, position and bufferCount
     * that saveMark takes when pushback begins; restoreMark puts them back.
     */
    private int savedMarkLimit;
    /**
     * markLimit of the buffer stashed by saveBuffer; a nonzero value is how the readers tell that
     * a stashed buffer is waiting to be restored.
     */
    private int savedBufferCount;
    private int pushbackCount;
    /**
     * End of the readable payload in buffer; position < bufferCount is the fast path of the read
     * methods.
     */
    int bufferCount;
    int savedBufferCountAlt;
    /**
     * bufferCount of the stashed buffer; restoreBuffer puts it back together with savedPositionAlt
     * and savedBuffer.
     */
    int savedBufferLength;
    /**
     * Read cursor into buffer; after a header is parsed at the buffer start it is set to 8, just
     * past that header.
     */
    private int position;
    private int savedPosition;
    private int savedPositionAlt;
    /**
     * Bit OR'd into state when a socket read times out; while it is set, fillBuffer keeps
     * bytesNeeded, and it clears the bit before retrying the read.
     */
    public int timeoutFlag = 0x1000;
    /**
     * Set by fillBuffer on a timeout that can be resumed; ensureAvailable then retries the fill
     * and clears it.
     */
    public boolean timedOut;
    /**
     * Parameters of the latest openStream call, read by the field initializers of the returned
     * stream.
     */
    private int pendingLength;
    private boolean pendingStreaming;
    /** The stream openStream gave last, closed before reading on past its value. */
    private InputStream openValue;
    private boolean closed = false;
    /**
     * Work area for readMatching; it starts at 8 bytes and is replaced by a larger array when a
     * longer look-ahead is asked for.
     */
    private byte[] headerBuffer = new byte[8];

    /**
     * Leaves the reader with no buffer, at state 1 and in the closed state, so a read can only
     * succeed after allocateBuffer; if getInputStream fails, the failure is ignored and the input
     * stream stays unset until setSocket.
     */
    public TdsDataReader(TdsConnection connection, Socket socket, int bufferSize, CharDecoder charDecoder) {
        this.connection = connection;
        this.socket = socket;
        this.bufferSize = bufferSize;
        this.charDecoder = charDecoder;

        try {
            this.inputStream = socket.getInputStream();
        } catch (Exception ignored) {
        }

        this.packetLength = 0;
        this.state = 1;
        this.packetOffset = 0;
        this.streamClosed = true;
        this.lastPacketRead = false;
        this.bytesNeeded = 0;
        this.scratch = new byte[256];
        this.packetStream = null;
        this.pushback = null;
        this.pushbackCount = 0;
        this.buffer = null;
        this.position = 0;
        this.markLimit = 0;
        this.bufferCount = 0;
        this.savedBuffer = null;
        this.savedPositionAlt = 0;
        this.savedBufferCount = 0;
        this.savedBufferLength = 0;
    }

    /**
     * Closes the spill buffer if drainPacket created one; the field itself is not cleared.
     */
    public void closePacketStream() {
        if (this.packetStream != null) {
            this.packetStream.close();
        }

    }

    /**
     * Tries the sources in this order: buffered payload, then pushback (restoring the saved mark
     * before it hands out the last pushed byte), then the spill buffer (restoring a stashed buffer
     * once it empties), then a fill while the message is unfinished. Unlike readByteSlow, once the
     * message is finished it fills again if received bytes remain past position, setting status to
     * 1 first, and it returns 0 instead of throwing when nothing is left.
     */
    public final byte readByte() throws DataException {
        if (this.position < this.bufferCount) {
            return this.buffer[this.position++];
        } else if (this.pushbackCount > 0) {
            if (this.pushbackCount == 1) {
                this.restoreMark();
            }

            return this.pushback[--this.pushbackCount];
        } else if (this.packetStream != null && this.packetStream.available() > 0) {
            this.packetStream.read(this.scratch, 0, 1);
            if (this.packetStream.available() == 0 && this.savedBufferCount > 0) {
                this.restoreBuffer();
            }

            return this.scratch[0];
        } else if (!this.lastPacketRead && !this.streamClosed) {
            this.fillBuffer();
            return this.buffer[this.position++];
        } else if (this.markLimit > this.position) {
            this.status = 1;
            this.fillBuffer();
            return this.buffer[this.position++];
        } else {
            return 0;
        }
    }

    /**
     * Inline fast path for one byte; it falls back to readByteSlow, which throws at the end of the
     * message.
     */
    public final byte readByteFast() throws DataException {
        return this.position < this.bufferCount ? this.buffer[this.position++] : this.readByteSlow();
    }

    /**
     * Same as readByteFast but masked to 0..255, so byte 0xFF gives 255, not -1.
     */
    public final short readUnsignedByte() throws DataException {
        return this.position < this.bufferCount ? (short)(this.buffer[this.position++] & 255) : (short)(this.readByteSlow() & 255);
    }

    /**
     * The fast path needs both bytes buffered, that is position + 1 < bufferCount. Otherwise two
     * readByteSlow calls run left to right, so the first byte read is the low one; bytes 0x34 0x12
     * give 0x1234.
     */
    public final short readShortLE() throws DataException {
        if (this.position + 1 < this.bufferCount) {
            return (short)(this.buffer[this.position++] & 255 | this.buffer[this.position++] << 8);
        } else {
            return (short)(this.readByteSlow() & 255 | this.readByteSlow() << 8);
        }
    }

    /**
     * Big-endian form: the first byte read is the high byte, so 0x12 0x34 gives 0x1234.
     */
    public final short readShortBE() throws DataException {
        return this.position + 1 < this.bufferCount ? (short)(this.buffer[this.position++] << 8 | this.buffer[this.position++] & 255) : (short)(this.readByteSlow() << 8 | this.readByteSlow() & 255);
    }

    /**
     * Both bytes are masked, so the result is 0..65535; bytes 0xFF 0xFF give 65535, where
     * readShortLE gives -1.
     */
    public final int readUnsignedShortLE() throws DataException {
        if (this.position + 1 < this.bufferCount) {
            return this.buffer[this.position++] & 255 | (this.buffer[this.position++] & 255) << 8;
        } else {
            return this.readByteSlow() & 255 | (this.readByteSlow() & 255) << 8;
        }
    }

    /**
     * Four bytes, low byte first. The top byte is not masked, but shifting it by 24 drops its sign
     * bits, so 0x78 0x56 0x34 0x12 gives 0x12345678.
     */
    public final int readIntLE() throws DataException {
        if (this.position + 3 < this.bufferCount) {
            return this.buffer[this.position++] & 255 | (this.buffer[this.position++] & 255) << 8 | (this.buffer[this.position++] & 255) << 16 | this.buffer[this.position++] << 24;
        } else {
            return this.readByteSlow() & 255 | (this.readByteSlow() & 255) << 8 | (this.readByteSlow() & 255) << 16 | this.readByteSlow() << 24;
        }
    }

    /**
     * High byte first: 0x12 0x34 0x56 0x78 gives 0x12345678.
     */
    public final int readIntBE() throws DataException {
        if (this.position + 3 < this.bufferCount) {
            return this.buffer[this.position++] << 24 | (this.buffer[this.position++] & 255) << 16 | (this.buffer[this.position++] & 255) << 8 | this.buffer[this.position++] & 255;
        } else {
            return this.readByteSlow() << 24 | (this.readByteSlow() & 255) << 16 | (this.readByteSlow() & 255) << 8 | this.readByteSlow() & 255;
        }
    }

    /**
     * Masking with 255L builds the value in a long that stays in 0..4294967295; bytes FF FF FF FF
     * give 4294967295 rather than -1.
     */
    public final long readUnsignedIntLE() throws DataException {
        if (this.position + 3 < this.bufferCount) {
            return this.buffer[this.position++] & 255L | (this.buffer[this.position++] & 255L) << 8 | (this.buffer[this.position++] & 255L) << 16 | (this.buffer[this.position++] & 255L) << 24;
        } else {
            return this.readByteSlow() & 255L | (this.readByteSlow() & 255L) << 8 | (this.readByteSlow() & 255L) << 16 | (this.readByteSlow() & 255L) << 24;
        }
    }

    /**
     * Treats four little-endian bytes as IEEE 754 single-precision bits.
     */
    public final float readFloat() throws DataException {
        return Float.intBitsToFloat(this.readIntLE());
    }

    /**
     * Reads eight little-endian bytes into scratch. The low four are summed as an int, then
     * widened and masked with 0xffffffffL so that a set top bit does not sign-extend; the high
     * four are widened and shifted by 32. Bytes 01 00 00 00 00 00 00 80 give 0x8000000000000001.
     */
    public final long readLong() throws DataException {
        this.readBytes(this.scratch, 0, 8);
        return ((this.scratch[0] & 255) + ((this.scratch[1] & 255) << 8) + ((this.scratch[2] & 255) << 16) + (this.scratch[3] << 24) & 0xffffffffL)
                + ((long)((this.scratch[4] & 255) + ((this.scratch[5] & 255) << 8) + ((this.scratch[6] & 255) << 16) + (this.scratch[7] << 24)) << 32);
    }

    /**
     * Treats the eight bytes from readLong as IEEE 754 double bits.
     */
    public final double readDouble() throws DataException {
        return Double.longBitsToDouble(this.readLong());
    }

    /**
     * Decodes straight from buffer when position + length < bufferCount. Otherwise it copies the
     * bytes through readBytes into the decoder's own buffer, sized by ensureCapacity(length << 1),
     * and that copy may pull further packets. Because the test is strict, a request for exactly
     * the bytes left in buffer takes the copying path.
     */
    public final String readString(int length) throws DataException {
        if (this.position + length < this.bufferCount) {
            String result = this.charDecoder.decode(this.buffer, this.position, length);
            this.position += length;
            return result;
        } else {
            this.charDecoder.ensureCapacity(length << 1);
            byte[] bytes = this.charDecoder.getBuffer();
            int read = this.readBytes(bytes, 0, length);
            return this.charDecoder.decode(bytes, 0, read);
        }
    }

    /**
     * Same split as readString, decoding into chars from index 0 and returning what decodeChars
     * returns; the copying path gets its byte array from allocate(length).
     */
    final int readChars(int length, char[] chars) throws DataException {
        if (this.position + length < this.bufferCount) {
            int decoded = this.charDecoder.decodeChars(this.buffer, this.position, length, chars, 0);
            this.position += length;
            return decoded;
        } else {
            byte[] bytes = this.charDecoder.allocate(length);
            int read = this.readBytes(bytes, 0, length);
            return this.charDecoder.decodeChars(bytes, 0, read, chars, 0);
        }
    }

    /** Closes the stream openStream gave last, which skips what is left of its value. */
    public void closeStream() throws IOException {
        if (this.openValue != null) {
            this.openValue.close();
            this.openValue = null;
        }
    }

    /**
     * Wraps openStream's byte stream in the decoder's Reader; closeStream still closes that
     * underlying stream, which skips the rest of the value.
     */
    public Reader openReader(int length, boolean streaming) throws DataException {
        return this.charDecoder.createReader(this.openStream(length, streaming));
    }

    /**
     * Returns a stream over the next value, read in place from this reader: length bytes when
     * streaming is false, otherwise length-prefixed chunks, in which case length is not used.
     * Until the stream is read to its end or closed, the reader's position stays inside the value.
     */
    public InputStream openStream(int length, boolean streaming) throws DataException {
        this.pendingLength = length;
        this.pendingStreaming = streaming;
        // In chunked mode the data is a sequence of length-prefixed chunks ended by a zero length.
        return this.openValue = new InputStream() {
            // pos counts the bytes handed out; in chunked mode, pos - chunkStart is how much of
            // the current chunk has been read.
            private int pos;
            private int limit = TdsDataReader.this.pendingLength;
            private boolean eof;
            private boolean chunked = TdsDataReader.this.pendingStreaming;
            // chunkLength, pos and chunkStart all start at 0, so the first read sees a finished
            // chunk and fetches the first length.
            private int chunkLength;
            private int chunkStart;

            @Override
            public int read() throws IOException {
                if (!this.chunked) {
                    if (this.pos < this.limit) {
                        try {
                            byte value = TdsDataReader.this.readByteSlow();
                            ++this.pos;
                            return value & 255;
                        } catch (DataException ex) {
                            throw ex.toIOException();
                        }
                    } else if (this.eof) {
                        return -1;
                    } else {
                        this.eof = true;
                        return -1;
                    }
                } else if (this.eof) {
                    return -1;
                } else {
                    if (this.pos - this.chunkStart == this.chunkLength) {
                        try {
                            this.chunkLength = TdsDataReader.this.readIntLE();
                            this.chunkStart = this.pos;
                            if (this.chunkLength == 0) {
                                this.eof = true;
                                return -1;
                            }
                        } catch (DataException ex) {
                            throw ex.toIOException();
                        }
                    }

                    try {
                        byte value = TdsDataReader.this.readByteSlow();
                        ++this.pos;
                        return value & 255;
                    } catch (DataException ex) {
                        throw ex.toIOException();
                    }
                }
            }

            @Override
            public int read(byte[] bytes, int offset, int length) throws IOException {
                if (!this.chunked) {
                    int remaining = this.limit - this.pos;
                    if (remaining >= length) {
                        try {
                            TdsDataReader.this.readBytes(bytes, offset, length);
                            this.pos += length;
                            return length;
                        } catch (DataException ex) {
                            throw ex.toIOException();
                        }
                    } else if (remaining > 0) {
                        try {
                            TdsDataReader.this.readBytes(bytes, offset, remaining);
                            this.pos = this.limit;
                            this.eof = true;
                            return remaining;
                        } catch (DataException ex) {
                            throw ex.toIOException();
                        }
                    } else {
                        this.eof = true;
                        return -1;
                    }
                } else {
                    // Crosses chunk boundaries until the request is met or the terminator arrives.
                    // Example with chunks of 5 and 3 bytes: a request for 6 copies 5 bytes, reads
                    // the length 3, copies 1 more and returns 6; a later request for 10 copies the
                    // last 2, meets the zero length and returns 2.
                    int total = 0;
                    if (this.eof) {
                        return -1;
                    } else {
                        while (true) {
                            if (this.pos - this.chunkStart == this.chunkLength) {
                                try {
                                    this.chunkLength = TdsDataReader.this.readIntLE();
                                    this.chunkStart = this.pos;
                                    if (this.chunkLength == 0) {
                                        this.eof = true;
                                        // Bytes already copied in this call are returned first;
                                        // the next call sees eof and returns -1.
                                        if (total != 0) {
                                            return total;
                                        }

                                        return -1;
                                    }
                                } catch (DataException ex) {
                                    throw ex.toIOException();
                                }
                            }

                            // The rest of the request fits in the current chunk when the chunk
                            // length covers what was already consumed plus length.
                            if (this.chunkLength >= this.pos - this.chunkStart + length) {
                                try {
                                    TdsDataReader.this.readBytes(bytes, offset, length);
                                    this.pos += length;
                                    return length + total;
                                } catch (DataException ex) {
                                    throw ex.toIOException();
                                }
                            }

                            int chunkRemaining = this.chunkLength - (this.pos - this.chunkStart);

                            try {
                                TdsDataReader.this.readBytes(bytes, offset, chunkRemaining);
                                this.pos += chunkRemaining;
                                total += chunkRemaining;
                                length -= chunkRemaining;
                                offset += chunkRemaining;
                            } catch (DataException ex) {
                                throw ex.toIOException();
                            }
                        }
                    }
                }
            }

            @Override
            public void close() throws IOException {
                if (!this.chunked) {
                    int remaining = this.limit - this.pos;
                    if (remaining > 0) {
                        try {
                            TdsDataReader.this.skip(remaining);
                        } catch (DataException ex) {
                            throw ex.toIOException();
                        }
                    }

                    this.pos = this.limit;
                    this.eof = true;
                } else {
                    if (this.eof) {
                        return;
                    }

                    int chunkRemaining = this.chunkLength - (this.pos - this.chunkStart);
                    if (chunkRemaining > 0) {
                        try {
                            TdsDataReader.this.skip(chunkRemaining);
                            this.pos += chunkRemaining;
                        } catch (DataException ex) {
                            throw ex.toIOException();
                        }
                    }

                    try {
                        while (true) {
                            this.chunkLength = TdsDataReader.this.readIntLE();
                            if (this.chunkLength == 0) {
                                this.eof = true;
                                return;
                            }

                            TdsDataReader.this.skip(this.chunkLength);
                            this.pos += this.chunkLength;
                        }
                    } catch (DataException ex) {
                        throw ex.toIOException();
                    }

                }
            }
        };
    }

    /**
     * Discards count bytes from the same sources, in the same order, as readBytes, fetching
     * packets as needed. A count of zero returns with nothing changed; if the message ends while
     * bytes are still owed, it throws DataException 1001.
     */
    public final void skip(int count) throws DataException {
        while (true) {
            int buffered = this.bufferCount - this.position;
            if (buffered > 0) {
                if (count <= buffered) {
                    this.position += count;
                    return;
                }

                this.position += buffered;
                count -= buffered;
            }

            // Pushed-back bytes are dropped from the top of the stack; once it empties, the saved
            // mark is restored and the loop starts over on buffer.
            if (this.pushbackCount > 0) {
                while (count > 0 && this.pushbackCount > 0) {
                    --count;
                    --this.pushbackCount;
                }

                if (this.pushbackCount == 0) {
                    this.restoreMark();
                    if (count > 0) {
                        continue;
                    }
                }
            }

            if (count > 0 && this.packetStream != null) {
                int available = this.packetStream.available();
                if (available > 0) {
                    int remaining;
                    if (count <= available) {
                        this.packetStream.skip(count);
                        remaining = available - count;
                        count = 0;
                    } else {
                        this.packetStream.skip(available);
                        remaining = 0;
                        count -= available;
                    }

                    // Once the spill buffer is used up, a buffer stashed by drainPacket becomes
                    // current again, and skipping goes on from its saved position.
                    if (remaining == 0 && this.savedBufferCount > 0) {
                        this.restoreBuffer();
                        if (count > 0) {
                            continue;
                        }
                    }
                }
            }

            if (count <= 0) {
                return;
            }

            if (this.lastPacketRead || this.streamClosed) {
                break;
            }

            this.fillBuffer();
        }

        throw new DataException(1001, true);
    }

    /**
     * Undoes saveMark once the pushback stack is empty, so reads resume in buffer where they
     * stopped.
     */
    private final void restoreMark() {
        this.markLimit = this.savedMarkLimit;
        this.position = this.savedPosition;
        this.bufferCount = this.savedBufferCountAlt;
    }

    /**
     * Called when the first byte is pushed back. Zeroing position and bufferCount makes the fast
     * path fail, so readers turn to the pushback stack. markLimit is zeroed as well, which is why
     * the read paths drain the stack and restore the mark before they fill.
     */
    private final void saveMark() {
        this.savedMarkLimit = this.markLimit;
        this.savedPosition = this.position;
        this.savedBufferCountAlt = this.bufferCount;
        this.markLimit = 0;
        this.position = 0;
        this.bufferCount = 0;
    }

    /**
     * Same source order as readByte, but it throws DataException 1001 when the message is finished
     * or the reader is closed and nothing is left.
     */
    public final byte readByteSlow() throws DataException {
        if (this.position < this.bufferCount) {
            return this.buffer[this.position++];
        } else if (this.pushbackCount > 0) {
            if (this.pushbackCount == 1) {
                this.restoreMark();
            }

            return this.pushback[--this.pushbackCount];
        } else if (this.packetStream != null && this.packetStream.available() > 0) {
            this.packetStream.read(this.scratch, 0, 1);
            if (this.packetStream.available() == 0 && this.savedBufferCount > 0) {
                this.restoreBuffer();
            }

            return this.scratch[0];
        } else if (!this.lastPacketRead && !this.streamClosed) {
            this.fillBuffer();
            return this.buffer[this.position++];
        } else {
            throw new DataException(1001, true);
        }
    }

    /**
     * Copies exactly length bytes and returns length, or throws. The bytes come from buffer, then
     * from the pushback stack in pop order, then from the spill buffer, and otherwise from further
     * packets. If the message ends first, it throws DataException 1001 after the bytes already
     * copied have been consumed.
     */
    public final int readBytes(byte[] bytes, int offset, int length) throws DataException {
        int total = 0;

        while (true) {
            if (length > 0) {
                int buffered = this.bufferCount - this.position;
                if (buffered > 0) {
                    if (length <= buffered) {
                        // Copies of fewer than 15 bytes use an indexed loop and longer ones use
                        // System.arraycopy; both give the same bytes.
                        if (length < 15) {
                            for (int index = length - 1; index >= 0; --index) {
                                bytes[offset + index] = this.buffer[this.position + index];
                            }
                        } else {
                            System.arraycopy(this.buffer, this.position, bytes, offset, length);
                        }

                        this.position += length;
                        return total + length;
                    }

                    if (buffered < 15) {
                        for (int index = buffered - 1; index >= 0; --index) {
                            bytes[offset + index] = this.buffer[this.position + index];
                        }
                    } else {
                        System.arraycopy(this.buffer, this.position, bytes, offset, buffered);
                    }

                    this.position += buffered;
                    total += buffered;
                    offset += buffered;
                    length -= buffered;
                }
            }

            if (this.pushbackCount > 0) {
                while (length > 0 && this.pushbackCount > 0) {
                    bytes[offset++] = this.pushback[--this.pushbackCount];
                    --length;
                    ++total;
                }

                // Once pushback is used up, the saved mark brings buffer back, and the loop goes
                // round again to read from it.
                if (this.pushbackCount == 0) {
                    this.restoreMark();
                    if (length > 0) {
                        continue;
                    }
                }
            }

            if (length > 0 && this.packetStream != null && this.packetStream.available() > 0) {
                int read = this.packetStream.read(bytes, offset, length);
                length -= read;
                offset += read;
                total += read;
                // When a read drains the spill buffer, a stashed buffer resumes; if length is
                // still above zero, the loop goes round again to read from it.
                if (this.packetStream.available() == 0 && this.savedBufferCount > 0) {
                    this.restoreBuffer();
                    if (length > 0) {
                        continue;
                    }
                }
            }

            if (length <= 0) {
                return total;
            }

            if (this.lastPacketRead || this.streamClosed) {
                break;
            }

            this.fillBuffer();
        }

        throw new DataException(1001, true);
    }

    /**
     * Borrows a buffer of twice the packet size plus 8 from the connection and runs a first fill;
     * with a packet size of 4096 it is 8200 bytes, so checkPacketLength accepts payloads of up to
     * 8192.
     */
    public final void allocateBuffer() throws DataException {
        TdsConnection connection = this.connection;
        this.buffer = connection.acquireBuffer((connection.packetSize << 1) + 8);
        this.fillBuffer();
    }

    /**
     * After a resumable timeout it retries the interrupted fill and clears timedOut only if the
     * retry succeeds; otherwise it allocates and fills a buffer when none is held. With a buffer
     * held and no timeout, it does nothing.
     */
    public final void ensureAvailable() throws DataException {
        if (this.timedOut) {
            this.fillBuffer();
            this.timedOut = false;
        } else if (this.buffer == null) {
            this.allocateBuffer();
        }

    }

    /**
     * Brings the reader back to its constructed state for the next response: it forgets openValue
     * without closing it, drops pushback, reads and discards the rest of the current message,
     * resets the spill buffer and returns both buffers to the connection.
     */
    public final void reset() throws DataException {
        this.openValue = null;
        if (this.pushbackCount > 0) {
            this.restoreMark();
            this.pushbackCount = 0;
        }

        // Discard whatever is left of the current response.
        if (this.markLimit != 0) {
            // Consumes packets until the last one of the message is in; each pass jumps position
            // to bufferCount.
            while (true) {
                this.position = this.bufferCount;
                if (this.lastPacketRead || this.streamClosed) {
                    break;
                }

                this.fillBuffer();
            }

            // If bytes beyond the message were already received, fills continue and are discarded
            // until position catches up with markLimit, and then the connection's event listener
            // is cleared.
            this.lastPacketRead = false;
            if (this.markLimit > this.position) {
                do {
                    this.fillBuffer();
                    this.position = this.bufferCount;
                } while (this.markLimit > this.position);

                this.connection.setEventListener(null);
            }
        } else if (this.savedBufferCount != 0) {
            this.restoreBuffer();

            while (true) {
                this.position = this.bufferCount;
                if (this.lastPacketRead || this.streamClosed) {
                    break;
                }

                this.fillBuffer();
            }

            this.lastPacketRead = false;
            if (this.markLimit > this.position) {
                do {
                    this.fillBuffer();
                    this.position = this.bufferCount;
                } while (this.markLimit > this.position);

                this.connection.setEventListener(null);
            }
        }

        if (this.packetStream != null) {
            this.packetStream.reset();
        }

        if (this.buffer != null) {
            this.connection.releaseBuffer(this.buffer);
            this.buffer = null;
        }

        if (this.savedBuffer != null) {
            this.connection.releaseBuffer(this.savedBuffer);
            this.savedBuffer = null;
        }

        // Same values as the constructor, so the next allocateBuffer starts a fresh fill from
        // state 1.
        this.packetLength = 0;
        this.state = 1;
        this.packetOffset = 0;
        this.streamClosed = true;
        this.lastPacketRead = false;
        this.bytesNeeded = 0;
        this.position = 0;
        this.markLimit = 0;
        this.bufferCount = 0;
        this.savedPositionAlt = 0;
        this.savedBufferCount = 0;
        this.savedBufferLength = 0;
    }

    /**
     * Copies the rest of the current message into the spill buffer, pushed-back bytes first in the
     * order they would be read; the spill buffer is created on first use with bufferSize. Returns
     * true once the whole message is copied and the buffer has gone back to the connection, or at
     * once if the message is already finished. Returns false when the spill buffer takes fewer
     * bytes than offered; the buffer is then stashed with saveBuffer, and the readers restore it
     * after emptying the spill buffer.
     */
    public final boolean drainPacket() throws DataException {
        if (!this.lastPacketRead && !this.streamClosed) {
            if (this.packetStream == null) {
                this.packetStream = new SpillBuffer(this.bufferSize, true);
            }

            if (this.pushbackCount > 0) {
                while (this.pushbackCount > 0) {
                    this.packetStream.write(this.pushback, --this.pushbackCount, 1);
                }

                this.restoreMark();
            }

            while (true) {
                int buffered = this.bufferCount - this.position;
                int written = this.packetStream.write(this.buffer, this.position, buffered);
                this.position += written;
                if (written != buffered) {
                    this.saveBuffer();
                    return false;
                }

                if (this.lastPacketRead || this.streamClosed) {
                    this.connection.releaseBuffer(this.buffer);
                    this.buffer = null;
                    return true;
                }

                this.fillBuffer();
            }
        } else {
            return true;
        }
    }

    /**
     * When at least one byte precedes position and one follows it in buffer, it steps position
     * back and writes value there. Otherwise it pushes value onto the stack, which starts at 128
     * bytes and doubles when full. The first push calls saveMark, so buffered bytes are read again
     * only after the stack empties.
     */
    public final void unreadByte(byte value) throws DataException {
        if (this.position < this.bufferCount && this.position > 0) {
            this.buffer[--this.position] = value;
        } else {
            if (this.pushback == null) {
                this.pushback = new byte[128];
            }

            if (this.pushbackCount == this.pushback.length) {
                byte[] grown = new byte[this.pushback.length << 1];
                System.arraycopy(this.pushback, 0, grown, 0, this.pushbackCount);
                this.pushback = grown;
            }

            if (this.pushbackCount == 0) {
                this.saveMark();
            }

            this.pushback[this.pushbackCount++] = value;
        }
    }

    /**
     * Pushes the high byte first and the low byte last, so the low byte comes back first, matching
     * readShortLE: unreading 0x1234 yields 0x34 and then 0x12.
     */
    public final void unreadShort(int value) throws DataException {
        this.unreadByte((byte)(value >> 8));
        this.unreadByte((byte)value);
    }

    /**
     * Stashes the current buffer together with its markLimit, position and bufferCount, and leaves
     * the reader without a buffer; an older stash goes back to the connection first, so at most
     * one buffer is stashed.
     */
    public final void saveBuffer() {
        if (this.savedBuffer != null) {
            this.connection.releaseBuffer(this.savedBuffer);
            this.savedBuffer = null;
        }

        this.savedBuffer = this.buffer;
        this.savedBufferCount = this.markLimit;
        this.savedPositionAlt = this.position;
        this.savedBufferLength = this.bufferCount;
        this.buffer = null;
        this.markLimit = 0;
        this.position = 0;
        this.bufferCount = 0;
    }

    /**
     * Returns the current buffer, if any, to the connection and makes the stashed one current
     * again, clearing the stash.
     */
    public final void restoreBuffer() {
        if (this.buffer != null) {
            this.connection.releaseBuffer(this.buffer);
            this.buffer = null;
        }

        this.buffer = this.savedBuffer;
        this.markLimit = this.savedBufferCount;
        this.position = this.savedPositionAlt;
        this.bufferCount = this.savedBufferLength;
        this.savedBuffer = null;
        this.savedBufferCount = 0;
        this.savedPositionAlt = 0;
        this.savedBufferLength = 0;
    }

    // Reads from the socket and removes the 8-byte packet headers, driven by a state machine.
    private final void fillBuffer() throws DataException {
        // Clearing streamClosed on entry lets later reads fetch further packets.
        this.streamClosed = false;

        while (true) {
            // Each fresh step starts with no read planned; bytesNeeded is kept only while a read
            // is being resumed after a timeout.
            if ((this.state & this.timeoutFlag) == 0) {
                this.bytesNeeded = 0;
            }

            if (this.state == 1) {
                // Bytes received past bufferCount belong to the next packet; they move to the
                // front, and markLimit becomes their count.
                if (this.bufferCount != this.markLimit) {
                    this.markLimit -= this.bufferCount;
                    System.arraycopy(this.buffer, this.bufferCount, this.buffer, 0, this.markLimit);
                } else {
                    this.markLimit = 0;
                }

                this.state = 8;
            } else if (this.state == 8) {
                // Asks for up to one full packet plus 8 bytes, which is 4104 with a packet size of
                // 4096 and nothing buffered. The state stays 8, and the loop keeps reading until
                // at least 9 bytes, the header plus one byte, are present.
                if (this.markLimit < 9) {
                    this.bytesNeeded = this.connection.packetSize - this.markLimit + 8;
                    this.state = 8;
                } else {
                    this.status = this.buffer[1];
                    // Header bytes 2 and 3 hold the packet length in big-endian order, header
                    // included.
                    this.packetLength = (this.buffer[2] & 255) << 8 | this.buffer[3] & 255;
                    this.packetLength -= 8;
                    this.checkPacketLength();
                    // The first packet's header stays in place, and position skips it.
                    this.packetOffset = 8;
                    this.position = 8;
                    this.state = 4;
                }
            } else if (this.state == 2) {
                // Reached on the next fill, once the reader has used up the partial payload.
                // packetOffset becomes minus the payload bytes already consumed, and the buffer is
                // refilled from index 0 with the rest of the payload plus the next header.
                // Example: payload 4088 with 1000 bytes consumed gives packetOffset -1000 and
                // bytesNeeded 3096; after those 3096 bytes arrive, available counts 4096 and the
                // next header sits at 3088.
                this.packetOffset = -(this.position - this.packetOffset);
                this.bytesNeeded = this.packetLength + this.packetOffset + 8;
                this.markLimit = 0;
                this.position = 0;
                this.state = 4;
            } else if (this.state == 3) {
                // As state 2, but for the last packet, so no following header is requested.
                this.packetOffset = -(this.position - this.packetOffset);
                this.bytesNeeded = this.packetLength + this.packetOffset;
                this.markLimit = 0;
                this.position = 0;
                this.state = 4;
            } else if (this.state == 4) {
                // Payload bytes of the current packet present so far, counted from its payload
                // start.
                int available = this.markLimit - this.packetOffset;
                // Status bit 1 marks the last packet of a message.
                if ((this.status & 1) == 1) {
                    // More than the payload arrived: the extra bytes belong to the next message,
                    // stay past bufferCount, and state 17 moves them to the front.
                    if (available > this.packetLength) {
                        this.packetOffset += this.packetLength;
                        this.bufferCount = this.packetOffset;
                        this.lastPacketRead = true;
                        this.state = 17;
                        return;
                    }

                    // Partial last payload: the received part is readable now, and state 3 fetches
                    // the rest.
                    if (available < this.packetLength) {
                        this.bufferCount = this.markLimit;
                        this.state = 3;
                        return;
                    }

                    this.bufferCount = this.markLimit;
                    this.lastPacketRead = true;
                    this.state = 1;
                    return;
                }

                // The next packet's header has not fully arrived. If the payload is complete,
                // reading stops at its end and state 1 later moves the partial header to the
                // front; otherwise the partial payload is readable and state 2 fetches the rest.
                if (available < this.packetLength + 8) {
                    if (available >= this.packetLength) {
                        this.packetOffset += this.packetLength;
                        this.bufferCount = this.packetOffset;
                        this.state = 1;
                        return;
                    }

                    this.bufferCount = this.markLimit;
                    this.state = 2;
                    return;
                }

                // The payload is complete and the next header has fully arrived, so that header is
                // parsed in place.
                this.packetOffset += this.packetLength;
                this.state = 12;
            } else if (this.state == 12) {
                this.status = this.buffer[this.packetOffset + 1];
                this.packetLength = (this.buffer[this.packetOffset + 2] & 255) << 8 | this.buffer[this.packetOffset + 3] & 255;
                this.packetLength -= 8;
                this.checkPacketLength();
                // Bytes after the inner header are shifted down over it, joining the next payload
                // to the previous one; if none follow it, a read for the next payload is planned.
                // markLimit drops by 8 either way.
                if (this.markLimit > this.packetOffset + 8) {
                    System.arraycopy(this.buffer, this.packetOffset + 8, this.buffer, this.packetOffset, this.markLimit - (this.packetOffset + 8));
                    this.state = 4;
                } else if ((this.status & 1) == 1) {
                    this.state = 14;
                } else {
                    this.state = 13;
                }

                this.markLimit -= 8;
            } else if (this.state == 13) {
                // Plans a read of the whole payload plus the next header. If that does not fit
                // after markLimit, the current data goes to the reader and state 2 refetches from
                // index 0. Example: with an 8200-byte buffer, markLimit 4096 and a next payload of
                // 4088, the 4096 bytes fit in the 4104 free.
                this.bytesNeeded = this.packetLength + 8;
                if (this.bytesNeeded > this.buffer.length - this.markLimit) {
                    this.bufferCount = this.markLimit;
                    this.state = 2;
                    return;
                }

                this.state = 4;
            } else if (this.state == 14) {
                // Same plan for a last packet, with no following header.
                this.bytesNeeded = this.packetLength;
                if (this.bytesNeeded > this.buffer.length - this.markLimit) {
                    this.bufferCount = this.markLimit;
                    this.state = 3;
                    return;
                }

                this.state = 4;
            } else if (this.state == 17) {
                // Moves the next message's bytes to the front and goes on to parse its header.
                System.arraycopy(this.buffer, this.packetOffset, this.buffer, 0, this.markLimit - this.packetOffset);
                this.markLimit -= this.packetOffset;
                this.state = 8;
            } else if ((this.state & this.timeoutFlag) != 0) {
                // Resuming after a timeout: the flag is cleared, the read below is repeated with
                // the kept bytesNeeded, and the next pass handles the original state.
                this.state &= ~this.timeoutFlag;
            }

            // inputStream.read may return fewer bytes than asked for; markLimit grows by what
            // arrived, and the loop checks the state again. End of stream gives DataException
            // 1001.
            if (this.bytesNeeded > 0) {
                try {
                    int read = this.inputStream.read(this.buffer, this.markLimit, this.bytesNeeded);
                    if (read == -1) {
                        throw new DataException(1001, true);
                    }

                    this.markLimit += read;
                } catch (InterruptedIOException ex) {
                    // If the socket's timeout equals the connection's configured socket timeout,
                    // the timeout is final and gives DataException 1069; any other timeout leaves
                    // the fill resumable.
                    int timeout = -1;

                    try {
                        timeout = this.socket.getSoTimeout();
                    } catch (Exception ignored) {
                    }

                    if (timeout == this.connection.connection.socketTimeout) {
                        throw new DataException(1069);
                    }

                    // Keep the state so that the read can be resumed later.
                    this.timedOut = true;
                    this.state |= this.timeoutFlag;
                    throw new DataException(1029);
                } catch (IOException ex) {
                    // Errors whose message contains "recv failed" or "Connection reset" are
                    // reported as 1032 with that message; all others as 1001.
                    if (ex.getMessage().indexOf("recv failed") == -1 && ex.getMessage().indexOf("Connection reset") == -1) {
                        throw new DataException(1001, true);
                    }

                    throw new DataException(1032, ex.getMessage(), true);
                }
            }
        }
    }

    /**
     * Rejects a payload length below 0 or above buffer.length - 8, so one payload plus one header
     * fits in an empty buffer; with an 8200-byte buffer the limit is 8192.
     */
    private final void checkPacketLength() throws DataException {
        if (this.packetLength < 0 || this.packetLength > this.buffer.length - 8) {
            throw new DataException(1001, true);
        }
    }

    /**
     * Looks ahead without consuming: reads length bytes, reports whether the last of them equals
     * any byte in markers, and in the finally block pushes every byte read back in reverse, so
     * they come out again in their original order. A DataException while reading gives false.
     * Example: with length 3 and markers {0x01}, bytes 0xAA 0xBB 0x01 give true, and the next
     * three reads return 0xAA, 0xBB and 0x01.
     */
    public final boolean readMatching(int length, byte[] markers) throws DataException {
        boolean matched = false;
        int read = 0;
        if (this.headerBuffer.length < length) {
            this.headerBuffer = new byte[length];
        }

        try {
            try {
                // Byte by byte, so read counts what a failure leaves to push back.
                for (; read < length; ++read) {
                    this.headerBuffer[read] = this.readByte();
                }
                if (read == length) {
                    for (int index = 0; index < markers.length; ++index) {
                        if (this.headerBuffer[length - 1] == markers[index]) {
                            matched = true;
                        }
                    }
                }
            } catch (DataException ex) {
                matched = false;
            }

        } finally {
            for (int index = read - 1; index >= 0; --index) {
                this.unreadByte(this.headerBuffer[index]);
            }

        }

        return matched;
    }

    /**
     * Compares the next byte with expected without consuming it: directly in buffer when it can,
     * otherwise by reading the byte and pushing it back. A failed read gives false and pushes
     * nothing back.
     */
    public final boolean peekByteEquals(byte expected) throws DataException {
        if (this.position < this.bufferCount) {
            return this.buffer[this.position] == expected;
        }

        boolean matched = false;
        byte value = 0;

        try {
            value = this.readByteSlow();
            this.unreadByte(value);
            if (value == expected) {
                matched = true;
            }
        } catch (DataException ex) {
            matched = false;
            return matched;
        }

        return matched;
    }

    /**
     * Replaces the socket and the input stream that later fills read from; fillBuffer's timeout
     * check also reads from this socket. A failure is wrapped as DataException 1018 carrying the
     * exception text.
     */
    public void setSocket(Socket socket) throws DataException {
        try {
            this.socket = socket;
            this.inputStream = this.socket.getInputStream();
        } catch (Exception ex) {
            throw new DataException(1018, ex.toString());
        }
    }
}
