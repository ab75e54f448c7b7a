/*
 * Opens and holds one connection to the database server: the constructor resolves a named instance
 * through a UDP query, connects over TCP, negotiates through TdsLogin, can move the traffic onto a
 * TLS socket, picks an authenticator and builds the final TdsPacketWriter. Afterwards other driver
 * classes write through tdsChannel and read through readers from createTdsSession. They feed
 * server facts back in through setters for collation, TDS version, server versions and server
 * name. Collation bytes become code page or Java charset names through switch tables, and the
 * chosen CharsetHandler comes from a per-connection cache. Byte arrays are recycled through a
 * BufferPool and a single grow-only scratch buffer.
 */
package com.obvivio.jdbc.sqlserver.tds;

import com.obvivio.jdbc.sqlserver.SQLServerImplConnection;
import com.obvivio.jdbc.sqlserver.TdsDataReader;
import com.obvivio.jdbc.sqlserver.TdsPacketWriter;
import com.obvivio.jdbc.sqlserver.TdsStatement;
import com.obvivio.jdbc.sqlserverbase.BaseConnection;
import com.obvivio.jdbc.sqlserverbase.ConnectionProperties;
import com.obvivio.jdbc.sqlserverbase.ErrorFactory;
import com.obvivio.jdbc.sqlserverbase.ErrorSink;
import com.obvivio.sqlserverutil.Authenticator;
import com.obvivio.sqlserverutil.AuthenticatorFactory;
import com.obvivio.sqlserverutil.BufferPool;
import com.obvivio.sqlserverutil.CharsetHandler;
import com.obvivio.sqlserverutil.CharsetHandlerCache;
import com.obvivio.sqlserverutil.DataException;
import com.obvivio.sqlserverutil.Assertions;
import com.obvivio.sqlserverutil.TdsSocketFactory;
import com.obvivio.sqlserverutil.Ucs2CharsetHandler;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.sql.SQLException;

public final class TdsConnection {
   private static String footprint = "$Revision: #10 $";
   /**
    * Plain TCP socket; the constructor may replace it with a fresh one when negotiation fails or
    * the server declines encryption, and close() closes whichever one is current.
    */
   public Socket socket;
   /**
    * Non-null only after a TLS handshake in the constructor; when set, createTdsSession and the
    * final channel use it instead of socket.
    */
   public Socket encryptedSocket = null;
   /**
    * Copied from the TdsLogin result only on the SSL path, otherwise left 0; bit 0 decides the
    * last TdsPacketWriter argument here and in setPacketSize.
    */
   public int encryptionLevel = 0;
   /**
    * Built up to three times in the constructor: over the wrapper or plain socket for negotiation,
    * then over the final socket with the configured channel option.
    */
   public TdsPacketWriter tdsChannel;
   public boolean open = true;
   ErrorFactory errorFactory;
   ErrorSink driverContext;
   /**
    * Raw collation bytes as stored by setCollation; getCodePageName reads bytes 0 to 2 and byte 4
    * of such arrays.
    */
   byte[] collation;
   /**
    * Ordinal 1 to 6 set by setTdsVersion; 0 until then.
    */
   int tdsVersion;
   int majorVersion;
   int minorVersion;
   public Ucs2CharsetHandler ucs2Codec;
   public CharsetHandler charsetHandler;
   public CharsetHandlerCache charsetCache;
   private String serverName;
   /**
    * Cleared to the empty string by createAuthenticator for native and Kerberos logins.
    */
   private String password;
   public TdsDataReader activeInput;
   public TdsTokenReader pendingRequest;
   /**
    * Passed to every TdsDataReader that createTdsSession makes.
    */
   int replyBufferSize;
   public int maxStatementBufferLength;
   String codePageOverride;
   Authenticator authenticator;
   BufferPool bufferPool;
   /**
    * 4096 when the constructor receives 0, with defaultPacketSize set; setPacketSize keeps it in
    * step with the channel.
    */
   public int packetSize;
   public boolean defaultPacketSize;
   public BaseConnection connection;
   /**
    * Read and written only through the synchronized accessors, under this object's monitor.
    */
   private TdsStatement eventListener = null;
   public boolean implicitTransactionsOn;
   public long transactionId;
   public boolean transactionControl = false;
   /**
    * Grow-only buffer handed out by ensureScratchBuffer; null until first use.
    */
   private byte[] scratchBuffer;
   /** longDataCacheSize: the kilobytes of a long value kept in memory, the rest spills to a file; -1 streams long columns. */
   public int lobFetchSize;

   /**
    * Fails with SQLState 08001 on any connect or negotiation problem. Order matters: ucs2Codec
    * must exist before any TdsPacketWriter or TdsDataReader is built, since both take it. The
    * authenticator is made only once the final host and port are known.
    */
   public TdsConnection(String server, String portText, String password, String authenticationMethod, String encryptionMethod, int replyBufferSize, int packetSize, int maxStatementBufferLength, String codePageOverride, ConnectionProperties properties, ErrorSink driverContext, ErrorFactory errorFactory, BaseConnection connection) throws SQLException {
      this.connection = connection;
      this.maxStatementBufferLength = maxStatementBufferLength;
      this.codePageOverride = codePageOverride;
      this.charsetCache = new CharsetHandlerCache(10, connection.getCharsetProvider());
      this.ucs2Codec = null;
      this.charsetHandler = null;
      this.errorFactory = errorFactory;
      this.driverContext = driverContext;
      String host = server;
      String portValue = portText;
      this.password = password;
      this.replyBufferSize = replyBufferSize;
      this.implicitTransactionsOn = false;
      this.transactionId = 0L;
      this.transactionControl = false;
      // A packet size of 0 selects the 4096 default and records that the default was used.
      if (packetSize == 0) {
         this.defaultPacketSize = true;
         this.packetSize = 4096;
      } else {
         this.defaultPacketSize = false;
         this.packetSize = packetSize;
      }

      this.tdsVersion = 0;

      try {
         // A server written as host\instance gets its TCP port from lookupTcpPort, which replaces
         // the given port text; instance stays null without a backslash and is passed to TdsLogin
         // either way.
         int separator = host.indexOf('\\');
         String instance = null;
         if (separator != -1) {
            String hostPart = host.substring(0, separator);
            instance = host.substring(separator + 1);
            portValue = this.lookupTcpPort(hostPart, instance);
            host = hostPart;
         }

         // A non-numeric port makes parseInt throw NumberFormatException, which the outer catch
         // turns into error 6001.
         this.socket = TdsSocketFactory.createSocket(host, Integer.parseInt(portValue), properties.getSocketOptions());
         TdsSocketFactory.configureSocket(this.socket, properties.getSocketOptions(), 65536, 0);
         this.bufferPool = new BufferPool();
         // The UCS2 handler comes from the same cache as other charsets and is initialized once
         // here.
         this.ucs2Codec = (Ucs2CharsetHandler)this.lookupCharsetHandler("UCS2");
         this.ucs2Codec.initialize();
         // Only these three names, matched without case, enter the TLS path; any other non-empty
         // value except noEncryption is refused in the else branch.
         if (encryptionMethod != null && (encryptionMethod.equalsIgnoreCase("requestSSL") || encryptionMethod.equalsIgnoreCase("SSL") || encryptionMethod.equalsIgnoreCase("LoginSSL"))) {
            String upperMethod = encryptionMethod.toUpperCase();
            int requireSsl;
            // SSL and LoginSSL set requireSsl, so a failed or declined negotiation is an error;
            // requestSSL leaves it 0 and falls back to plain TCP instead.
            if (!upperMethod.equalsIgnoreCase("SSL") && !upperMethod.equalsIgnoreCase("LoginSSL")) {
               requireSsl = 0;
            } else {
               requireSsl = 1;
            }

            // LoginSSL upper-cases to LOGINSSL, so encryptAll is false only for it; the flag picks
            // the byte 1 or 0 handed to TdsLogin.
            boolean encryptAll = upperMethod.startsWith("LOGIN") ? false : true;
            // Negotiation runs through the TdsSslSocket wrapper around the plain socket, and the
            // same wrapper is later given to createSecureSocket.
            TdsSslSocket sslSocket = new TdsSslSocket(this.socket);
            sslSocket.getInputStream();
            sslSocket.getOutputStream();
            this.tdsChannel = new TdsPacketWriter(sslSocket, this.ucs2Codec, false, false);
            TdsLogin preLogin = new TdsLogin(this, this.createTdsSession(), this.tdsChannel, (byte)(encryptAll ? 1 : 0), instance);

            try {
               // For requestSSL a failed negotiation is swallowed and the code goes on with
               // whatever encryptionLevel the TdsLogin holds.
               preLogin.negotiate(null);
            } catch (SQLException e) {
               if (requireSsl != 0) {
                  throw this.errorFactory.createException(7025, "08001");
               }
            }

            this.encryptionLevel = preLogin.encryptionLevel;
            // When encryption is required, a reported level of 2 is refused with error 7025.
            if (requireSsl != 0 && this.encryptionLevel == 2) {
               throw this.errorFactory.createException(7025, "08001");
            }

            if (this.encryptionLevel == 2) {
               // The server does not encrypt: reconnect over plain TCP.
               this.socket = TdsSocketFactory.createSocket(host, Integer.parseInt(portValue), properties.getSocketOptions());
               TdsSocketFactory.configureSocket(this.socket, properties.getSocketOptions(), 65536, 0);
               // Records mode 2 on the implementation connection after reconnecting without TLS.
               this.connection.impl.setEncryptionMode(2);
            } else {
               // Handshake reading and writing are switched on only around createSecureSocket,
               // which is given sslSocket, and switched off once it returns.
               sslSocket.setHandshakeReading(true);
               sslSocket.setHandshakeWriting(true);
               this.encryptedSocket = TdsSocketFactory.createSecureSocket(host, Integer.parseInt(portValue), sslSocket, false, null, properties.getSocketOptions());
               TdsSocketFactory.configureSocket(this.socket, properties.getSocketOptions(), 65536, 0);
               sslSocket.setHandshakeReading(false);
               sslSocket.setHandshakeWriting(false);
            }
         } else {
            // Without TLS only null, empty or noEncryption are accepted; for example, TLS fails
            // here with 7024.
            if (encryptionMethod != null && encryptionMethod.length() > 0 && !encryptionMethod.equalsIgnoreCase("noEncryption")) {
               throw this.errorFactory.createException(7024, "08001");
            }

            this.tdsChannel = new TdsPacketWriter(this.socket, this.ucs2Codec, false, false);
            // The plain path passes byte 2 to TdsLogin, unlike the 1 or 0 of the TLS path.
            TdsLogin preLogin = new TdsLogin(this, this.createTdsSession(), this.tdsChannel, (byte)2, instance);

            try {
               preLogin.negotiate(null);
            } catch (SQLException e) {
               // A failed plain negotiation is not fatal: a new TCP socket replaces the old one
               // and the connection goes ahead in mode 2.
               this.socket = TdsSocketFactory.createSocket(host, Integer.parseInt(portValue), properties.getSocketOptions());
               TdsSocketFactory.configureSocket(this.socket, properties.getSocketOptions(), 65536, 0);
               this.connection.impl.setEncryptionMode(2);
            }

            // A level of 3 from the server, when the caller asked for no encryption, ends with
            // error 7026.
            if (preLogin.encryptionLevel == 3 && (encryptionMethod == null || encryptionMethod.equalsIgnoreCase("noEncryption"))) {
               throw this.errorFactory.createException(7026, "08001");
            }
         }
      } catch (Exception e) {
         if (e instanceof SQLException) {
            throw (SQLException)e;
         }

         if (e instanceof DataException) {
            throw this.errorFactory.create(e, "08001");
         }

         throw this.errorFactory.createException(6001, new String[]{e.toString()}, "08001");
      }

      try {
         // host is the part before any backslash here; for example, host db1, port 1433 and
         // servicePrincipalName REALM give MSSQLSvc/db1:1433@REALM.
         String principal = "MSSQLSvc/" + host + ":" + portValue;
         String realm = ((SQLServerImplConnection)connection.impl).servicePrincipalName;
         if (realm != null) {
            principal = principal + "@" + realm;
         }

         // May be null when a password is set; see createAuthenticator.
         this.authenticator = this.createAuthenticator(authenticationMethod, principal, properties);
      } catch (DataException e) {
         throw this.errorFactory.create(e);
      }

      // The final channel replaces the negotiation one and uses the configured channel option.
      // Over plain TCP its last argument is always true; over TLS it follows bit 0 of
      // encryptionLevel.
      if (this.encryptedSocket == null) {
         this.tdsChannel = new TdsPacketWriter(this.socket, this.ucs2Codec, properties.getChannelOption(), true);
      } else {
         this.tdsChannel = new TdsPacketWriter(this.encryptedSocket, this.ucs2Codec, properties.getChannelOption(), (this.encryptionLevel & 1) == 0);
      }

      this.majorVersion = 0;
      this.minorVersion = 0;
      this.serverName = null;
      this.activeInput = null;
      this.pendingRequest = null;
   }

   /**
    * Both accessors synchronize on this TdsConnection, so a listener set on one thread is seen by
    * a reader on another.
    */
   public synchronized TdsStatement getEventListener() {
      return this.eventListener;
   }

   public synchronized void setEventListener(TdsStatement listener) {
      this.eventListener = listener;
   }

   // Queries UDP port 1434 of the host for the TCP port of the named instance.
   private final String lookupTcpPort(String host, String instance) throws SQLException {
      // The reply is read into a fixed 1024-byte buffer; DatagramSocket.receive truncates a longer
      // datagram.
      byte[] buffer = new byte[1024];
      DatagramSocket datagramSocket = null;

      byte[] response;
      try {
         datagramSocket = new DatagramSocket();
         InetAddress address = InetAddress.getByName(host);
         // The request holds the instance name bytes in the platform default charset, behind one
         // leading byte that is then set to 4.
         byte[] request = ("x" + instance).getBytes();
         request[0] = 4;
         datagramSocket.send(new DatagramPacket(request, request.length, address, 1434));
         // receive waits at most 1000 ms. A timeout, an unknown host or an I/O error becomes error
         // 7014 naming host and instance.
         datagramSocket.setSoTimeout(1000);
         DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
         datagramSocket.receive(packet);
         response = packet.getData();
      } catch (Exception e) {
         throw this.errorFactory.createException(7014, new String[]{host, instance, e.getMessage()}, "08001");
      } finally {
         // The datagram socket is closed on both success and failure.
         if (datagramSocket != null) {
            datagramSocket.close();
         }

      }

      // The first three reply bytes are skipped. The rest of the whole buffer, unused trailing
      // bytes included, is decoded with the default charset.
      String text = new String(response, 3, response.length - 3);
      int position = 0;

      // Skips past eight ';' characters (59 is the code of ';') and then looks for tcp; after
      // them. Example: for text a;b;c;d;e;f;g;h;tcp;1500; position lands on tcp; and the method
      // returns 1500.
      for(int field = 0; field < 8; ++field) {
         position = text.indexOf(59, position);
         ++position;
      }

      int tcpIndex = text.indexOf("tcp;", position);
      // A reply without tcp; after the eighth field is error 7014, with no arguments.
      if (tcpIndex == -1) {
         throw this.errorFactory.createException(7014);
      } else {
         tcpIndex += 4;
         int end = text.indexOf(59, tcpIndex);
         return text.substring(tcpIndex, end);
      }
   }

   /**
    * Uses encryptedSocket once TLS is set up, otherwise socket; readers made during construction
    * therefore always use the plain socket, because encryptedSocket is still null then.
    */
   public TdsDataReader createTdsSession() {
      return this.encryptedSocket == null ? new TdsDataReader(this, this.socket, this.replyBufferSize, this.ucs2Codec) : new TdsDataReader(this, this.encryptedSocket, this.replyBufferSize, this.ucs2Codec);
   }

   /**
    * Turns off the transaction flags, releases the channel's temp buffer, closes socket, then
    * disposes of and drops the authenticator. An exception from closing or disposal is rethrown
    * through errorFactory. tdsChannel must be non-null.
    */
   public void close() throws SQLException {
      this.implicitTransactionsOn = false;
      this.transactionControl = false;
      this.tdsChannel.releaseTempBuffer();

      try {
         this.socket.close();
         if (this.authenticator != null) {
            this.authenticator.dispose();
            this.authenticator = null;
         }

      } catch (Exception e) {
         throw this.errorFactory.create(e);
      }
   }

   public TdsPacketWriter getTdsChannel() {
      return this.tdsChannel;
   }

   /** Starts a new message of the given packet type on the channel. */
   public void startMessage(int packetType) {
      // Resetting first drops whatever the channel held before the new packet type is set.
      this.tdsChannel.reset();
      this.tdsChannel.packetType = packetType;
   }

   public void setChannelFlags(int flags) {
      this.tdsChannel.channelFlags = flags;
   }

   /**
    * Applies the same bit-0 test of encryptionLevel as the constructor, then stores size in
    * packetSize.
    */
   public void setPacketSize(int size) {
      this.tdsChannel.setPacketSize(size, (this.encryptionLevel & 1) == 0);
      this.packetSize = size;
   }

   /**
    * codePageOverride must be non-null, and a non-empty override is returned without reading
    * collation. Otherwise byte 4, read as 0 to 255, is a sort id. When it is 0, the LCID comes
    * from bytes 0 and 1 and the low 4 bits of byte 2. Example: bytes 09 04 00 with byte 4 zero
    * give LCID 0x0409 = 1033, which maps to 1252; byte 4 of -56 gives sort id 200 and VMMS932.
    */
   public String getCodePageName(byte[] collation) throws SQLException {
      String codePage = null;
      if (this.codePageOverride.length() > 0) {
         return this.codePageOverride;
      } else {
         if (collation[4] != 0) {
            codePage = this.lookupCodePage(collation[4] & 255);
         } else {
            int lcid = (collation[2] & 15) << 16 | (collation[1] & 255) << 8 | collation[0] & 255;
            codePage = this.lookupCodePageFromLcid(lcid);
         }

         return codePage;
      }
   }

   /**
    * Same decoding as getCodePageName but to Java charset names, and it ignores codePageOverride;
    * for example, LCID 1041 gives MS932.
    */
   public String getJavaCharsetName(byte[] collation) throws SQLException {
      String charsetName = null;
      if (collation[4] != 0) {
         charsetName = this.lookupJavaCharset(collation[4] & 255);
      } else {
         int lcid = (collation[2] & 15) << 16 | (collation[1] & 255) << 8 | collation[0] & 255;
         charsetName = this.lookupJavaCharsetFromLcid(lcid);
      }

      return charsetName;
   }

   /**
    * Keep its case groups in step with lookupJavaCharset, which maps the same sort ids; for
    * example, 52 gives 1252 here and windows-1252 there. An unlisted id such as 100 is error 7015
    * carrying the id.
    */
   final String lookupCodePage(int sortId) throws SQLException {
      String codePage = null;
      switch(sortId) {
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
         codePage = "437";
         break;
      case 40:
      case 41:
      case 42:
      case 43:
      case 44:
      case 49:
      case 55:
      case 56:
      case 57:
      case 58:
      case 59:
      case 60:
      case 61:
         codePage = "850";
         break;
      case 50:
      case 51:
      case 52:
      case 53:
      case 54:
      case 71:
      case 72:
      case 73:
      case 74:
      case 75:
      case 183:
      case 184:
      case 185:
      case 186:
      case 210:
      case 211:
      case 212:
      case 213:
      case 214:
      case 215:
      case 216:
      case 217:
         codePage = "1252";
         break;
      case 80:
      case 81:
      case 82:
      case 83:
      case 84:
      case 85:
      case 86:
      case 87:
      case 88:
      case 89:
      case 90:
      case 91:
      case 92:
      case 93:
      case 94:
      case 95:
      case 96:
      case 97:
      case 98:
         codePage = "1250";
         break;
      case 104:
      case 105:
      case 106:
      case 107:
      case 108:
         codePage = "1251";
         break;
      case 112:
      case 113:
      case 114:
      case 120:
      case 121:
      case 124:
         codePage = "1253";
         break;
      case 128:
      case 129:
      case 130:
         codePage = "1254";
         break;
      case 136:
      case 137:
      case 138:
         codePage = "1255";
         break;
      case 144:
      case 145:
      case 146:
         codePage = "1256";
         break;
      case 152:
      case 153:
      case 154:
      case 155:
      case 156:
      case 157:
      case 158:
      case 159:
      case 160:
         codePage = "1257";
         break;
      case 192:
      case 193:
      case 200:
         codePage = "VMMS932";
         break;
      case 194:
      case 195:
      case 201:
         codePage = "949";
         break;
      case 196:
      case 197:
      case 202:
         codePage = "VM_MS950";
         break;
      case 198:
      case 199:
      case 203:
         codePage = "VM_MS936";
         break;
      case 204:
      case 205:
      case 206:
         codePage = "874";
         break;
      default:
         throw this.errorFactory.createException(7015, new String[]{String.valueOf(sortId)});
      }

      return codePage;
   }

   /**
    * Java charset counterpart of lookupCodePage with identical case groups; sort ids 192, 193 and
    * 200 give Shift_JIS here but VMMS932 there.
    */
   final String lookupJavaCharset(int sortId) throws SQLException {
      String charsetName = null;
      switch(sortId) {
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
         charsetName = "IBM437";
         break;
      case 40:
      case 41:
      case 42:
      case 43:
      case 44:
      case 49:
      case 55:
      case 56:
      case 57:
      case 58:
      case 59:
      case 60:
      case 61:
         charsetName = "IBM850";
         break;
      case 50:
      case 51:
      case 52:
      case 53:
      case 54:
      case 71:
      case 72:
      case 73:
      case 74:
      case 75:
      case 183:
      case 184:
      case 185:
      case 186:
      case 210:
      case 211:
      case 212:
      case 213:
      case 214:
      case 215:
      case 216:
      case 217:
         charsetName = "windows-1252";
         break;
      case 80:
      case 81:
      case 82:
      case 83:
      case 84:
      case 85:
      case 86:
      case 87:
      case 88:
      case 89:
      case 90:
      case 91:
      case 92:
      case 93:
      case 94:
      case 95:
      case 96:
      case 97:
      case 98:
         charsetName = "windows-1250";
         break;
      case 104:
      case 105:
      case 106:
      case 107:
      case 108:
         charsetName = "windows-1251";
         break;
      case 112:
      case 113:
      case 114:
      case 120:
      case 121:
      case 124:
         charsetName = "windows-1253";
         break;
      case 128:
      case 129:
      case 130:
         charsetName = "windows-1254";
         break;
      case 136:
      case 137:
      case 138:
         charsetName = "windows-1255";
         break;
      case 144:
      case 145:
      case 146:
         charsetName = "windows-1256";
         break;
      case 152:
      case 153:
      case 154:
      case 155:
      case 156:
      case 157:
      case 158:
      case 159:
      case 160:
         charsetName = "windows-1257";
         break;
      case 192:
      case 193:
      case 200:
         charsetName = "Shift_JIS";
         break;
      case 194:
      case 195:
      case 201:
         charsetName = "EUC_KR";
         break;
      case 196:
      case 197:
      case 202:
         charsetName = "Big5";
         break;
      case 198:
      case 199:
      case 203:
         charsetName = "GBK";
         break;
      case 204:
      case 205:
      case 206:
         charsetName = "MS874";
         break;
      default:
         throw this.errorFactory.createException(7015, new String[]{String.valueOf(sortId)});
      }

      return charsetName;
   }

   /**
    * Maps a 20-bit LCID, as built in getCodePageName, to a code page name; for example, 66567 is
    * 0x10407, from bytes 07 04 01, and maps to 1252. Unlisted values such as 1024 raise 7010 with
    * the LCID. Keep the groups in step with lookupJavaCharsetFromLcid.
    */
   final String lookupCodePageFromLcid(int lcid) throws SQLException {
      String codePage = null;
      switch(lcid) {
      case 1025:
      case 1056:
      case 1065:
      case 2049:
      case 3073:
      case 4097:
      case 5121:
      case 6145:
      case 7169:
      case 8193:
      case 9217:
      case 10241:
      case 11265:
      case 12289:
      case 13313:
      case 14337:
      case 15361:
      case 16385:
         codePage = "1256";
         break;
      case 1026:
      case 1049:
      case 1058:
      case 1059:
      case 1071:
      case 2074:
      case 3098:
         codePage = "1251";
         break;
      case 1027:
      case 1030:
      case 1031:
      case 1033:
      case 1034:
      case 1035:
      case 1036:
      case 1039:
      case 1040:
      case 1043:
      case 1044:
      case 1046:
      case 1053:
      case 1057:
      case 1069:
      case 1080:
      case 2055:
      case 2057:
      case 2058:
      case 2060:
      case 2064:
      case 2067:
      case 2068:
      case 2070:
      case 3079:
      case 3081:
      case 3082:
      case 3084:
      case 4103:
      case 4105:
      case 4106:
      case 4108:
      case 5127:
      case 5129:
      case 5130:
      case 5132:
      case 6153:
      case 6154:
      case 7178:
      case 7717:
      case 8201:
      case 8202:
      case 9225:
      case 9226:
      case 10250:
      case 11274:
      case 12298:
      case 13322:
      case 14346:
      case 15370:
      case 16394:
      case 66567:
      case 66615:
         codePage = "1252";
         break;
      case 1028:
      case 3076:
      case 197636:
         codePage = "VM_MS950";
         break;
      case 1029:
      case 1038:
      case 1045:
      case 1048:
      case 1050:
      case 1051:
      case 1052:
      case 1060:
      case 66574:
         codePage = "1250";
         break;
      case 1032:
         codePage = "1253";
         break;
      case 1037:
         codePage = "1255";
         break;
      case 1041:
      case 66577:
         codePage = "VMMS932";
         break;
      case 1042:
      case 66578:
         codePage = "949";
         break;
      case 1054:
         codePage = "874";
         break;
      case 1055:
         codePage = "1254";
         break;
      case 1061:
      case 1062:
      case 1063:
      case 2087:
         codePage = "1257";
         break;
      case 1066:
         codePage = "1258";
         break;
      case 2052:
      case 4100:
      case 133124:
         codePage = "VM_MS936";
         break;
      default:
         throw this.errorFactory.createException(7010, new String[]{String.valueOf(lcid)});
      }

      return codePage;
   }

   /**
    * Same LCIDs as lookupCodePageFromLcid, returning Java charset names; for example, 1042 gives
    * EUC_KR and 2052 gives GBK.
    */
   final String lookupJavaCharsetFromLcid(int lcid) throws SQLException {
      String charsetName = null;
      switch(lcid) {
      case 1025:
      case 1056:
      case 1065:
      case 2049:
      case 3073:
      case 4097:
      case 5121:
      case 6145:
      case 7169:
      case 8193:
      case 9217:
      case 10241:
      case 11265:
      case 12289:
      case 13313:
      case 14337:
      case 15361:
      case 16385:
         charsetName = "windows-1256";
         break;
      case 1026:
      case 1049:
      case 1058:
      case 1059:
      case 1071:
      case 2074:
      case 3098:
         charsetName = "windows-1251";
         break;
      case 1027:
      case 1030:
      case 1031:
      case 1033:
      case 1034:
      case 1035:
      case 1036:
      case 1039:
      case 1040:
      case 1043:
      case 1044:
      case 1046:
      case 1053:
      case 1057:
      case 1069:
      case 1080:
      case 2055:
      case 2057:
      case 2058:
      case 2060:
      case 2064:
      case 2067:
      case 2068:
      case 2070:
      case 3079:
      case 3081:
      case 3082:
      case 3084:
      case 4103:
      case 4105:
      case 4106:
      case 4108:
      case 5127:
      case 5129:
      case 5130:
      case 5132:
      case 6153:
      case 6154:
      case 7178:
      case 7717:
      case 8201:
      case 8202:
      case 9225:
      case 9226:
      case 10250:
      case 11274:
      case 12298:
      case 13322:
      case 14346:
      case 15370:
      case 16394:
      case 66567:
      case 66615:
         charsetName = "windows-1252";
         break;
      case 1028:
      case 3076:
      case 197636:
         charsetName = "Big5";
         break;
      case 1029:
      case 1038:
      case 1045:
      case 1048:
      case 1050:
      case 1051:
      case 1052:
      case 1060:
      case 66574:
         charsetName = "windows-1250";
         break;
      case 1032:
         charsetName = "windows-1253";
         break;
      case 1037:
         charsetName = "windows-1255";
         break;
      case 1041:
      case 66577:
         charsetName = "MS932";
         break;
      case 1042:
      case 66578:
         charsetName = "EUC_KR";
         break;
      case 1054:
         charsetName = "MS874";
         break;
      case 1055:
         charsetName = "windows-1254";
         break;
      case 1061:
      case 1062:
      case 1063:
      case 2087:
         charsetName = "windows-1257";
         break;
      case 1066:
         charsetName = "windows-1258";
         break;
      case 2052:
      case 4100:
      case 133124:
         charsetName = "GBK";
         break;
      default:
         throw this.errorFactory.createException(7010, new String[]{String.valueOf(lcid)});
      }

      return charsetName;
   }

   /**
    * Any DataException from the cache propagates; setCharset turns it into a SQLException.
    */
   public CharsetHandler lookupCharsetHandler(String name) throws DataException {
      return this.charsetCache.getHandler(name);
   }

   /**
    * Empties the cache; ucs2Codec and charsetHandler keep the handlers they already reference.
    */
   public void clearCharsetCache() {
      this.charsetCache.reset();
   }

   public byte[] getCollation() {
      return this.collation;
   }

   public void setCollation(byte[] collation) {
      this.collation = collation;
   }

   /**
    * An unknown sort id or LCID fails with 7015 or 7010 before any handler lookup.
    */
   public void setCodePageFromBytes(byte[] collation) throws SQLException {
      this.setCharset(this.getCodePageName(collation));
   }

   /**
    * A non-empty codePageOverride replaces even an explicit name, so charsetHandler then always
    * follows the override.
    */
   public void setCharset(String name) throws SQLException {
      if (this.codePageOverride.length() > 0) {
         name = this.codePageOverride;
      }

      try {
         this.charsetHandler = this.lookupCharsetHandler(name);
      } catch (DataException e) {
         throw this.errorFactory.create(e);
      }
   }

   public int getTdsVersion() {
      return this.tdsVersion;
   }

   /**
    * Maps six exact values to ordinals 1 to 6 for getTdsVersion; any other value goes to
    * Assertions.check with false and leaves tdsVersion unchanged.
    */
   public void setTdsVersion(int version) {
      if (version == 117440512) {
         this.tdsVersion = 1;
      } else if (version == 117506048) {
         this.tdsVersion = 2;
      } else if (version == 1913192450) {
         this.tdsVersion = 3;
      } else if (version == 1930035203) {
         this.tdsVersion = 4;
      } else if (version == 1930100739) {
         this.tdsVersion = 5;
      } else if (version == 1946157060) {
         this.tdsVersion = 6;
      } else {
         Assertions.check("The server is using an unknown TDS version.", false);
      }

   }

   public int getMajorVersion() {
      return this.majorVersion;
   }

   /**
    * Masks with 255 so the byte is read unsigned; for example, (byte)-1 stores 255.
    * setMinorVersion does the same.
    */
   public void setMajorVersion(byte version) {
      this.majorVersion = version & 255;
   }

   public int getMinorVersion() {
      return this.minorVersion;
   }

   public void setMinorVersion(byte version) {
      this.minorVersion = version & 255;
   }

   /**
    * Besides storing the name, hands the same string to connection.setCurrentCatalog.
    */
   public void setServerName(String name) {
      this.serverName = name;
      this.connection.setCurrentCatalog(name);
   }

   public String getServerName() {
      return this.serverName;
   }

   public String getPassword() {
      return this.password;
   }

   /**
    * InetAddress.toString gives hostname/literal, possibly with an empty hostname, so the text
    * after the first slash is the numeric address; with no socket the result is empty.
    */
   public String getLocalHostAddress() {
      if (this.socket != null) {
         String address = this.socket.getLocalAddress().toString();
         int slash = address.indexOf('/');
         return address.substring(slash + 1);
      } else {
         return "";
      }
   }

   /**
    * Same slash trimming as getLocalHostAddress, applied to the remote address.
    */
   public String getRemoteHostAddress() {
      if (this.socket != null) {
         String address = this.socket.getInetAddress().toString();
         int slash = address.indexOf('/');
         return address.substring(slash + 1);
      } else {
         return "";
      }
   }

   /**
    * Delegates to authenticator, which createAuthenticator leaves null for password logins; a
    * DataException becomes a SQLException.
    */
   public byte[] generateAuthToken(byte[] token) throws SQLException {
      try {
         return this.authenticator.generateToken(token);
      } catch (DataException e) {
         throw this.errorFactory.create(e);
      }
   }

   /**
    * Buffers added here are the ones acquireBuffer may hand back.
    */
   public void releaseBuffer(byte[] buffer) {
      this.bufferPool.addBuffer(buffer);
   }

   /**
    * Only the last pooled buffer is tried. It is removed and returned if long enough, possibly
    * longer than asked and with old contents; otherwise it is dropped and a new array of exactly
    * minimumLength is made. Example: with one 512-byte buffer pooled, a request for 1024 empties
    * the pool and returns a new 1024-byte array.
    */
   public byte[] acquireBuffer(int minimumLength) {
      byte[] buffer = null;
      int size = this.bufferPool.size();
      if (size > 0) {
         buffer = this.bufferPool.remove(size - 1);
         if (buffer.length >= minimumLength) {
            return buffer;
         }
      }

      buffer = new byte[minimumLength];
      return buffer;
   }

   // Splits a "domain\\user" login into user and domain unless a DOMAIN property is set.
   private final Object[] extractCredentials(ConnectionProperties properties) {
      char[] user = properties.getUser();
      String domain = properties.getProperty("DOMAIN");
      if ((domain == null || domain.length() == 0) && user != null) {
         for(int index = 0; index < user.length; ++index) {
            if (user[index] == '\\') {
               domain = new String(user, 0, index);
               char[] userOnly = new char[user.length - index - 1];

               for(int copyIndex = 0; copyIndex < userOnly.length; ++copyIndex) {
                  userOnly[copyIndex] = user[index + 1 + copyIndex];
               }

               for(int clearIndex = 0; clearIndex < user.length; ++clearIndex) {
                  user[clearIndex] = ' ';
               }

               user = userOnly;
               break;
            }
         }
      }

      return new Object[]{user, domain};
   }

   /**
    * method must be non-null. Order matters: ntlm, kerberos, ntlmjava and ntlm2java are chosen
    * whatever the password; after that a non-empty password means no authenticator (null). Only
    * then do type2, type4 and the platform default apply. Example: type2 with a non-empty password
    * returns null, while none or UserIdPassword without a password is error 7022.
    */
   private final Authenticator createAuthenticator(String method, String principal, ConnectionProperties properties) throws DataException, SQLException {
      if (method.equalsIgnoreCase("ntlm")) {
         // NTLM with explicit credentials needs a user and a password of length at least 1;
         // otherwise the native authenticator is used and the stored password cleared.
         if (properties.getUser() != null && properties.getUser().length >= 1 && properties.getPassword() != null && properties.getPassword().length >= 1) {
            Object[] credentials = this.extractCredentials(properties);
            char[] user = (char[])credentials[0];
            String domain = (String)credentials[1];
            return AuthenticatorFactory.createNtlmAuthenticator(principal, this.connection.getNativeAuthContext(), user, properties.getPassword(), domain);
         } else {
            this.password = "";
            return AuthenticatorFactory.createNativeAuthenticator(principal, this.connection.getNativeAuthContext());
         }
      } else if (method.equalsIgnoreCase("kerberos")) {
         this.password = "";
         return AuthenticatorFactory.createKerberosAuthenticator(principal);
      } else if (method.equalsIgnoreCase("ntlmjava") || method.equalsIgnoreCase("ntlm2java")) {
         Object[] credentials = this.extractCredentials(properties);
         char[] user = (char[])credentials[0];
         String domain = (String)credentials[1];
         boolean useNtlm2 = false;
         if (method.equalsIgnoreCase("ntlm2java")) {
            useNtlm2 = true;
         }

         return AuthenticatorFactory.createJavaNtlmAuthenticator(user, properties.getPassword(), domain, useNtlm2);
      } else if (this.password != null && this.password.length() > 0) {
         return null;
      } else if (method.equalsIgnoreCase("type2")) {
         return AuthenticatorFactory.createNativeAuthenticator(principal, this.connection.getNativeAuthContext());
      } else if (method.equalsIgnoreCase("type4")) {
         return AuthenticatorFactory.createKerberosAuthenticator(principal);
      } else if (!method.equalsIgnoreCase("none") && !method.equalsIgnoreCase("UserIdPassword")) {
         // Any other method name falls to the platform default: on Windows the native
         // authenticator, or Kerberos if creating it throws DataException; elsewhere Kerberos.
         if (System.getProperty("os.name").startsWith("Windows")) {
            try {
               return AuthenticatorFactory.createNativeAuthenticator(principal, this.connection.getNativeAuthContext());
            } catch (DataException e) {
               return AuthenticatorFactory.createKerberosAuthenticator(principal);
            }
         } else {
            return AuthenticatorFactory.createKerberosAuthenticator(principal);
         }
      } else {
         throw this.errorFactory.createException(7022);
      }
   }

   /**
    * Grow-only: the same array is returned while it is long enough; otherwise it is replaced
    * without copying, so data kept in it is lost when a larger minimum is asked.
    */
   public byte[] ensureScratchBuffer(int minimumLength) {
      if (this.scratchBuffer == null || this.scratchBuffer.length < minimumLength) {
         this.scratchBuffer = new byte[minimumLength];
      }

      return this.scratchBuffer;
   }
}
