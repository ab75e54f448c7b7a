package com.obvivio.jdbc.sqlserver;

import com.obvivio.sqlserverutil.Assertions;
import com.obvivio.sqlserverutil.CharsetCodec;
import com.obvivio.sqlserverutil.ChunkedBuffer;
import com.obvivio.sqlserverutil.DataException;
import com.obvivio.sqlserverutil.PacketTracer;
import com.obvivio.sqlserverutil.StringInternals;
import com.obvivio.sqlserverutil.UtilTempBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.Socket;

// This is a class that manages the buffering of the TDS protocol packets
// to be sent to the server.  Besides buffering, its higher level routines
// convert Java Strings, streams and readers into the wire protocol
// representation and split the data into packets.

public final class TdsPacketWriter
{
 private static String footprint =
			 "$Revision: #2 $";
 private Socket socket; // Reference to socket used for communication with the server
 private OutputStream outputStream; // Reference to the socket output stream
 public int packetType; // The type of packet currently being created
 private int packetSize; // The MaximumSize of a packet
 private int packetSizeMask; //Optimized mask of packet size
 private int packetBufferCount; //Number of packets to buffer up at once.
 public int bufferedPackets; //Number of packets currently in memory
 //we're holding before flushing them into the
 //send buffer
 private byte[] buffer; //The actual byte buffer.
 /**
  * Next free index in buffer, counted across all packets held in memory.
  */
 public int bufferPos; // Position of the last byte written in the packet we're building
 /**
  * Index of the status byte; the two length bytes follow it.
  */
 public int headerPos; //The position in the header for the packet we're currently
 //building so length can be set
 public int packetOffset; // Number of bytes written so far into the current packet
 public int packetNumber; // Number of packets sent so far during this request
 public int channelFlags; // Channel options set by the connection
 public CharsetCodec codec; // Class that is used to convert the text from
 // Java form (in a string) to the byte
 // stream format as needed by the protocol
 protected byte[] scratchBuffer; //Scratch space for holding raw binary data
 private int[] encodedLength; // used to pass length information from encoders
 private UtilTempBuffer tempBuffer; // Used to store binary stream data, so we know the
 // length before we determine the actual type to send the column as
 private boolean debugEnabled = false; // Specifies whether debugging is turned on
 private char[] charBuffer; // Used to speed up writing of Unicode strings.
 private int tdsVersion = 2; // TDS version for this connection
 //(needed for transaction management)
 byte[] transactionHeader =                //Transaction descriptor header
     {0x16, 0x00, 0x00, 0x00,
         0x12, 0x00, 0x00, 0x00,
         0x02, 0x00, 0x00, 0x00,
         0x00, 0x00, 0x00, 0x00,
         0x00, 0x00, 0x01, 0x00,
         0x00, 0x00};

 private int streamLength; // scratch variable used by class stream

 // Constructor for class TdsPacketWriter
 //@param socket - reference to socket used by the connection.
 //@param codec - reference to codec to use to convert Java strings
 //  to the protocol format
 //@param debug - should debugging output be created
 //@param multiPacket - should we buffer packets to allow
 //generation of multiple packet writes
 public TdsPacketWriter(Socket socket, CharsetCodec codec, boolean debug, boolean
 multiPacket) {
  this.socket = socket;
  debugEnabled = debug;
  this.codec = codec;
  scratchBuffer = new byte[256];

  // Passed into the codec every call. Defined here to prevent the
  // need to create a new one on each call
  encodedLength = new int[1];

  try {
   outputStream = this.socket.getOutputStream();
  }
  catch (Exception e) {
   // Ignored
  }

  setPacketSize(4096, multiPacket);

 }

 // Function for class TdsPacketWriter that frees up any
 // space that may have been allocated while working with
 // large Unicode BLOB data.
 public void releaseTempBuffer() {
  if (tempBuffer != null)
   try {
    tempBuffer.release(true);
   }
   catch (DataException e) {
    // Ignored
   }
 }

 // Function for class TdsPacketWriter to reset all TdsPacketState
 // variables (current position, etc...) back to their initial states
 public void reset() {
  if (tempBuffer != null)
   try {
    tempBuffer.release(true);
   }
   catch (DataException e) {
    // Ignored
   }

  // Unlike flush(), nothing is sent: buffered packets are dropped.
  bufferPos = 0;
  packetNumber = 0;
  packetOffset = 0;
  bufferedPackets = 0;
  headerPos = 0;
 }

 // Drops a request cut short. Where packets of it have gone out already, a last packet with
 // status EOM and IGNORE (0x03) tells the server to discard the message.
 public void abandon() throws DataException {
  boolean sent = packetNumber > bufferedPackets;
  reset();
  if (!sent)
   return;
  packetNumber = 1;
  writePacketHeader();
  setPacketLength();
  buffer[headerPos] = (byte)0x3;
  try {
   outputStream.write(buffer, 0, bufferPos);
   outputStream.flush();
  }
  catch (IOException e) {
   throw new DataException(1018, e.getMessage());
  }
  reset();
 }

 // Base routines for writing out individual fields of various types
 public final void writeByte(int b) throws DataException {
  // Check if current buffer is full, new buffer needed
  if (((packetOffset & packetSizeMask) == 0) &&
          (packetOffset % packetSize == 0))
   flushIfFull();

  // The boundary test runs before each write, so the first write starts a header and a full packet
  // is closed first. This overload keeps only the low 8 bits.
  buffer[bufferPos++] = (byte)b;
  packetOffset++;
 }

 public final void writeShort(int s) throws DataException {
  // Check if current buffer is full, new buffer needed
  if (((packetOffset & packetSizeMask) == 0) &&
          (packetOffset % packetSize == 0))
   flushIfFull();

  // Copied directly only when the value fits in the current packet. Otherwise it goes byte by
  // byte, so each byte gets its own boundary check.
  if ((packetSize - packetOffset) >= 2) {
   buffer[bufferPos++] = (byte)s;
   buffer[bufferPos++] = (byte)(s >> 8);
   packetOffset += 2;
  }
  else {
   // Value spans a packet boundary

   writeByte((byte)(s));
   writeByte((byte)(s >> 8));
  }
 }

 public final void writeShortBigEndian(int s) throws DataException {
  // Check if current buffer is full, new buffer needed
  if (((packetOffset & packetSizeMask) == 0) &&
          (packetOffset % packetSize == 0))
   flushIfFull();

  if ((packetSize - packetOffset) >= 2) {
   buffer[bufferPos++] = (byte)(s >> 8);
   buffer[bufferPos++] = (byte)s;
   packetOffset += 2;
  }
  else {
   // Value spans a packet boundary
   writeByte((byte)(s >> 8));
   writeByte((byte)(s));
  }
 }

 public final void writeInt(int i) throws DataException {
  // Check if current buffer is full, new buffer needed
  if (((packetOffset & packetSizeMask) == 0) &&
          (packetOffset % packetSize == 0))
   flushIfFull();

  if ((packetSize - packetOffset) >= 4) {
   buffer[bufferPos++] = (byte)i;
   buffer[bufferPos++] = (byte)(i >> 8);
   buffer[bufferPos++] = (byte)(i >> 16);
   buffer[bufferPos++] = (byte)(i >> 24);
   packetOffset += 4;
  }
  else {
   // Value spans a packet boundary
   writeByte((byte)(i));
   writeByte((byte)(i >> 8));
   writeByte((byte)(i >> 16));
   writeByte((byte)(i >> 24));
  }
 }

 public final void writeIntBigEndian(int i) throws DataException {
  // Check if current buffer is full, new buffer needed
  if (((packetOffset & packetSizeMask) == 0) &&
          (packetOffset % packetSize == 0))
   flushIfFull();

  if ((packetSize - packetOffset) >= 4) {
   buffer[bufferPos++] = (byte)(i >> 24);
   buffer[bufferPos++] = (byte)(i >> 16);
   buffer[bufferPos++] = (byte)(i >> 8);
   buffer[bufferPos++] = (byte)i;
   packetOffset += 4;
  }
  else {
   // Value spans a packet boundary
   writeByte((byte)(i >> 24));
   writeByte((byte)(i >> 16));
   writeByte((byte)(i >> 8));
   writeByte((byte)(i));
  }
 }

 public final void writeFloat(float f) throws DataException {
  writeInt(Float.floatToIntBits(f));
 }

 public final void writeLong(long l) throws DataException {
  // Uses bytes 0-7 of scratchBuffer, which the stream writers also use as their read buffer.
  byte[] temp = scratchBuffer;

  temp[0] = (byte)l;
  temp[1] = (byte)(l >> 8);
  temp[2] = (byte)(l >> 16);
  temp[3] = (byte)(l >> 24);
  temp[4] = (byte)(l >> 32);
  temp[5] = (byte)(l >> 40);
  temp[6] = (byte)(l >> 48);
  temp[7] = (byte)(l >> 56);

  writeBytesInPackets(temp, 0, 8);
 }

 public final void writeDouble(double d) throws DataException {
  writeLong(Double.doubleToLongBits(d));
 }

 public final void writeRawString(String s) throws DataException {
  if (s == null)
   return;

  // The whole string is encoded at once, so this should only
  // be used for small strings

  byte[] temp = codec.encodeString(s, encodedLength);
  writeBytesInPackets(temp, 0, encodedLength[0]);
 }

 public final void writeStringByteLength(String s) throws DataException {
  if (s == null)
   return;

  // The prefix is the encoded byte count, not the char count, sent in 2 bytes.
  byte[] temp = codec.encodeString(s, encodedLength);

  // Get the actual encoded length
  final int encLen = encodedLength[0];
  writeShort(encLen);
  writeBytesInPackets(temp, 0, encLen);
 }

 public final void writeStringIntLength(String s) throws DataException {
  if (s == null)
   return;

  // Compute length (in bytes) of encoded string
  byte[] encodedText = codec.getByteBuffer(s.length() * codec.getMaxBytesPerChar());

  // Sized for the worst case: s.length() times the codec's maximum bytes per char.
  char[] sc = StringInternals.getValue(s);
  int scOffset = StringInternals.getOffset(s);
  int encodedTextLength = codec.encodeChars(sc, scOffset, s.length(),
          encodedText, 0);

  writeInt(encodedTextLength);
  writeBytesInPackets(encodedText, 0, encodedTextLength);
 }

 public final void writeLongString(String str) throws DataException {
  // This method takes a large String object and writes it
  // in pieces to the server.
  // We assume that once the method was called, the caller
  // has already written the NULL flag and length information
  // into the stream.
  if (str == null)
   return;

  int maxPieceSize = 131072; // Maximum units (char or bytes) a call to the codec can handle at one time
  // With 131072 = 2^17 this clears the low 17 bits.
  int pieceSizeMask = ~(maxPieceSize - 1); // An integer mask used to determine how many chars/bytes can fit into maxPieceSize
  // N.B. maxPieceSize must be a power of 2 for this to work
  int totalSize = str.length(); // Store the total size of the data to output
  int pieceSize = totalSize < maxPieceSize ? totalSize : maxPieceSize; //Compute the number of units for the current piece
  // One buffer is reused for every piece. For a string under 131072 chars it is sized to the
  // string.
  byte[] encodedText = codec.getByteBuffer(pieceSize * codec.getMaxBytesPerChar()); //Allocate a byte array to hold the encoded text

  char[] sc = StringInternals.getValue(str); //Extract the underlying character array associated with str
  int scOffset = StringInternals.getOffset(str); //Extract the offset position into sc
  int encodedTextLength; // Length of the encoded text, for the current piece
  // Example: 300000 chars gives 262144, so two full pieces of 131072 chars are followed by a last
  // piece of 37856.
  int truncTotalSize = totalSize & pieceSizeMask; //Compute the number of units truncated to a multiple of maxPieceSize

  int loopPos = 0, loopIncrement = maxPieceSize;
  // Each piece becomes its own chunk: a 4-byte encoded byte count, then the bytes. An empty string
  // writes no chunk.
  while (loopPos < truncTotalSize) {
   // Use the core encoding function from the class codec
   encodedTextLength = codec.encodeChars(sc, scOffset + loopPos, maxPieceSize, encodedText, 0);

   // Write out the length of the output
   writeInt(encodedTextLength);

   // Write out the actual text
   writeBytesInPackets(encodedText, 0, encodedTextLength);

   loopPos += loopIncrement;
  }

  if (totalSize != truncTotalSize) {
   encodedTextLength = codec.encodeChars(sc, scOffset + truncTotalSize, totalSize - truncTotalSize, encodedText, 0);

   // Write out the length of the output
   writeInt(encodedTextLength);

   // Write out the actual text
   writeBytesInPackets(encodedText, 0, encodedTextLength);
  }

 }

 public final void writeUnicodeRaw(String stringData) throws DataException {
  // Write the string out to the stream
  if (stringData == null)
   return;

  writeUnicodeChars(stringData);
 }

 /**
  * The length is the UTF-16 byte count, twice the char count, in 2 bytes. Null writes neither
  * length nor data.
  */
 public final void writeUnicodeShortLength(String stringData) throws DataException {
  // Write the length of string followed by the actual string data
  if (stringData == null)
   return;

  // Write length of string (in bytes)
  writeShort(stringData.length() << 1);

  // Write content of string
  writeUnicodeChars(stringData);
 }

 /**
  * Same as writeUnicodeShortLength, with a 4-byte length.
  */
 public final void writeUnicodeIntLength(String stringData) throws DataException {
  // Write the length of string followed by the actual string data
  if (stringData == null)
   return;

  // Write length
  writeInt((stringData.length()) << 1);

  // Write content
  writeUnicodeChars(stringData);
 }

 public final void writeBytes(byte[] bytes) throws DataException {
  if (bytes == null)
   return;

  writeBytesInPackets(bytes, 0, bytes.length);
 }

 public final void writeBytes(byte[] bytes, int offset, int len) throws DataException {
  // Nothing to do when we have an empty byte array
  if ((bytes == null) || (len <= 0))
   return;
  writeBytesInPackets(bytes, offset, len);
 }

 public final OutputStream createOutputStream(final int streamLen) throws DataException {
  // Returns a stream that writes at most streamLen bytes into the packets
  try {
   // The limit passes through streamLength and is copied when the stream is created, so a later
   // call leaves existing streams unchanged.
   this.streamLength = streamLen;
   return new OutputStream() {
    private int limit = TdsPacketWriter.this.streamLength;

    private int written;

    @Override
    public void write(int b) throws IOException {
     // Past the limit nothing is written and an IOException with no message is thrown.
     if (written >= limit)
      throw new IOException();

     try {
      TdsPacketWriter.this.writeByte(b);
     }
     catch (DataException e) {
      throw e.toIOException();
     }

     ++written;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
     int remain = limit - written; //Amount of data still allowed

     try {
      // Over the limit, the allowed part is still written before the exception.
      if (len > remain) {
       //We are writing out more data then we should
       //(we're going the write out the remain, then throw an
       //exception saying there was too much data)

       TdsPacketWriter.this.writeBytes(b, off, remain);
       written = limit;
       throw new IOException();
      }
      else {
       //We're ok, write out all the data

       TdsPacketWriter.this.writeBytes(b, off, len);
       written += len;
      }
     }
     catch (DataException e) {
      throw e.toIOException();
     }
    }
   }; // return
  }
  catch (Throwable _t) {
   throw rethrow(_t);
  }
 }

 /**
  * Writes streamLen as a 2-byte length, then reads exactly streamLen bytes in pieces of up to
  * scratchBuffer.length (256).
  */
 public final void writeStreamShortLength(java.io.InputStream stream, int streamLen) throws DataException {
  // Write out the length of the data as a short
  // then write out the stream data using buffered chunks
  writeShort(streamLen);
  int lengthLeft = streamLen;
  try {
   // Loop until we've sent the entire stream
   while (lengthLeft > 0) {
    // Get a chunk of the stream
    int bytesAvailable = Math.min(lengthLeft, scratchBuffer.length);
    bytesAvailable = stream.read(scratchBuffer, 0, bytesAvailable);

    // Report an error if we didn't get any data
    if (bytesAvailable == -1)
     throw new DataException(1002);

    // Write this chunk of the stream to the SQL Server
    writeBytesInPackets(scratchBuffer, 0, bytesAvailable);
    lengthLeft -= bytesAvailable;

   }
  }
  catch (DataException e) {
   // Every DataException in the loop is reported as 1030. This includes 1002 for an early end of
   // stream and packet write failures.
   throw new DataException(1030);
  }
  catch (IOException e) {
   // A message of "Object has been closed" flags a closed stream
   if (e.getMessage() != null && e.getMessage().indexOf("Object has been closed") != -1)
    throw new DataException(1017
    );
   // An IOException whose message contains "Object has been closed" maps to 1017. All others map
   // to 1030.
   throw new DataException(1030
   );
  }
 }

 /**
  * Same as writeStreamShortLength, with a 4-byte length.
  */
 public final void writeStreamIntLength(java.io.InputStream stream, int streamLen) throws DataException {
  // Write out the length of the data as an int
  // then write out the stream data using buffered chunks
  writeInt(streamLen);
  int lengthLeft = streamLen;
  try {
   // Loop until we've sent the entire stream
   while (lengthLeft > 0) {
    // Get a chunk of the stream
    int bytesAvailable = Math.min(lengthLeft, scratchBuffer.length);
    bytesAvailable = stream.read(scratchBuffer, 0, bytesAvailable);

    // Report an error if we didn't get any data
    if (bytesAvailable == -1)
     throw new DataException(1002);

    // Write this chunk of the stream to the SQL Server
    writeBytesInPackets(scratchBuffer, 0, bytesAvailable);
    lengthLeft -= bytesAvailable;

   }
  }
  catch (DataException e) {
   throw new DataException(1030);
  }
  catch (IOException e) {
   // A message of "Object has been closed" flags a closed stream
   if (e.getMessage() != null && e.getMessage().indexOf("Object has been closed") != -1)
    throw new DataException(1017
    );
   throw new DataException(1030
   );
  }
 }

 public final void writeStreamBuffered(java.io.InputStream stream, int nCharLength) throws DataException {
  try {
   // With a variable-width codec the byte count can't be derived from nCharLength. The encoded
   // data is staged in tempBuffer so its length can be written first.
   if (!codec.isFixedWidth()) {
    if (tempBuffer == null)
     tempBuffer = new ChunkedBuffer();

    // Read from stream and write out to temp buffer to get
    // the encoded length.
    codec.encodeStream(stream, nCharLength, tempBuffer.getOutputStream());
    writeStreamShortLength(tempBuffer.getInputStream(), (int)tempBuffer.length());
    // Empties tempBuffer for reuse. releaseTempBuffer frees its storage.
    tempBuffer.reset();
   }
   else {
    // Write BLOB data length and create a stream to handle the
    // actual writing of BLOB data.
    int nbytes = nCharLength * codec.getMaxBytesPerChar();
    // Fixed width: 100 chars at 2 bytes per char give 200. The stream from createOutputStream
    // refuses anything beyond that.
    writeShort(nbytes);
    codec.encodeStream(stream, nCharLength, createOutputStream(nbytes));
   }
  }
  catch (DataException e) {
   // Any DataException raised here, including stream and packet errors, becomes 1030.
   throw new DataException(1030
   );
  }
 }

 /**
  * Same as writeStreamBuffered, with a 4-byte length.
  */
 public final void writeStreamBufferedIntLength(java.io.InputStream stream, int nCharLength) throws DataException {
  try {
   if (!codec.isFixedWidth()) {
    if (tempBuffer == null)
     tempBuffer = new ChunkedBuffer();

    // Read from stream and write out to temp buffer to get
    // the encoded length.
    codec.encodeStream(stream, nCharLength, tempBuffer.getOutputStream());
    writeStreamIntLength(tempBuffer.getInputStream(), (int)tempBuffer.length());
    tempBuffer.reset();
   }
   else {
    // Write BLOB data length and create a stream to handle the
    // actual writing of BLOB data.
    int nbytes = nCharLength * codec.getMaxBytesPerChar();
    writeInt(nbytes);
    codec.encodeStream(stream, nCharLength, createOutputStream(nbytes));
   }
  }
  catch (DataException e) {
   throw new DataException(1030
   );
  }
 }

 /**
  * Same as writeStreamBuffered, but reads chars from a Reader.
  */
 public final void writeReaderShortLength(java.io.Reader reader, int nCharLength) throws DataException {
  try {
   if (!codec.isFixedWidth()) {
    if (tempBuffer == null)
     tempBuffer = new ChunkedBuffer();

    // Read from reader and write out to temp buffer to get
    // the encoded length.
    codec.encodeReader(reader, nCharLength, tempBuffer.getOutputStream());
    writeStreamShortLength(tempBuffer.getInputStream(), (int)tempBuffer.length());
    tempBuffer.reset();
   }
   else {
    // Write BLOB data length and create a stream to handle the
    // actual writing of BLOB data.
    int nbytes = nCharLength * codec.getMaxBytesPerChar();
    writeShort(nbytes);
    codec.encodeReader(reader, nCharLength, createOutputStream(nbytes));
   }
  }
  catch (DataException e) {
   throw new DataException(1030
   );
  }
 }

 /**
  * Same as writeReaderShortLength, with a 4-byte length.
  */
 public final void writeReaderIntLength(java.io.Reader stream, int nCharLength) throws DataException {
  try {
   if (!codec.isFixedWidth()) {
    if (tempBuffer == null)
     tempBuffer = new ChunkedBuffer();

    // Read from reader and write out to temp buffer to get
    // the encoded length.
    codec.encodeReader(stream, nCharLength, tempBuffer.getOutputStream());
    writeStreamIntLength(tempBuffer.getInputStream(), (int)tempBuffer.length());
    tempBuffer.reset();
   }
   else {
    // Write BLOB data length and create a stream to handle the
    // actual writing of BLOB data.
    int nbytes = nCharLength * codec.getMaxBytesPerChar();
    writeInt(nbytes);
    codec.encodeReader(stream, nCharLength, createOutputStream(nbytes));
   }
  }
  catch (DataException e) {
   throw new DataException(1030
   );
  }
 }

 /**
  * Writes the 8-byte -2 marker for an unknown total length, then chunks with 4-byte lengths, then
  * a 4-byte zero terminator. Null data writes nothing, not even the terminator.
  */
 public final void writePlpBody(Object data, int len, boolean isTextLike) throws DataException
 {
  // Nothing is written for a null value
  if (data == null)
   return;

  // Binary: a byte[] or InputStream becomes one chunk of len bytes. When len is 0, only the marker
  // and terminator are written.
  if (isTextLike == false) {
   if (data instanceof byte[]) {
    // Write the unknown total length marker first
    writeLong(-2L);

    // A zero length chunk is not written
    if (len != 0) {
     writeInt(len);
     writeBytes((byte[])data, 0, len);
    }
   }
   else if (data instanceof java.io.InputStream) {
    // Write the unknown total length marker first
    writeLong(-2L);

    // A zero length chunk is not written
    if (len != 0)
     writeStreamIntLength((java.io.InputStream)data, len);
   }
   else {
    Assertions.check("unexpected object in WritePlpBody", false);
   }
  }
  else {
   // Text: a String is split into 131072-char chunks. A Reader or InputStream becomes one chunk
   // whose length is the encoded byte count.
   if (data instanceof String) {
    // Write the unknown total length marker first
    writeLong(-2L);

    String plpData = (String)data;

    if (plpData.length() != 0)
     writeLongString(plpData);

   }
   else if (data instanceof java.io.Reader) {
    // Write the unknown total length marker first
    writeLong(-2L);

    // A zero length chunk is not written
    if (len != 0)
     writeReaderIntLength((java.io.Reader)data, len);
   }
   else if (data instanceof java.io.InputStream) {
    // Write the unknown total length marker first
    writeLong(-2L);

    // A zero length chunk is not written
    if (len != 0)
     writeStreamBufferedIntLength((java.io.InputStream)data, len);
   }
   else {
    Assertions.check("unexpected object in WritePlpBody", false);
   }
  }

  // A zero length chunk terminates the data
  writeInt(0);
 }

 /**
  * Only acts when packetOffset is 0 or packetSize. At 0 it writes the first header. At packetSize
  * it closes the full packet, either keeping it in buffer or sending all buffered packets, and
  * then starts the next header. At any other offset it does nothing, so writeBytesInPackets can
  * call it on every pass.
  */
 private final void flushIfFull() throws DataException {
  // First check if we need to start a new packet, or if we need to
  // buffer up the current packet

  if (packetOffset == 0) {
   // Start of packet

   // N.B. headerPos may be set from a previous packet!

   writePacketHeader();
  }
  else if (packetOffset == packetSize) {
   // End of packet

   if (bufferedPackets < packetBufferCount - 1) {
    // Not yet reached the buffer limit, don't flush yet
    bufferedPackets++;
   }
   else {
    // Flush the buffered data, so we have clear space to
    // write packet data to again

    try {
     // Reached when the packetBufferCount-th packet fills. With 4 packets of 4096 bytes this
     // writes 16384 bytes at once. Packets sent here keep status 0x4 and the full packetSize
     // length in their headers.
     outputStream.write(buffer, 0, bufferPos);
    }
    catch (InterruptedIOException e) {
     // An InterruptedIOException, such as a socket timeout, is reported as 1018 with message 1033
     // instead of its own text.
     String msg = DataException.formatMessage(1033, null);
     throw new DataException(1018, msg);
    }
    catch (IOException e) {
     throw new DataException(1018, e.getMessage());
    }

    bufferedPackets = 0;
    bufferPos = 0;
   }

   packetNumber++;
   packetOffset = 0;

   writePacketHeader();
  }
 }

 // Function for class TdsPacketWriter that sets the packet size and
 // computes the mask used to detect the end of a packet

 // @param size - Requested packet size
 //
 // @param multiPacket - Indicates if memory should be allocated to
 //  accomodate multiple packets
 public final void setPacketSize(int size, boolean multiPacket) {

  packetSize = size;

  // Optimized bit mask used instead of a MOD operation later on
  int nAlignMask = packetSize - 1;
  // The pre-test mask is (size - 1) with the bits it shares with size cleared. For 4096 it is
  // 4095, so the mask alone finds packet boundaries. For 4100 it is 4099 - 4096 = 3, and the
  // modulo check in the write methods makes the final decision.
  packetSizeMask = nAlignMask - (nAlignMask & packetSize);

  // 4096 with multiPacket buffers 16384 / 4096 = 4 packets. Sizes above 16384, or no multiPacket,
  // hold one.
  if ((packetSize <= 16384) && multiPacket) {
   // Buffer as many packets as fit into 16384 bytes

   packetBufferCount = 16384 / packetSize;
  }
  else {
   // Only buffer a single packet

   packetBufferCount = 1;
  }

  // The buffer only grows; a smaller size keeps the larger array.
  if (buffer == null ||
          buffer.length < (packetSize * packetBufferCount))
   buffer = new byte[packetSize * packetBufferCount];
 }

 // Function for class TdsPacketWriter that writes the initial
 // header fields of a new TDS packet to the buffered output stream
 private final void writePacketHeader() throws DataException {
  if (debugEnabled)
   PacketTracer.trace(socket, bufferPos, "Start of Packet", true);

  // Write out packet type
  buffer[bufferPos++] = (byte)packetType;

  // Store position where status flags are written so that the
  // status and length can be updated before the last packet is sent
  headerPos = bufferPos;
  // Every packet starts with status 0x4. setPacketLength changes it to 0x1 only on the packet sent
  // by flush().
  buffer[bufferPos++] = (byte)0x4;

  // Write packet length (updated in setPacketLength() for the last packet)
  buffer[bufferPos++] = (byte)((packetSize >> 8));
  buffer[bufferPos++] = (byte)packetSize;

  // Write 0x0000 for the server process ID (SPID)
  buffer[bufferPos++] = (byte)0x0;
  buffer[bufferPos++] = (byte)0x0;

  // Packet ID
  buffer[bufferPos++] = (byte)(packetNumber + 1);

  // Window
  buffer[bufferPos++] = (byte)0;

  // The 8 header bytes count in packetOffset, so a packet holds packetSize - 8 payload bytes. The
  // packet ID above is packetNumber + 1 kept to one byte, so it wraps after 255.
  packetOffset += 8;

  // Only the first packet of a request of these types gets the descriptor, and only when
  // tdsVersion is above 2.
  if (tdsVersion > 2 && packetNumber == 0 &&
          (packetType == 0x01 || packetType == 0x03 || packetType == 0x0e)) {
   // Transaction descriptor needs to be sent for BATCH, RPC & Transaction package types
   System.arraycopy(transactionHeader, 0, buffer, bufferPos, transactionHeader.length);
   bufferPos += transactionHeader.length;
   // Taking packetOffset from bufferPos relies on the first packet starting at buffer index 0, as
   // it does after flush() or reset(). It becomes 8 + 22 = 30.
   packetOffset = bufferPos;
  }
 }

 // Function for class TdsPacketWriter that marks the current packet
 // as the last one and sets its actual length in the header; this
 // method is used to prepare the buffer to be flushed to the socket.
 private final void setPacketLength() throws DataException {
  // Mark this packet as the last packet
  buffer[headerPos] = (byte)0x1;

  // Store the length of this packet
  buffer[headerPos + 1] = (byte)((packetOffset >> 8));
  // The length includes the 8-byte header: a header plus 92 payload bytes gives 100.
  buffer[headerPos + 2] = (byte)packetOffset;
 }

 // Function that writes the individual fields of a TDS data stream
 public final void writeByte(byte b) throws DataException {

  // Check if current buffer is full, new buffer needed
  if (((packetOffset & packetSizeMask) == 0) &&
          (packetOffset % packetSize == 0))
   flushIfFull();

  buffer[bufferPos++] = b;
  packetOffset++;
 }

 /**
  * Writes each char as 2 bytes, low byte first, with no length prefix. str must not be null. An
  * empty string writes nothing, though the boundary check may still start a packet header.
  */
 public final void writeUnicodeChars(String str) throws DataException {

  int loopLength = str.length(); // Length of the string
  int loopPos = 0; // Variable for current position in string

  // Check if current buffer is full, new buffer needed
  if (((packetOffset & packetSizeMask) == 0) &&
          (packetOffset % packetSize == 0))
   flushIfFull();

  // Ensure we have an array in which to copy unicode
  if (charBuffer == null || charBuffer.length < packetSize)
   charBuffer = new char[packetSize];

  int len;

  do {
   // Work out how much of the string we can output with this packet
   len = Math.min(loopLength - loopPos, (packetSize - packetOffset) / 2);

   // Copies as many whole chars as fit: with 5 bytes left in the packet, 2 chars go here.
   str.getChars(loopPos, loopPos + len, charBuffer, 0);
   for (int i = 0; i < len; i++) {
    buffer[bufferPos++] = (byte)charBuffer[i];
    buffer[bufferPos++] = (byte)(charBuffer[i] >>> 8);
   }

   loopPos += len;
   packetOffset += (len << 1);

   if (loopPos == loopLength)
    break;

   // Write the next char byte by byte so it may span packets
   char c = str.charAt(loopPos);
   // With one byte left in the packet, this char's low byte ends it and its high byte starts the
   // next packet. With none left, both bytes go to the next packet. Either way the next pass
   // starts inside a started packet.
   loopPos++;
   writeByte((byte)c);
   writeByte((byte)(c >>> 8));

  }
  while (true);
 }

 // Given a start offset and how much to write, this writes to the stream
 // and will span packets in it's writing by continually looping through the
 // buffer until all the data is written out.
 public final void writeBytesInPackets(byte[] bytes, int offset, int length) throws DataException {

  // A zero or negative length writes nothing and starts no packet.
  if (length <= 0)
   return;

  int remaining = length; // Represents data yet to be written out
  do // Loop so that all data gets written.
  {
   // Does nothing unless the current packet is unstarted or full.
   flushIfFull();

   int thisFilled = packetSize - packetOffset; // Represents the amount left in the current packet
   int toWrite; // Represents amount of the buffer to write
   if (remaining <= thisFilled) {
    // The rest of the data fits into this packet
    toWrite = remaining;
   }
   else {
    // Fill up the rest of this packet
    toWrite = thisFilled;
   }

   // The source index moves forward by the bytes already copied.
   int bufferOffset = offset + (length - remaining); // Represents bytearray location to start copying out of

   // Small amounts are copied by hand, larger ones with System.arraycopy
   if (toWrite < 15) {
    // Use a manual copy
    for (int i = (toWrite - 1); i >= 0; i--)
     buffer[bufferPos + i] = bytes[bufferOffset + i];
   }
   else {
    System.arraycopy(bytes, bufferOffset, buffer, bufferPos, toWrite);
   }

   // Decrement the amount remaining by the # of bytes copied
   remaining -= toWrite;
   packetOffset += toWrite;
   bufferPos += toWrite;
  }
  while (remaining != 0);
 }

 // Function for class TdsPacketWriter that completes any yet-to-be-
 // sent buffer data and resets the buffer so it can be reused.  Used
 // to flush a complete TDS message to the server for a given packet.
 public final void flush() throws DataException {
  // Packets of these two types get a header here, at the current bufferPos. If nothing was written
  // before, this sends an 8-byte packet holding only the header.
  if (packetType == 0x0d || packetType == 0x6)
   writePacketHeader();

  // Update packet length before the flush
  if (packetOffset > 0)
   setPacketLength();

  try {
   // Write remaining buffer contents to stream
   outputStream.write(buffer, 0, bufferPos);

   // Flush the stream to send the data to the server
   outputStream.flush();
  }
  catch (InterruptedIOException e) {
   String msg = DataException.formatMessage(1033, null);
   throw new DataException(1018, msg);
  }
  catch (IOException e) {
   throw new DataException(1018, e.getMessage());
  }

  // Reset Class TdsPacketWriter to begin writing
  // a packets worth of data at the start of the buffers
  bufferPos = 0;
  // headerPos and packetType keep their values for the next request.
  packetNumber = 0;
  packetOffset = 0;
  bufferedPackets = 0;
 }

 // Replaces the socket and output stream in use
 public void setSocket(Socket socket) throws DataException {
  // this.socket is replaced even when getting its stream fails with 1018.
  try {
   this.socket = socket;
   this.outputStream = this.socket.getOutputStream();

  }
  catch (Exception e) {
   throw new DataException(1018, e.toString());
  }
 }

 public void setTdsVersion(int v) {
  tdsVersion = v;
 }

 /**
  * Stores txId little-endian in transactionHeader bytes 10 to 17.
  */
 public void setTransactionId(long txId) {
  // Transaction id inside the descriptor
  transactionHeader[10] = (byte)txId;
  transactionHeader[11] = (byte)(txId >> 8);
  transactionHeader[12] = (byte)(txId >> 16);
  transactionHeader[13] = (byte)(txId >> 24);
  transactionHeader[14] = (byte)(txId >> 32);
  transactionHeader[15] = (byte)(txId >> 40);
  transactionHeader[16] = (byte)(txId >> 48);
  transactionHeader[17] = (byte)(txId >> 56);
 }

 // Rethrows any throwable without declaring it
 private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
  // The cast is unchecked and erased, so a checked Throwable passes out undeclared. The return
  // type only lets callers write "throw rethrow(t)".
  throw (T) thrown;
 }
}
