/*
 * Parses the token stream of a SQL Server TDS reply. readToken pulls one token byte and
 * dispatchToken routes it to the readers for column metadata, rows, errors and infos, environment
 * changes and DONE tokens. readTokens, readResponse and drainResponse loop over dispatchToken
 * under a numeric state that tells each reader whether to consume a token, push it back or drain
 * rows. Metadata builds ParameterValue arrays kept per column set; readRow then finds each row,
 * fetchColumn passes this reader to each column's ResultHandler, and readColumnValue and
 * readLobValue decode single values into sinks. Shared fields (state, resultState, updateCount,
 * pendingError, currentColumn, the null bitmap) carry progress between calls, so a row's columns
 * must be consumed in order before the next token is read.
 */
package com.obvivio.jdbc.sqlserver.tds;

import com.obvivio.jdbc.sqlserver.BigIntData;
import com.obvivio.jdbc.sqlserver.VariantLongData;
import com.obvivio.jdbc.sqlserver.IntegerData;
import com.obvivio.jdbc.sqlserver.VariantIntData;
import com.obvivio.jdbc.sqlserver.CollatedCharData;
import com.obvivio.jdbc.sqlserver.SQLServerLongCharData;
import com.obvivio.jdbc.sqlserver.ResultHandler;
import com.obvivio.jdbc.sqlserver.ColumnSource;
import com.obvivio.jdbc.sqlserver.DateData;
import com.obvivio.jdbc.sqlserver.DateTimeData;
import com.obvivio.jdbc.sqlserver.VariableBytesData;
import com.obvivio.jdbc.sqlserver.DateTimeValue2;
import com.obvivio.jdbc.sqlserver.DecimalValue;
import com.obvivio.jdbc.sqlserver.DoubleValue;
import com.obvivio.jdbc.sqlserver.FixedBinaryData;
import com.obvivio.jdbc.sqlserver.FixedEightByteData;
import com.obvivio.jdbc.sqlserver.FixedFourByteData;
import com.obvivio.jdbc.sqlserver.FloatValue;
import com.obvivio.jdbc.sqlserver.GuidData;
import com.obvivio.jdbc.sqlserver.IntValue;
import com.obvivio.jdbc.sqlserver.LobValue;
import com.obvivio.jdbc.sqlserver.LongTextData;
import com.obvivio.jdbc.sqlserver.LargeBinaryData;
import com.obvivio.jdbc.sqlserver.CharData;
import com.obvivio.jdbc.sqlserver.LongBinaryData;
import com.obvivio.jdbc.sqlserver.CharColumnData;
import com.obvivio.jdbc.sqlserver.NullableIntData;
import com.obvivio.jdbc.sqlserver.ParameterValue;
import com.obvivio.jdbc.sqlserver.RealData;
import com.obvivio.jdbc.sqlserver.FloatData;
import com.obvivio.jdbc.sqlserver.SQLServerImplConnection;
import com.obvivio.jdbc.sqlserver.VarLenIntData;
import com.obvivio.jdbc.sqlserver.SmallDateTimeData;
import com.obvivio.jdbc.sqlserver.SmallIntData;
import com.obvivio.jdbc.sqlserver.SmallMoneyColumnData;
import com.obvivio.jdbc.sqlserver.SmallMoneyVariantData;
import com.obvivio.jdbc.sqlserver.SQLServerVariantData;
import com.obvivio.jdbc.sqlserver.TdsDataReader;
import com.obvivio.jdbc.sqlserver.MoneyColumnData;
import com.obvivio.jdbc.sqlserver.TdsPacketWriter;
import com.obvivio.jdbc.sqlserver.TdsStatement;
import com.obvivio.jdbc.sqlserver.TextData;
import com.obvivio.jdbc.sqlserver.TimeData;
import com.obvivio.jdbc.sqlserver.TinyIntData;
import com.obvivio.jdbc.sqlserver.VarBinaryData;
import com.obvivio.jdbc.sqlserver.SQLServerCharData;
import com.obvivio.jdbc.sqlserver.VariantData;
import com.obvivio.jdbc.sqlserver.VariantDataValue;
import com.obvivio.jdbc.sqlserverbase.AltValueSink;
import com.obvivio.jdbc.sqlserverbase.ColumnMetadata;
import com.obvivio.jdbc.sqlserverbase.ColumnSet;
import com.obvivio.jdbc.sqlserverbase.SqlServerConnectionBase;
import com.obvivio.jdbc.sqlserverbase.ConnectionProperties;
import com.obvivio.jdbc.sqlserverbase.ErrorFactory;
import com.obvivio.jdbc.sqlserverbase.ErrorSink;
import com.obvivio.jdbc.sqlserverbase.ValueSink;
import com.obvivio.sqlserverutil.Assertions;
import com.obvivio.sqlserverutil.ChunkedBuffer;
import com.obvivio.sqlserverutil.DataException;
import com.obvivio.sqlserverutil.DecimalHolder;
import com.obvivio.sqlserverutil.StreamConverter;
import com.obvivio.sqlserverutil.TableNameList;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Hashtable;

/**
 * Subclasses implement processResult, which execute(TdsStatement, ErrorSink) delegates to, and may
 * override shouldContinue and onBatchEnd; here those always continue and do nothing.
 */
public abstract class TdsTokenReader {

	private static String footprint = "$Revision: #10 $";

	/**
	 * Reading mode set by readTokens, readResponse and drainResponse; dispatchToken, readDone and
	 * readInfo test it for the values 1 to 5 to choose whether a token is consumed, pushed back,
	 * or followed by draining rows.
	 */
	protected int state;
	/**
	 * Holds state while drainRows runs, because readRow calls readTokens(2), which overwrites
	 * state; readTokens also checks it for 5 so a count seen while draining leaves resultState at
	 * 3.
	 */
	int savedState = 0;
	public TdsConnection conn;
	public boolean moreResults;
	public TdsSessionInfo parentStatement;
	protected int packetType;

	/**
	 * 0 after a reset, 2 while a result set's rows are open, 3 when a DONE delivered an update
	 * count, 1 once the reply is exhausted; execute and drainIfPending loop until it is 1.
	 */
	protected int resultState;
	/**
	 * Rows read from the current result since its metadata or first row; readRow uses a nonzero
	 * value to know the previous row may still hold unread columns.
	 */
	protected int batchCount;
	/**
	 * -1 means no count; readDone stores a DONE's row count here, cast to int when the count is
	 * the 8-byte form.
	 */
	protected int updateCount;
	public int returnStatus;
	protected boolean returnStatusSeen;

	protected ColumnSet columnSet;
	/**
	 * Column sets keyed by the ALTMETADATA id, with DEFAULT_KEY for the main result; columnArrays
	 * holds the matching ParameterValue arrays under the same keys, and selectColumnSet switches
	 * both together.
	 */
	protected Hashtable columnSets;
	public ParameterValue[] columns;
	protected Hashtable columnArrays;
	/**
	 * Tracks ALTROW handling in readRow: IDLE for plain rows, AWAITING_ROW after an ALTROW was
	 * pushed back, IN_ROW once readAltRow picked its column set, SKIPPING after the alternate row
	 * was read so the next row token ends the batch.
	 */
	private int sequenceState;

	private static int STATE_IDLE = 0;
	private static int STATE_AWAITING_ROW = 1;
	private static int STATE_IN_ROW = 2;
	private static int STATE_SKIPPING = 3;

	/**
	 * Zero-based index of the next column of the current row to read; equals columns.length once
	 * the row is fully consumed.
	 */
	public int currentColumn;

	/**
	 * Errors from ERROR tokens and some INFO tokens are chained onto this and thrown once by
	 * readTokens or readResponse, after reading stops.
	 */
	protected SQLException pendingError;
	public TdsDataReader input;
	public TdsPacketWriter output;
	/**
	 * Set when readRow meets a non-row token or end of data, so drainRows does not loop again over
	 * the same result.
	 */
	private boolean rowsEnded;
	protected TableNameList tableNameList;
	/**
	 * -1 until hasLobColumns counts the columns that have an outputValue; after the first count
	 * the value is kept.
	 */
	private int lobColumnCount = -1;

	/**
	 * Output text of bytesToDecimal, filled from index 41 toward 0.
	 */
	private char[] charBuffer;
	/**
	 * Base 2^24 limbs of the magnitude being converted by bytesToDecimal; six limbs cover up to 18
	 * bytes.
	 */
	private int[] digitBuffer;
	/**
	 * One bit per column of an NBCROW row: bit (i & 7) of byte i >> 3 is set when column i is
	 * NULL; hasNullBitmap says whether the current row carries one.
	 */
	public byte[] nullBitmap;
	private int bitmapLength;
	public boolean hasNullBitmap;
	/**
	 * Per-size reusable buffers handed out by getScratchBytes for sizes 1 to 16.
	 */
	private byte[] scratch1;
	private byte[] scratch2;
	private byte[] scratch3;
	private byte[] scratch4;
	private byte[] scratch5;
	private byte[] scratch6;
	private byte[] scratch7;
	private byte[] scratch8;
	private byte[] scratch9;
	private byte[] scratch10;
	private byte[] scratch11;
	private byte[] scratch12;
	private byte[] scratch13;
	private byte[] scratch14;
	private byte[] scratch15;
	private byte[] scratch16;
	/**
	 * Last byte returned by readToken; drainResponse and claimConnection check it for ROW or
	 * NBCROW to know a row may be half read.
	 */
	public byte currentToken = (byte)0;
	public boolean resultSetStarted = false;
	/**
	 * Key of the main result's column set in columnSets and columnArrays.
	 */
	static final Integer DEFAULT_KEY = new Integer(0);
	public boolean attentionSent = false;
	/**
	 * The ERROR and INFO token bytes as named by getTokenName; in state 1 dispatchToken keeps
	 * reading after metadata only when readMatching(1, TOKEN_FILTER) reports a match.
	 */
	private byte[] TOKEN_FILTER = new byte[] { ((byte)170), ((byte)171) };
	/**
	 * Checked by readToken, which clears it and throws a cancel error; drainRows and
	 * claimConnection clear it beforehand.
	 */
	public boolean cancelRequested;

	/**
	 * Starts with no result (resultState 0, updateCount -1), empty column set tables and an empty
	 * table name list; columns stays null until metadata is read.
	 */
	public TdsTokenReader(TdsConnection connection, TdsDataReader reader, TdsPacketWriter writer, int packetType) {
		this.conn = connection;
		this.input = reader;
		this.output = writer;
		this.packetType = packetType;
		resultState = 0;
		updateCount = -1;
		batchCount = 0;
		columnSets = new Hashtable<>();
		columnArrays = new Hashtable<>();
		sequenceState = STATE_IDLE;
		pendingError = null;
		currentColumn = 0;
		rowsEnded = false;
		tableNameList = new TableNameList();
	}

	/**
	 * Releases each column's outputValue. The loop also runs while lobColumnCount is still -1,
	 * before hasLobColumns has counted; only a count of 0 skips it.
	 */
	public void closeLobColumns() throws SQLException {
		// the metadata may not have been read yet, so the column array might not be valid
		if (lobColumnCount != 0 && columns != null) {
			for (int i = 0; i < columns.length; i++) {
				ParameterValue column = columns[i];
				if (column.outputValue != null) {
					column.outputValue.release();
				}
			}
		}
	}

	/**
	 * Requires columns to be set. Counts the columns with an outputValue (the max, text, ntext,
	 * image and xml kinds built in readColumnMetadata) on the first call only and keeps that count
	 * in lobColumnCount for later calls.
	 */
	public boolean hasLobColumns() {
		if (lobColumnCount == -1) {
			lobColumnCount = 0;
			for (int i = 0; i < columns.length; i++) {
				if (columns[i].outputValue != null) {
					lobColumnCount++;
				}
			}
		}

		if (lobColumnCount > 0)
			return true;
		else
			return false;
	}

	/**
	 * Reads response tokens until end of data or a final DONE; a read failure is thrown. In
	 * returnValue[0], -1 means nothing was seen, 0 means a RETURNSTATUS token arrived, and any other
	 * value is the count from a DONE. Returns true only when it stays -1.
	 */
	public boolean readResponse(int[] returnValue, ErrorSink errors) throws SQLException {
		returnValue[0] = -1;
		pendingError = null;
		this.updateCount = -1;

		// In state 1 metadata is read in full and DONE tokens with a count store it in updateCount
		// through readDone.
		state = 1;

		byte token;
		int status;

		boolean done = false;
		// The loop ignores dispatchToken's result; it ends only at the end-of-data byte 0 or at
		// one of the two breaks for DONEPROC and DONEINPROC below.
		while (!done) {
			token = readToken();

			if (token == 0) {
				break;
			}

			// For DONEINPROC and DONEPROC the status is peeked and pushed back, so dispatchToken
			// reads the full token afterwards. A status with any bit above 0x7f set, or a status
			// of 0, ends the reply here, and status 0 also discards the rest of the input through
			// reset; any other status falls through to the common dispatch below.
			if ((token == ((byte)255)) || (token == ((byte)254))) {
				try {
					status = input.readUnsignedShortLE();
					input.unreadShort(status);

					if ((status & ~0x7f) != 0) {
						dispatchToken(token, errors);
						break;
					}
					else if (status == 0) {
						dispatchToken(token, errors);
						input.reset();
						break;
					}
				} catch (DataException e) {
					throw conn.errorFactory.create(e);
				}
			}
			dispatchToken(token, errors);

			// Only the first RETURNSTATUS or count is recorded: once returnValue[0] has left -1,
			// later tokens do not change it.
			if (token == ((byte)121)) { // RETURNSTATUS
				if (returnValue[0] == -1) {
					returnValue[0] = 0;
				}
			}
			else if (token == ((byte)129)) { // COLMETADATA
				drainRows(errors);
				pendingError = conn.errorFactory.createException(6053);
			}
			else if (returnValue[0] == -1 && this.updateCount != -1) {
				returnValue[0] = this.updateCount;
			}
		}

		// A pending error wins over any result: returnValue[0] is put back to -1 before throwing.
		if (pendingError != null) {
			returnValue[0] = -1;
			throw pendingError;
		}

		if (returnValue[0] == -1) {
			return true;
		}

		return false;
	}

	public final ColumnSet getColumnSet() {
		return columnSet;
	}

	public int getResultState() {
		return resultState;
	}

	public final int getUpdateCount() {
		return updateCount;
	}

	/**
	 * Discards buffered input and gives up the connection's active input and pending request if
	 * this reader holds them; a DataException from reset is ignored.
	 */
	public final void drainPacket() {
		try {
			input.reset();
			if (conn.activeInput == input) {
				conn.activeInput = null;
			}
			if (conn.pendingRequest == this) {
				conn.pendingRequest = null;
			}
		} catch (DataException e) {
		}
	}

	/**
	 * Column numbers are 1-based, so column 1 is columns[0].
	 */
	public final ParameterValue getColumn(int column) {
		return columns[column - 1];
	}

	/**
	 * Names a type code for error 7005; codes without a case come back as 'Unknown: 0x' plus the
	 * hex of the byte.
	 */
	final String getTypeName(byte type) {
		switch (type) {
		case ((byte)39):
			return new String("VARCHAR");
		case ((byte)45):
			return new String("BINARY");
		case ((byte)47):
			return new String("CHAR");
		case ((byte)31):
			return new String("VOID");
		case ((byte)98):
			return new String("SQLVARIANT");
		case ((byte)60):
			return new String("MONEY");
		case ((byte)59):
			return new String("SMALLFLOAT");
		case ((byte)58):
			return new String("SMALLDATETIME");
		case ((byte)122):
			return new String("SMALLMONEY");
		case ((byte)37):
			return new String("VARBINARY");
		default:
			return new String("Unknown: 0x" + com.obvivio.sqlserverutil.HexFormatter.toHex(type));
		}
	}

	/**
	 * Names a token byte for errors 7003 and 7004; unlisted bytes come back as 'Unknown token: 0x'
	 * plus their hex.
	 */
	final String getTokenName(byte token) {
		switch (token) {
		case ((byte)129):
			return new String("COLMETADATA");
		case ((byte)136):
			return new String("ALTMETADATA");
		case ((byte)253):
			return new String("DONE");
		case ((byte)254):
			return new String("DONEPROC");
		case ((byte)255):
			return new String("DONEINPROC");
		case ((byte)227):
			return new String("ENVCHANGE");
		case ((byte)170):
			return new String("ERROR");
		case ((byte)171):
			return new String("INFO");
		case ((byte)173):
			return new String("LOGINACK");
		case ((byte)209):
			return new String("ROW");
		case ((byte)210):
			return new String("NBCROW");
		case ((byte)169):
			return new String("ORDER");
		case ((byte)211):
			return new String("ALTROW");
		case ((byte)164):
			return new String("TABNAME");
		case ((byte)165):
			return new String("COLINFO");
		case ((byte)172):
			return new String("RETURNVALUE");
		case ((byte)237):
			return new String("SSPI");
		case ((byte)120):
			return new String("OFFSET");
		case ((byte)121):
			return new String("RETURNSTATUS");
		case ((byte)96):
			return new String("DEBUG_CMD");
		default:
			return new String("Unknown token: 0x" + com.obvivio.sqlserverutil.HexFormatter.toHex(token));
		}
	}

	// get rid of any pending results
	public void drainResponse() throws SQLException {
		try {
			// A half-read row is skipped column by column first, or its remaining bytes would be
			// taken for tokens.
			if ((currentToken == ((byte)209) || currentToken == ((byte)210))
					&& columns != null
					&& currentColumn + 1 <= columns.length) {
				skipRemainingColumns();
			}
			input.ensureAvailable();

			// Byte 0 is end of data: with an event listener registered a new buffer is allocated
			// and reading goes on, otherwise reading stops. A nonzero byte is dispatched in state
			// 3 with no error sink, so INFO bodies are skipped and metadata and rows are drained;
			// without a listener only that one token is read before reset discards the rest.
			while (true) {
				byte b = input.readByte();
				if (b == (byte) 0) {
					input.reset();
					if (conn.getEventListener() != null) {
						input.allocateBuffer();
						continue;
					}
				} else {
					state = 3;
					this.dispatchToken(b, null);
					if (conn.getEventListener() != null) {
						continue;
					}
					input.reset();
				}
				break;
			}
			// Marks the reply as finished and releases the connection for other readers.
			resultState = 1;
			conn.activeInput = null;
			conn.pendingRequest = null;
		} catch (DataException e) {
			throw conn.errorFactory.create(e);
		}
	}

	/**
	 * Makes this reader the owner of the connection's input before a new request: the listener's
	 * active result is released, another reader's pending reply is drained, this reader's own
	 * leftover reply may be read in state 3, then input is reset and conn.activeInput and
	 * conn.pendingRequest point at this reader.
	 */
	protected void claimConnection() throws SQLException {
		try {
			TdsStatement statement = conn.getEventListener();
			if (statement != null) {
				// The cancel flag is cleared only when the listener's command is this reader.
				if (statement.command == this) {
					cancelRequested = false;
				}
				conn.getEventListener().releaseActiveResult();
			}
			if (conn.activeInput != null && conn.activeInput != input) {
				// This path reads pendingRequest, so it must be set whenever another input is
				// active. transactionId is the value readEnvChange records, 0
				// when none.
				if (conn.getTdsVersion() > 2
						&& (conn.implicitTransactionsOn && conn.transactionId == 0L
								|| !conn.connection.executing && conn.transactionControl)
						&& !conn.pendingRequest.attentionSent) {
					conn.pendingRequest.drainIfPending(conn.driverContext);
				} else {
					// When the transaction test above fails or an attention was already sent, only
					// the other input's packet is drained; a false result or any exception becomes
					// error 6091.
					boolean drained;
					try {
						drained = conn.activeInput.drainPacket();
					} catch (Exception e) {
						throw conn.errorFactory.create(conn.errorFactory.create(e), 1, 6091);
					}
					if (!drained) {
						throw conn.errorFactory.createException(6091);
					}
				}
			}
			// Runs only on TDS versions above 2 with fullyProcessReply set and no other reader
			// holding the input.
			try {
				if (conn.getTdsVersion() > 2 && ((SQLServerImplConnection) conn.connection.impl).fullyProcessReply
						&& (conn.activeInput == null || conn.activeInput == input)) {
					// finish the result processing of the current row first
					if ((currentToken == ((byte)209) || currentToken == ((byte)210))
							&& columns != null
							&& currentColumn + 1 <= columns.length) {
						skipRemainingColumns();
					}
					// Reads the rest of this reader's reply in state 3; a SQLException from it is
					// caught below and dropped, so the claim still happens.
					readTokens(3, conn.driverContext);
				}
			} catch (SQLException e) {
			}
			// Reset before claiming so no bytes of the old reply remain buffered.
			input.reset();
			conn.activeInput = input;
			conn.pendingRequest = this;
		} catch (DataException e) {
			throw conn.errorFactory.create(e);
		}
	}

	/**
	 * Reads an ERROR token and chains it onto pendingError as error 6001 with the server message
	 * and a SQLSTATE derived from the native number; reading goes on and the error is thrown
	 * later.
	 */
	final void readError() throws SQLException {
		try {
			// The token length is read and not used; the fields are read one by one instead.
			input.readUnsignedShortLE();
			int nativeError = input.readIntLE();
			input.readUnsignedByte();
			input.readUnsignedByte();
			// String lengths count UTF-16 characters, so each is shifted left by one to get bytes,
			// e.g. 20 characters give 40 bytes. The two byte-length strings after the message are
			// read and dropped.
			String message = input.readString(input.readUnsignedShortLE() << 1);
			input.readString(input.readUnsignedByte() << 1);
			input.readString(input.readUnsignedByte() << 1);
			// The trailing field is 4 bytes on TDS versions above 2 and 2 bytes otherwise.
			if (conn.getTdsVersion() > 2) {
				input.readIntLE();
			} else {
				input.readUnsignedShortLE();
			}

			// Native error 8525 turns on traceEnabled on the connection; the error is still
			// chained below.
			if (nativeError == 8525) {
				((SQLServerImplConnection) conn.connection.impl).traceEnabled = true;
			}

			String[] args = new String[] { message };
			pendingError = conn.errorFactory.create(pendingError, 1, 6001, args, SQLServerImplConnection.sqlStateForError(nativeError), nativeError);
		} catch (DataException e) {
			throw conn.errorFactory.create(e);
		}
	}

	// If the errors sink is non-null, the message is added to it, otherwise it is skipped.
	// Returns whether more tokens should be read.
	final boolean readInfo(ErrorSink errors) throws SQLException {
		boolean moreTokens = true;
		try {
			int len = this.input.readUnsignedShortLE();
			// While reading rows (state 2), if readMatching accepts the next len + 4 bytes against
			// INFO_TOKEN_PATTERN, the length and token byte are pushed back in reverse order and
			// false stops the caller, so the token is read again later.
			if (state == 2 && this.input.readMatching(len + 4, TdsDataTypes.INFO_TOKEN_PATTERN)) {
				this.input.unreadShort(len);
				this.input.unreadByte((byte)171);
				return false;
			}
			// With no sink the whole body is skipped by its length and moreTokens stays true.
			if (errors == null) {
				this.input.skip(len);
			} else {
				int nativeError = this.input.readIntLE();
				byte infoState = this.input.readByteFast();
				byte severity = this.input.readByteFast();
				String message = this.input.readString(this.input.readUnsignedShortLE() << 1);
				this.input.readString(this.input.readByteFast() << 1);
				this.input.readString(this.input.readByteFast() << 1);
				if (this.conn.getTdsVersion() > 2) {
					this.input.readUnsignedIntLE();
				} else {
					this.input.readUnsignedShortLE();
				}
				String[] args = new String[] { message };
				// With no pending error and a native number other than 4506 the message becomes a
				// warning in the sink; otherwise it is chained onto pendingError and thrown later
				// as part of the error.
				if (pendingError == null && nativeError != 4506) {
					// the status messages 5701 and 5703 can be suppressed once connected
					if (nativeError != 5701 && nativeError != 5703
							|| !((SQLServerImplConnection) this.conn.connection.impl).suppressConnectionWarnings
							|| ((SQLServerImplConnection) this.conn.connection.impl).connected) {
						errors.addError(6001, args, SQLServerImplConnection.sqlStateForError(nativeError), nativeError);
					}
				} else {
					pendingError = this.conn.errorFactory.create(pendingError, 1, 6001, args, SQLServerImplConnection.sqlStateForError(nativeError), nativeError);
				}
				// Subclasses may stop reading depending on the message; the base shouldContinue
				// always returns true.
				moreTokens = shouldContinue(nativeError, infoState, severity);
			}
			return moreTokens;
		} catch (DataException e) {
			throw this.conn.errorFactory.create(e);
		}
	}

	/**
	 * Hook for subclasses; the base class never stops on an INFO token.
	 */
	protected boolean shouldContinue(int error, byte state, byte severity) {
		return true;
	}

	/**
	 * Reads an ENVCHANGE token and applies it by its action byte; remaining is the token length
	 * less the action byte. Actions 8 and 11 store an 8-byte transaction value on the connection
	 * and writer, 9, 10, 12 and 17 clear it, 16 and 19 hold byte strings, 13 a character string,
	 * 15 is skipped by length, 20 reconnects elsewhere, and the rest hold a new and an old string.
	 */
	final void readEnvChange(ErrorSink errors) throws DataException, SQLException {
		int remaining = input.readUnsignedShortLE() - 1;
		byte action = input.readByteFast();
		byte len;

		switch (action) {
		case 8:
		case 11:
			input.readByteFast();
			// transactionId holds the 8-byte value from this change and is passed to
			// setTransactionId; the cases below zero both.
			this.conn.transactionId = input.readLong();
			output.setTransactionId(this.conn.transactionId);
			// The old value's length byte is skipped.
			input.skip(1);
			break;
		case 9:
		case 10:
		case 12:
		case 17:
			// The new length byte, then the old length byte and an 8-byte old value, are read and
			// dropped.
			input.readByteFast();
			this.conn.transactionId = 0L;
			output.setTransactionId(0L);
			input.readByteFast();
			input.readLong();
			break;
		case 18:
			input.readByteFast();
			input.readByteFast();
			break;
		case 16:
		case 19:
			len = input.readByteFast();
			// The length is used as a byte count here, not doubled as for the character strings of
			// the other actions.
			input.readString(len);
			input.readByteFast();
			break;
		case 13:
			len = input.readByteFast();
			input.readString(len << 1);
			input.readByteFast();
			break;
		case 15:
			// remaining already excludes the action byte; one more byte is subtracted before
			// skipping.
			input.skip(remaining - 1);
			break;
		case 20: {
			// routing to another server
			input.readUnsignedShortLE();
			input.skip(1);
			int port = input.readUnsignedShortLE();
			short serverNameLen = input.readShortLE();
			String serverName = input.readString(serverNameLen << 1);
			// The rest of the old input is discarded before the old connection is closed.
			input.reset();
			try {
				this.conn.close();
			} catch (SQLException e) {
				throw this.conn.errorFactory.create(e);
			}
			String[] serverArgs = new String[] { serverName, Integer.toString(port) };
			try {
				connect(this.conn, serverName, port, errors);
				this.conn.driverContext.addWarning(7019, serverArgs);
			} catch (SQLException e) {
				throw this.conn.errorFactory.create(e, 0, 7030, serverArgs, "08001");
			}
			break;
		}
		default: {
			// everything else maps to a string value
			String newValue;

			len = input.readByteFast();

			// Action 7 carries raw collation bytes, so its lengths are not doubled; the collation
			// also sets the code page, and a failure there is kept in pendingError instead of
			// being thrown.
			if (action == 7) {
				byte[] collationBytes = new byte[len];
				input.readBytes(collationBytes, 0, len);
				this.conn.setCollation(collationBytes);
				try {
					this.conn.setCodePageFromBytes(collationBytes);
				} catch (SQLException e) {
					pendingError = e;
				}
				newValue = "";
			} else if (action == 3) {
				// Action 3 names a charset; 'iso_1' in any case is mapped to the Java name Cp1252
				// before setCharset.
				newValue = input.readString(len << 1);
				if (newValue.equalsIgnoreCase("iso_1")) {
					newValue = "Cp1252";
				}
				try {
					this.conn.setCharset(newValue);
				} catch (SQLException e) {
					pendingError = e;
				}
			} else {
				newValue = input.readString(len << 1);
			}

			// The old value is skipped: raw bytes for action 7, UTF-16 characters (length times
			// two) otherwise.
			byte oldLen = input.readByteFast();

			if (action == 7) {
				input.skip(oldLen);
			} else {
				input.skip(oldLen << 1);
			}

			// Action 4 carries the packet size as decimal text, e.g. '4096' gives
			// setPacketSize(4096), and text that is not a number throws NumberFormatException.
			// Action 1 sets the server name; action 2 and the others only consume their values.
			if (action != 1 && action != 2) {
				if (action == 4) {
					this.conn.setPacketSize(Integer.valueOf(newValue).intValue());
				}
			} else if (action == 1) {
				this.conn.setServerName(newValue);
			}
			break;
		}
		}
	}

	/**
	 * Logs in to serverName and port using the source connection's property set, which is updated
	 * in place; a new TdsConnection is built, this reader's conn, output and input are switched to
	 * it, and then a TdsLoginRequest is processed.
	 */
	public void connect(TdsConnection source, String serverName, int port, ErrorSink errors) throws SQLException {
		ConnectionProperties p = source.connection.impl.properties;
		p.setProperty("servername", serverName);
		p.setProperty("portNumber", Integer.toString(port));

		String replyBuffer = p.getProperty("replyBufferSize");
		// A missing or unparsable replyBufferSize leaves 0.
		int replyBufferSize = 0;
		if (replyBuffer != null) {
			try {
				replyBufferSize = Integer.parseInt(replyBuffer);
			} catch (Exception e) {}
		}

		// packetSize counts 512-byte units: values 1 to 63 become packetSize << 9, e.g. 8 gives
		// 4096 bytes; 0 stays 0; -1 and values above 63 use 32767, as does a missing or unparsable
		// value.
		int defaultBuffer = 32767;
		String packet = p.getProperty("packetSize");
		int packetBytes = defaultBuffer;
		if (packet != null) {
			try {
				int packetSize = Integer.parseInt(packet);
				if (packetSize != -1 && packetSize <= 63) {
					if (packetSize == 0) {
						// packetSize=0 means don't break data when sending
						packetBytes = 0;
					} else {
						packetBytes = packetSize << 9;
					}
				} else {
					packetBytes = defaultBuffer;
				}
			} catch (Exception e) {}
		}

		int maxStatementBufferLength = source.connection.getMaxStatementBufferLength();
		TdsConnection tc = new TdsConnection(p.getProperty("serverName"),
				p.getProperty("portNumber"),
				p.hasPassword() ? new String(p.getPassword()) : null,
				p.getProperty("authenticationMethod"),
				p.getProperty("encryptionMethod"),
				replyBufferSize,
				packetBytes,
				maxStatementBufferLength,
				p.getProperty("codePageOverride"),
				p,
				source.connection.impl.warnings,
				source.connection.impl.exceptionFactory,
				source.connection);

		// From here this reader reads and writes through the new connection only.
		conn = tc;
		output = tc.getTdsChannel();
		input = tc.createTdsSession();

		new TdsLoginRequest(tc, input, output, errors, tc.getPassword(), p.getProperty("databaseName"),
				p.getProperty("programName"), p.getProperty("programID"),
				p.getProperty("netAddress"), p.getProperty("wsid"),
				p).processResult(null);
	}

	// Reads a DONE, DONEPROC or DONEINPROC token; returns whether more tokens should be read.
	final boolean readDone(byte token) throws SQLException {
		try {
			// status holds the DONE flag bits and command the current command number; the row
			// count that follows is 8 bytes on TDS versions above 2 and 4 bytes otherwise, and
			// every branch either consumes it or pushes the whole token back.
			int status = input.readUnsignedShortLE();
			int command = input.readUnsignedShortLE();
			boolean moreTokens;

			// Bit 0x20 is checked first: it clears the event listener and the count is dropped,
			// whatever the other bits say.
			if ((status & 0x20) != 0) {
				conn.setEventListener(null);
				if (conn.getTdsVersion() > 2) {
					input.readLong();
				} else {
					input.readIntLE();
				}
				moreTokens = true;
			}
			else if ((status & 0x02) != 0 && pendingError == null) {
				// attention acknowledgement
				if (conn.getEventListener() == null && token != (byte)254) {
					// The error is raised only when no event listener is registered; its argument
					// is the command number from the token. A DONEPROC's error bit tells of an
					// error in the procedure whose ERROR token came before, already thrown.
					String[] args = new String[] { Integer.toString(command) };
					pendingError = conn.errorFactory.create(pendingError, 1, 7007, args, "08006");
				}
				if (conn.getTdsVersion() > 2) {
					input.readLong();
				} else {
					input.readIntLE();
				}
				moreTokens = true;
			}
			else if ((status & 0x10) != 0 && command != 193) {
				// the done carries a row count
				if (this.state == 2) {
					// The count bytes are left unread; command, status and token are pushed back
					// in reverse order so the next readToken returns this DONE again after the row
					// loop ends.
					input.unreadShort(command);
					input.unreadShort(status);
					input.unreadByte(token);
					moreTokens = false;
				} else if (this.state == 1) {
					// State 1 keeps the count and stops, so the caller sees resultState 3 and
					// updateCount.
					resultState = 3;
					if (conn.getTdsVersion() > 2) {
						updateCount = (int) input.readLong();
					} else {
						updateCount = input.readIntLE();
					}
					moreTokens = false;
				} else if (this.state == 5) {
					// State 5 keeps the count and goes on reading.
					resultState = 3;
					if (conn.getTdsVersion() > 2) {
						updateCount = (int) input.readLong();
					} else {
						updateCount = input.readIntLE();
					}
					moreTokens = true;
				} else {
					if (conn.getTdsVersion() > 2) {
						input.readLong();
					} else {
						input.readIntLE();
					}
					moreTokens = true;
				}
			}
			else if (command == 193) {
				if (conn.getTdsVersion() > 2) {
					input.readLong();
				} else {
					input.readIntLE();
				}
				if (this.state == 1 && resultState == 2) {
					moreTokens = false;
				} else {
					moreTokens = true;
				}
			}
			else if (command != 198 && command != 216 && command != 199 && command != 222 && command != 223 && command != 253) {
				if (conn.getTdsVersion() > 2) {
					input.readLong();
				} else {
					input.readIntLE();
				}
				moreTokens = true;
			}
			else if (this.state == 2) {
				input.unreadShort(command);
				input.unreadShort(status);
				input.unreadByte(token);
				moreTokens = false;
			}
			else if (this.state == 1) {
				resultState = 3;
				if (conn.getTdsVersion() > 2) {
					updateCount = (int) input.readLong();
				} else {
					updateCount = input.readIntLE();
				}
				moreTokens = false;
			}
			else if (this.state == 5) {
				resultState = 3;
				if (conn.getTdsVersion() > 2) {
					updateCount = (int) input.readLong();
				} else {
					updateCount = input.readIntLE();
				}
				moreTokens = true;
			}
			else {
				if (conn.getTdsVersion() > 2) {
					input.readLong();
				} else {
					input.readIntLE();
				}
				moreTokens = true;
			}

			return moreTokens;
		} catch (DataException e) {
			throw conn.errorFactory.create(e);
		}
	}

	/**
	 * Decodes one value of TDS type 'type' into sink, an AltValueSink when isHeader is true and a
	 * ValueSink otherwise. With ignoreLen the value has no length prefix and maxLen gives its byte
	 * length, as for the base value inside an sql_variant; length and scale come from the column
	 * or, for a variant, from its properties. A type without a case throws error 7005 with
	 * SQLSTATE 08006.
	 */
	final void readColumnValue(int index, Object sink, byte type, StreamConverter innerDecoder, int length, int scale, boolean ignoreLen, int maxLen, boolean isHeader) throws SQLException
	{
		try {
			int len = maxLen;
			byte[] buffer;
			String str;

			switch (type) {

			case ((byte)165):
			case ((byte)173): {
				if (!ignoreLen) {
					len = input.readUnsignedShortLE();
				}
				// The 2-byte length 0xFFFF marks NULL; the cast to short turns 65535 into -1.
				if (!ignoreLen && (short) len == -1) {
					if (isHeader) {
						((AltValueSink) sink).setNull(2);
					} else {
						((ValueSink) sink).setNull(2);
					}
					break;
				}
				// Fixed binary (the 'binary' type of readColumnMetadata) comes back at the full
				// column length: the buffer has length bytes and the loop writes zeros from index
				// len to length - 1, e.g. length 8 and len 5 clear indexes 7, 6 and 5.
				if (type == ((byte)173)) {
					buffer = new byte[length];
					input.readBytes(buffer, 0, len);
					// clear the leftover space of the buffer
					for (long pad = buffer.length - len; pad > 0L; pad -= 1L) {
						buffer[(int) (len + pad) - 1] = 0;
					}
				} else {
					buffer = new byte[len];
					input.readBytes(buffer, 0, len);
				}
				if (isHeader) {
					((AltValueSink) sink).set(buffer);
				} else {
					((ValueSink) sink).set(buffer);
				}
				break;
			}

			case ((byte)167):
			case ((byte)175): {
				if (!ignoreLen) {
					len = input.readUnsignedShortLE();
				}
				if (!ignoreLen && (short) len == -1) {
					if (isHeader) {
						((AltValueSink) sink).setNull(10);
					} else {
						((ValueSink) sink).setNull(10);
					}
					break;
				}
				// Single-byte character data is decoded with the column's converter; the decoder
				// is set back to the UCS-2 codec right after, so later UTF-16 reads use it again.
				input.charDecoder = (com.obvivio.sqlserverutil.CharDecoder) innerDecoder;
				str = input.readString(len);
				input.charDecoder = this.conn.ucs2Codec;
				// Fixed char values shorter than the column are padded with spaces, e.g. length 10
				// and 'abc' give 'abc' plus 7 spaces.
				if (type == ((byte)175) && length > len) {
					int spacesToAppend = length - len;
					StringBuilder sb = new StringBuilder(spacesToAppend);
					for (; spacesToAppend > 0; spacesToAppend--) {
						sb.append(' ');
					}
					str = str.concat(sb.toString());
				}
				if (isHeader) {
					((AltValueSink) sink).set(str);
				} else {
					((ValueSink) sink).set(str);
				}
				break;
			}

			// nvarchar and nchar text is read with the current decoder, which the branch above
			// leaves as the UCS-2 codec; len is a byte count.
			case ((byte)231):
			case ((byte)239):
				if (!ignoreLen) {
					len = input.readUnsignedShortLE();
				}
				if (!ignoreLen && (short) len == -1) {
					if (isHeader) {
						((AltValueSink) sink).setNull(10);
					} else {
						((ValueSink) sink).setNull(10);
					}
					break;
				}
				if (isHeader) {
					((AltValueSink) sink).set(input.readString(len));
				} else {
					((ValueSink) sink).set(input.readString(len));
				}
				break;

			case ((byte)36): // uniqueidentifier
				if (!ignoreLen) {
					len = input.readUnsignedByte();
				}
				// A length of 0 is NULL; otherwise the bytes are passed on with kind 101.
				if (len != 0) {
					buffer = new byte[len];
					input.readBytes(buffer, 0, len);
					if (isHeader) {
						((AltValueSink) sink).set(buffer, 101);
					} else {
						((ValueSink) sink).set(buffer, 101);
					}
				} else {
					if (isHeader) {
						((AltValueSink) sink).setNull(101);
					} else {
						((ValueSink) sink).setNull(101);
					}
				}
				break;

			case ((byte)38): // intn
				// The size byte picks the width: 1 is unsigned, 2 and 4 are signed little-endian,
				// 8 is a long; any other size, 0 included, is NULL.
				switch (input.readUnsignedByte()) {
				case 1:
					if (isHeader) {
						((AltValueSink) sink).setInt(input.readUnsignedByte());
					} else {
						((ValueSink) sink).setInt(input.readUnsignedByte());
					}
					break;
				case 2:
					if (isHeader) {
						((AltValueSink) sink).setInt(input.readShortLE());
					} else {
						((ValueSink) sink).setInt(input.readShortLE());
					}
					break;
				case 4:
					if (isHeader) {
						((AltValueSink) sink).setInt(input.readIntLE());
					} else {
						((ValueSink) sink).setInt(input.readIntLE());
					}
					break;
				case 8:
					if (isHeader) {
						((AltValueSink) sink).set(input.readLong());
					} else {
						((ValueSink) sink).set(input.readLong());
					}
					break;
				default:
					if (isHeader) {
						((AltValueSink) sink).setNull(4);
					} else {
						((ValueSink) sink).setNullValue();
					}
					break;
				}
				break;

			case ((byte)40): { // date
				int version = this.conn.getTdsVersion();
				// On TDS versions above 3, date and time types arrive as a 1-byte length plus
				// binary; otherwise they arrive as a 2-byte length plus text. The kind codes
				// differ too (e.g. 112 against 207), matching getValueKind.
				if (version > 3) {
					if (!ignoreLen) {
						len = input.readUnsignedByte();
					}
					if (len != 0) {
						buffer = new byte[len];
						input.readBytes(buffer, 0, len);
						if (isHeader) {
							((AltValueSink) sink).set(buffer, len, 0, false, 112);
						} else {
							((ValueSink) sink).set(buffer, len, 0, false, 112);
						}
					} else {
						if (isHeader) {
							((AltValueSink) sink).setNull(112);
						} else {
							((ValueSink) sink).setNull(112);
						}
					}
					break;
				}
				if (!ignoreLen) {
					len = input.readUnsignedShortLE();
				}
				if (!ignoreLen && (short) len == -1) {
					if (isHeader) {
						((AltValueSink) sink).setNull(207);
					} else {
						((ValueSink) sink).setNull(207);
					}
					break;
				}
				if (isHeader) {
					((AltValueSink) sink).set(input.readString(len), false, 207);
				} else {
					((ValueSink) sink).set(input.readString(len), false, 207);
				}
				break;
			}

			// Same layout rule as date, with the column scale passed along; kinds 113 for the
			// binary form and 208 for the text form.
			case ((byte)41): { // time
				int version = this.conn.getTdsVersion();
				if (version > 3) {
					if (!ignoreLen) {
						len = input.readUnsignedByte();
					}
					if (len != 0) {
						buffer = new byte[len];
						input.readBytes(buffer, 0, len);
						if (isHeader) {
							((AltValueSink) sink).set(buffer, len, scale, !((SQLServerImplConnection) this.conn.connection.impl).fetchTWFSasTime, 113);
						} else {
							((ValueSink) sink).set(buffer, len, scale, !((SQLServerImplConnection) this.conn.connection.impl).fetchTWFSasTime, 113);
						}
					} else {
						if (isHeader) {
							((AltValueSink) sink).setNull(113);
						} else {
							((ValueSink) sink).setNull(113);
						}
					}
					break;
				}
				if (!ignoreLen) {
					len = input.readUnsignedShortLE();
				}
				if (!ignoreLen && (short) len == -1) {
					if (isHeader) {
						((AltValueSink) sink).setNull(208);
					} else {
						((ValueSink) sink).setNull(208);
					}
					break;
				}
				str = input.readString(len);
				if (isHeader) {
					((AltValueSink) sink).set(str, !((SQLServerImplConnection) this.conn.connection.impl).fetchTWFSasTime, 208);
				} else {
					((ValueSink) sink).set(str, !((SQLServerImplConnection) this.conn.connection.impl).fetchTWFSasTime, 208);
				}
				break;
			}

			// Same layout rule as date, with the column scale passed along; kinds 114 and 209.
			case ((byte)42): { // datetime2
				int version = this.conn.getTdsVersion();
				if (version > 3) {
					if (!ignoreLen) {
						len = input.readUnsignedByte();
					}
					if (len != 0) {
						buffer = new byte[len];
						input.readBytes(buffer, 0, len);
						if (isHeader) {
							((AltValueSink) sink).set(buffer, len, scale, true, 114);
						} else {
							((ValueSink) sink).set(buffer, len, scale, true, 114);
						}
					} else {
						if (isHeader) {
							((AltValueSink) sink).setNull(114);
						} else {
							((ValueSink) sink).setNull(114);
						}
					}
					break;
				}
				if (!ignoreLen) {
					len = input.readUnsignedShortLE();
				}
				if (!ignoreLen && (short) len == -1) {
					if (isHeader) {
						((AltValueSink) sink).setNull(209);
					} else {
						((ValueSink) sink).setNull(209);
					}
					break;
				}
				if (isHeader) {
					((AltValueSink) sink).set(input.readString(len), true, 209);
				} else {
					((ValueSink) sink).set(input.readString(len), true, 209);
				}
				break;
			}

			// Same layout rule as date; the connection's fetchTSWTZasTimestamp setting is passed
			// through with kinds 115 and 210.
			case ((byte)43): { // datetimeoffset
				int version = this.conn.getTdsVersion();
				if (version > 3) {
					if (!ignoreLen) {
						len = input.readUnsignedByte();
					}
					if (len != 0) {
						buffer = new byte[len];
						input.readBytes(buffer, 0, len);
						if (isHeader) {
							((AltValueSink) sink).set(buffer, len, scale, ((SQLServerImplConnection) this.conn.connection.impl).fetchTSWTZasTimestamp, 115);
						} else {
							((ValueSink) sink).set(buffer, len, scale, ((SQLServerImplConnection) this.conn.connection.impl).fetchTSWTZasTimestamp, 115);
						}
					} else {
						if (isHeader) {
							((AltValueSink) sink).setNull(115);
						} else {
							((ValueSink) sink).setNull(115);
						}
					}
					break;
				}
				if (!ignoreLen) {
					len = input.readUnsignedShortLE();
				}
				if (!ignoreLen && (short) len == -1) {
					if (isHeader) {
						((AltValueSink) sink).setNull(210);
					} else {
						((ValueSink) sink).setNull(210);
					}
					break;
				}
				str = input.readString(len);
				if (isHeader) {
					((AltValueSink) sink).set(str, ((SQLServerImplConnection) this.conn.connection.impl).fetchTSWTZasTimestamp, 210);
				} else {
					((ValueSink) sink).set(str, ((SQLServerImplConnection) this.conn.connection.impl).fetchTSWTZasTimestamp, 210);
				}
				break;
			}

			case ((byte)48): // tinyint
				if (isHeader) {
					((AltValueSink) sink).setInt(input.readUnsignedByte());
				} else {
					((ValueSink) sink).setInt(input.readUnsignedByte());
				}
				break;

			case ((byte)50): // bit
				if (isHeader)
					((AltValueSink) sink).set(input.readByteFast());
				else
					((ValueSink) sink).set(input.readByteFast());
				break;

			case ((byte)52): // smallint
				if (isHeader) {
					((AltValueSink) sink).setInt(input.readShortLE());
				} else {
					((ValueSink) sink).setInt(input.readShortLE());
				}
				break;

			case ((byte)56): // int
				if (isHeader)
					((AltValueSink) sink).setInt(input.readIntLE());
				else
					((ValueSink) sink).setInt(input.readIntLE());
				break;

			case ((byte)58): // smalldatetime
				buffer = new byte[4];
				input.readBytes(buffer, 0, 4);
				if (isHeader)
					((AltValueSink) sink).set(buffer, 103);
				else
					((ValueSink) sink).set(buffer, 103);
				break;

			case ((byte)59): // real
				if (isHeader)
					((AltValueSink) sink).set(input.readFloat());
				else
					((ValueSink) sink).set(input.readFloat());
				break;

			// Java evaluates arguments left to right, so the first 4-byte integer read becomes the
			// first DecimalHolder argument and the second the second.
			case ((byte)60): // money
				if (isHeader)
					((AltValueSink) sink).set(new DecimalHolder(input.readIntLE(), input.readIntLE(), scale));
				else
					((ValueSink) sink).set(new DecimalHolder(input.readIntLE(), input.readIntLE(), scale));
				break;

			case ((byte)61): // datetime
				buffer = new byte[8];
				input.readBytes(buffer, 0, 8);
				if (isHeader)
					((AltValueSink) sink).set(buffer, 102);
				else
					((ValueSink) sink).set(buffer, 102);
				break;

			case ((byte)62): // float
				if (isHeader)
					((AltValueSink) sink).set(input.readDouble());
				else
					((ValueSink) sink).set(input.readDouble());
				break;

			case ((byte)98): { // sql_variant
				// totalLen covers the base type byte, the property count byte, the properties and
				// the value; 0 means NULL.
				int totalLen = input.readIntLE();

				if (totalLen == 0) {
					((ValueSink) sink).setNull(10);
					break;
				}

				// The collation goes into the shared 5-byte scratch buffer, which any later
				// getScratchBytes(5) call overwrites.
				byte[] collation = getScratchBytes(5);
				StreamConverter variantDecoder = null;
				int variantMaxLen = 0;
				short variantScale = 0;
				// The properties after the base type depend on it: a 2-byte maximum length for
				// binary types, a 5-byte collation and a 2-byte length for character types, a
				// scale byte for time types, precision and scale for decimal types, and none for
				// fixed types.
				byte variantType = input.readByteFast();
				short propBytes = input.readUnsignedByte();
				switch (variantType) {
				case ((byte)165):
				case ((byte)173):
				case ((byte)37):
				case ((byte)45):
					variantMaxLen = input.readUnsignedShortLE();
					break;

				case ((byte)167):
				case ((byte)175):
				case ((byte)231):
				case ((byte)239):
				case ((byte)39):
				case ((byte)47):
					input.readBytes(collation, 0, 5);
					variantDecoder = this.conn.lookupCharsetHandler(this.conn.getCodePageName(collation));
					input.readUnsignedShortLE();
					break;

				case ((byte)241):
				case ((byte)34):
				case ((byte)35):
				case ((byte)38):
				case ((byte)55):
				case ((byte)63):
				case ((byte)98):
				case ((byte)99):
				case ((byte)104):
				case ((byte)109):
				case ((byte)110):
				case ((byte)111):
					// These base types cannot appear inside a variant; Assertions.check reports them.
					Assertions.check("Unexpected sql_variant type.", false);
					break;

				case ((byte)36):
				case ((byte)40):
				case ((byte)48):
				case ((byte)50):
				case ((byte)52):
				case ((byte)56):
				case ((byte)58):
				case ((byte)59):
				case ((byte)60):
				case ((byte)61):
				case ((byte)62):
				case ((byte)122):
				case ((byte)127):
					Assertions.check("Unexpected sql_variant property", propBytes == 0);
					break;

				case ((byte)41):
				case ((byte)42):
				case ((byte)43):
					variantScale = input.readUnsignedByte();
					break;

				case ((byte)106):
				case ((byte)108):
					variantMaxLen = input.readUnsignedByte();
					variantScale = input.readUnsignedByte();
					break;

				default:
					break;
				}

				// The base value is read by a nested call with ignoreLen, its length being what is
				// left after the 2 header bytes and the properties; e.g. an int variant with
				// totalLen 6 and no properties gives 4. For decimal types variantMaxLen holds the
				// precision, which the nested call tests as length.
				readColumnValue(index, sink, variantType, variantDecoder,
						variantMaxLen, variantScale, true,
						totalLen - (2 + propBytes), false);
				break;
			}

			// A length byte of 0 is NULL; otherwise the single data byte follows.
			case ((byte)104): // bitn
				if (input.readByteFast() != 0) {
					if (isHeader) {
						((AltValueSink) sink).set(input.readByteFast());
					} else {
						((ValueSink) sink).set(input.readByteFast());
					}
				} else {
					if (isHeader) {
						((AltValueSink) sink).setNull(1);
					} else {
						((ValueSink) sink).setNull(1);
					}
				}
				break;

			case ((byte)106):
			case ((byte)108): {
				if (!ignoreLen) {
					len = input.readUnsignedByte();
				}

				// The length byte counts the sign byte too, so 0 is NULL and the magnitude has len
				// - 1 bytes; a sign byte of 0 means negative.
				if (!ignoreLen && len == 0) {
					if (isHeader) {
						((AltValueSink) sink).setNull(8);
					} else {
						((ValueSink) sink).setNullValue();
					}
					break;
				}
				short sign = input.readUnsignedByte();
				len--;
				// data is a shared scratch buffer for sizes up to 16 and is overwritten by the
				// next request of the same size.
				byte[] data = getScratchBytes(len);
				input.readBytes(data, 0, len);
				// For index 10 the value is passed on as text built by bytesToDecimal instead of a
				// number object.
				if (index == 10) {
					((ValueSink) sink).set(bytesToDecimal(data, len, sign, scale));
					break;
				}
				if (length > 18) {
					// the magnitude is little-endian; reverse it for BigInteger
					int half = len / 2 - 1;
					int last = len - 1;
					for (int j = half; j >= 0; j--) {
						byte tmp = data[last - j];
						data[last - j] = data[j];
						data[j] = tmp;
					}
					// BigInteger takes a sign and a big-endian magnitude, so sign byte 0 maps to
					// -1.
					BigInteger unscaled = new BigInteger(sign == 0 ? -1 : 1, data);
					if (isHeader) {
						((AltValueSink) sink).set(new BigDecimal(unscaled, scale));
					} else {
						((ValueSink) sink).set(new BigDecimal(unscaled, scale));
					}
					break;
				}
				// Up to 18 digits a DecimalHolder carries the value; alternate-row sinks always
				// get a new one.
				if (isHeader) {
					((AltValueSink) sink).set(new DecimalHolder(data, sign == 0 ? -1 : 1, scale));
					break;
				}
				// A ValueSink already holding a DecimalHolder has it refilled, which avoids a new
				// object per row; any other current value is replaced by a new holder.
				Object current = ((ValueSink) sink).getObject();
				if (current instanceof DecimalHolder) {
					((DecimalHolder) current).set(data, sign == 0 ? -1 : 1, scale);
				} else {
					((ValueSink) sink).set(new DecimalHolder(data, sign == 0 ? -1 : 1, scale));
				}
				break;
			}

			case ((byte)109): { // floatn
				// Size 4 is real, 8 is float, anything else NULL.
				short size = input.readUnsignedByte();
				if (size == 4) {
					if (isHeader) {
						((AltValueSink) sink).set(input.readFloat());
					} else {
						((ValueSink) sink).set(input.readFloat());
					}
				} else if (size == 8) {
					if (isHeader) {
						((AltValueSink) sink).set(input.readDouble());
					} else {
						((ValueSink) sink).set(input.readDouble());
					}
				} else {
					if (isHeader) {
						((AltValueSink) sink).setNull(7);
					} else {
						((ValueSink) sink).setNullValue();
					}
				}
				break;
			}

			case ((byte)110): { // moneyn
				short size = input.readUnsignedByte();
				// Size 0 is NULL, 8 is read as two 4-byte integers, and any other size as raw
				// bytes in a shared scratch buffer.
				if (size != 0) {
					if (size == 8) {
						if (isHeader) {
							((AltValueSink) sink).set(new DecimalHolder(input.readIntLE(), input.readIntLE(), scale));
						} else {
							((ValueSink) sink).set(new DecimalHolder(input.readIntLE(), input.readIntLE(), scale));
						}
					} else {
						buffer = getScratchBytes(size);
						input.readBytes(buffer, 0, size);
						if (isHeader) {
							((AltValueSink) sink).set(new DecimalHolder(buffer, scale));
						} else {
							((ValueSink) sink).set(new DecimalHolder(buffer, scale));
						}
					}
				} else {
					if (isHeader) {
						((AltValueSink) sink).setNull(21);
					} else {
						((ValueSink) sink).setNull(21);
					}
				}
				break;
			}

			case ((byte)111): { // datetimen
				short size = input.readUnsignedByte();
				// Size 4 is passed as kind 103 and any other nonzero size as kind 102; 0 is NULL.
				if (size != 0) {
					buffer = new byte[size];
					input.readBytes(buffer, 0, size);
					if (size == 4) {
						if (isHeader) {
							((AltValueSink) sink).set(buffer, 103);
						} else {
							((ValueSink) sink).set(buffer, 103);
						}
					} else {
						if (isHeader) {
							((AltValueSink) sink).set(buffer, 102);
						} else {
							((ValueSink) sink).set(buffer, 102);
						}
					}
				} else {
					if (isHeader) {
						((AltValueSink) sink).setNull(102);
					} else {
						((ValueSink) sink).setNullValue();
					}
				}
				break;
			}

			case ((byte)122): // smallmoney
				buffer = getScratchBytes(4);
				input.readBytes(buffer, 0, 4);
				if (isHeader)
					((AltValueSink) sink).set(new DecimalHolder(buffer, scale));
				else
					((ValueSink) sink).set(new DecimalHolder(buffer, scale));
				break;

			case ((byte)127): // bigint
				if (isHeader)
					((AltValueSink) sink).set(input.readLong());
				else
					((ValueSink) sink).set(input.readLong());
				break;

			default: {
				// Unknown types throw error 7005 with SQLSTATE 08006, naming the type through
				// getTypeName.
				String[] args = new String[] { getTypeName(type) };
				throw this.conn.errorFactory.createException(7005, args, "08006");
			}
			}
		} catch (DataException e) {
			throw this.conn.errorFactory.create(e);
		}
	}

	/**
	 * Maps a TDS type, its length and precision to the value kind used for NULLs and values, or -1
	 * when no case applies. Length 65535 marks the max forms, which get the stream kinds 14 for
	 * binary and 18 for text; e.g. nvarchar of length 65535 gives 18, of length 100 gives 10.
	 */
	final int getValueKind(byte type, int len, int precision) {
		int valueType = -1;
		switch (type) {
		case ((byte)165):
		case ((byte)173):
			if (len == 65535) {
				valueType = 14;
				break;
			}
			valueType = 2;
			break;
		case ((byte)167):
		case ((byte)175):
		case ((byte)231):
		case ((byte)239):
			if (len == 65535) {
				valueType = 18;
				break;
			}
			valueType = 10;
			break;
		case ((byte)241):
			// xml follows the connection's xmlColumnType: LONGVARBINARY gives 14, LONGVARCHAR or
			// SQLXML 18, anything else -1.
			switch (((SQLServerImplConnection) this.conn.connection.impl).xmlColumnType) {
			case Types.LONGVARBINARY:
				valueType = 14;
				return valueType;
			case Types.LONGVARCHAR:
			case Types.SQLXML:
				valueType = 18;
				return valueType;
			default:
				return valueType;
			}
		case 34:
			valueType = 14;
			break;
		case 35:
		case 99:
			valueType = 18;
			break;
		case 36:
			valueType = 101;
			break;
		case 38:
			if (len == 8) {
				valueType = 5;
				break;
			}
			valueType = 4;
			break;
		// Date and time types use the binary kinds 112 to 115 on TDS versions above 3 and the text
		// kinds 207 to 210 otherwise, as readColumnValue does.
		case 40:
			if (this.conn.getTdsVersion() > 3) {
				valueType = 112;
				break;
			}
			valueType = 207;
			break;
		case 41:
			if (this.conn.getTdsVersion() > 3) {
				valueType = 113;
				break;
			}
			valueType = 208;
			break;
		case 42:
			if (this.conn.getTdsVersion() > 3) {
				valueType = 114;
				break;
			}
			valueType = 209;
			break;
		case 43:
			if (this.conn.getTdsVersion() > 3) {
				valueType = 115;
				break;
			}
			valueType = 210;
			break;
		case 48:
		case 52:
		case 56:
			valueType = 4;
			break;
		case 50:
		case 104:
			valueType = 1;
			break;
		case 58:
			valueType = 103;
			break;
		case 59:
			valueType = 6;
			break;
		case 60:
		case 110:
		case 122:
			valueType = 21;
			break;
		case 61:
			valueType = 102;
			break;
		case 62:
			valueType = 7;
			break;
		// Decimal types above 18 digits of precision use kind 8 and the rest 21, e.g. precision 19
		// gives 8.
		case 106:
		case 108:
			if (precision > 18) {
				valueType = 8;
				break;
			}
			valueType = 21;
			break;
		case 109:
			if (len == 4) {
				valueType = 6;
				break;
			}
			valueType = 7;
			break;
		case 111:
			if (len == 4) {
				valueType = 103;
				break;
			}
			valueType = 102;
			break;
		case 127:
			valueType = 5;
			break;
		default:
			break;
		}
		return valueType;
	}

	/**
	 * Reuses sink when it already holds the kind this type needs, so a value object can survive
	 * from row to row; in every other case, a null sink or kind -1 included, a new ValueSink is
	 * created.
	 */
	protected ValueSink getValueObject(byte type, int len, int precision, ValueSink sink) {
		int valueType = getValueKind(type, len, precision);
		if (sink == null && valueType == -1) {
			return ValueSink.create(conn.connection);
		}
		if (sink != null && sink.getValueKind() == valueType) {
			return sink;
		}
		return ValueSink.create(conn.connection);
	}

	/**
	 * Skips a token whose body is prefixed by a 2-byte length.
	 */
	final void skipToken() throws DataException, SQLException {
		int len = input.readUnsignedShortLE();
		input.skip(len);
	}

	// Reads a COLMETADATA or ALTMETADATA token and builds the column descriptions.
	final void readColumnMetadata(byte token) throws DataException, SQLException {
		// Every new metadata resets the row state: rows are open again and none has been read.
		this.rowsEnded = false;
		this.resultState = 2;
		this.batchCount = 0;

		int colCount = this.input.readUnsignedShortLE();
		// 65535 columns marks metadata with no columns; the previous column set stays selected.
		if (colCount == 65535) {
			return;
		}
		resultSetStarted = true;
		boolean isAggregateRow = (token == ((byte)136));
		Integer columnSetId;

		// ALTMETADATA starts with its column set id and a list of by-columns, which is read and
		// dropped.
		if (isAggregateRow) {
			columnSetId = new Integer(this.input.readUnsignedShortLE());
			short byColumnCount = this.input.readUnsignedByte();
			for (int i = 0; i < byColumnCount; i++) {
				this.input.readUnsignedShortLE();
			}
		} else {
			columnSetId = DEFAULT_KEY;
		}

		// Each set is stored under its id in both tables; a later metadata with the same id
		// replaces it.
		columnSet = new ColumnSet();
		columnSets.put(columnSetId, columnSet);

		columns = new ParameterValue[colCount];
		columnSet.setColumns(columns);
		this.columnArrays.put(columnSetId, columns);

		SqlServerConnectionBase impl = (SQLServerImplConnection) this.conn.connection.impl;

		for (int i = 0; i < colCount; i++) {
			short precision = 0;
			short scale = 0;
			int length = 0;
			short aggregateOp = 0;
			int aggregateColumn = 0;

			ParameterValue column = new ParameterValue(this.conn.connection);

			// Alternate columns carry their aggregate operator and the column it applies to, used
			// below to name unnamed columns.
			if (isAggregateRow) {
				aggregateOp = this.input.readUnsignedByte();
				aggregateColumn = this.input.readUnsignedShortLE();
			}

			int userType;
			if (this.conn.getTdsVersion() > 2) {
				userType = this.input.readIntLE();
			} else {
				userType = this.input.readUnsignedShortLE();
			}

			int flags = this.input.readUnsignedShortLE();
			column.statusFlags = flags;

			byte tdsType = this.input.readByteFast();
			column.typeCode = tdsType;

			// The length field is 2 bytes for the variable character and binary types and type
			// 240, 4 bytes for text, ntext and image, and 1 byte for the other variable types;
			// fixed types have none. For sql_variant 9 is subtracted from the 4-byte length.
			switch (tdsType) {
			case ((byte)165):
			case ((byte)167):
			case ((byte)173):
			case ((byte)175):
			case ((byte)231):
			case ((byte)239):
			case ((byte)240):
				length = this.input.readUnsignedShortLE();
				break;
			case 34:
			case 35:
			case 99:
				length = (int) this.input.readUnsignedIntLE();
				break;
			case 36:
			case 38:
			case 104:
			case 106:
			case 108:
			case 109:
			case 110:
			case 111:
				length = this.input.readUnsignedByte();
				break;
			case 98:
				length = (int) this.input.readUnsignedIntLE() - 9;
				break;
			default:
				break;
			}

			// Time-based lengths come from timeLengthsByScale indexed by scale, plus 3 bytes for
			// datetime2 and 3 + 2 for datetimeoffset; scale must be a valid index into that table.
			if (tdsType == 41) {
				scale = this.input.readUnsignedByte();
				length = TdsCursorConstants.timeLengthsByScale[scale];
			} else if (tdsType == 42) {
				scale = this.input.readUnsignedByte();
				length = TdsCursorConstants.timeLengthsByScale[scale] + 3;
			} else if (tdsType == 43) {
				scale = this.input.readUnsignedByte();
				length = TdsCursorConstants.timeLengthsByScale[scale] + 3 + 2;
			}
			column.length = length;

			// Decimal types carry precision and scale after their length.
			if (tdsType == 106 || tdsType == 108) {
				precision = this.input.readUnsignedByte();
				scale = this.input.readUnsignedByte();
			}

			// On TDS versions 2 and above, single-byte character types read a collation and get
			// their converter from its code page, while UTF-16 types read a collation but always
			// stream through the UCS-2 codec. Below version 2 the connection's charset handler is
			// used and no collation is read.
			if (this.conn.getTdsVersion() >= 2) {
				// Each column keeps its own 5-byte collation.
				byte[] collation = new byte[5];
				switch (tdsType) {
				case ((byte)167):
				case ((byte)175):
				case 35:
					this.input.readBytes(collation, 0, 5);
					column.charset = this.conn.lookupCharsetHandler(this.conn.getCodePageName(collation));
					column.streamCharset = column.charset;
					column.collation = collation;
					break;
				case ((byte)231):
				case ((byte)239):
				case 99:
					this.input.readBytes(collation, 0, 5);
					column.streamCharset = this.conn.ucs2Codec;
					column.collation = collation;
					break;
				default:
					break;
				}
			} else if (tdsType == ((byte)175) || tdsType == ((byte)167) || tdsType == 35) {
				column.charset = this.conn.charsetHandler;
				column.streamCharset = this.conn.charsetHandler;
			}

			// text, ntext and image columns carry their table name
			if (tdsType == 35 || tdsType == 99 || tdsType == 34) {
				// On TDS versions above 2 a part count of 1 to 4 precedes the parts, and with 4
				// the first part is read and dropped. Otherwise a single name is read and kept
				// only when it holds no '.' (char 46).
				if (this.conn.getTdsVersion() > 2) {
					byte parts = this.input.readByteFast();
					if (parts == 1) {
						column.tableName = this.input.readString(this.input.readUnsignedShortLE() << 1);
					} else if (parts == 2) {
						column.schemaName = this.input.readString(this.input.readUnsignedShortLE() << 1);
						column.tableName = this.input.readString(this.input.readUnsignedShortLE() << 1);
					} else if (parts == 3) {
						column.catalogName = this.input.readString(this.input.readUnsignedShortLE() << 1);
						column.schemaName = this.input.readString(this.input.readUnsignedShortLE() << 1);
						column.tableName = this.input.readString(this.input.readUnsignedShortLE() << 1);
					} else if (parts == 4) {
						this.input.readString(this.input.readUnsignedShortLE() << 1);
						column.catalogName = this.input.readString(this.input.readUnsignedShortLE() << 1);
						column.schemaName = this.input.readString(this.input.readUnsignedShortLE() << 1);
						column.tableName = this.input.readString(this.input.readUnsignedShortLE() << 1);
					}
				} else {
					String tableName = this.input.readString(this.input.readUnsignedShortLE() << 1);
					if (tableName.indexOf(46) == -1) {
						column.tableName = tableName;
					}
				}
			}

			// An xml column followed by the flag byte 1 carries three schema strings, which are
			// read and dropped.
			if (tdsType == ((byte)241) && this.input.readByteFast() == 1) {
				this.input.readString(this.input.readByteFast() << 1);
				this.input.readString(this.input.readByteFast() << 1);
				this.input.readString(this.input.readUnsignedShortLE() << 1);
			}

			boolean isHierarchyId = false;
			// Type 240 carries three byte-length strings and one 2-byte-length string; only the
			// third is used, and when it equals 'hierarchyid' in any case the column is built as
			// varbinary(max) below.
			if (tdsType == ((byte)240)) {
				this.input.readString(this.input.readByteFast() << 1);
				this.input.readString(this.input.readByteFast() << 1);
				isHierarchyId = this.input.readString(this.input.readByteFast() << 1).equalsIgnoreCase("hierarchyid");
				this.input.readString(this.input.readUnsignedShortLE() << 1);
			}

			column.name = this.input.readString(this.input.readUnsignedByte() << 1);
			// An unnamed alternate column is named after its aggregate through describeAggregate.
			if (column.name.length() == 0 && isAggregateRow) {
				column.name = describeAggregate(aggregateOp, aggregateColumn);
			}
			column.label = column.name;

			// Sets the JDBC type, type name, display size, precision and value handler per TDS
			// type. Binary, varchar and nvarchar of length 65535, hierarchyid, xml, text, ntext
			// and image also get an outputValue, which hasLobColumns and closeLobColumns look at;
			// the max forms have typeCode switched to the image, text or ntext code.
			switch (column.typeCode) {
			case ((byte)165):
			case ((byte)240):
				// Bounded binary shows two characters per byte, e.g. length 16 gives display size
				// 32. Length 65535 or a hierarchyid becomes varbinary(max) with typeCode 34 and an
				// outputValue; a hierarchyid keeps its length as precision.
				if (length != 65535 && !isHierarchyId) {
					column.precision = length;
					column.displaySize = column.precision << 1;
					column.storageKind = 4;
					column.hasLength = false;
					column.setJdbcType(Types.VARBINARY);
					column.typeName = "varbinary";
					column.typeInfo = new VarBinaryData(impl.connection, length);
					column.typeId = 164;
					break;
				}
				column.displaySize = Integer.MAX_VALUE;
				column.precision = Integer.MAX_VALUE;
				if (isHierarchyId) {
					column.precision = length;
					column.displaySize = length << 1;
				}
				column.hasLength = false;
				column.storageKind = 1;
				column.setJdbcType(Types.LONGVARBINARY);
				column.typeName = "varbinary(max)";
				column.isOutput = true;
				column.typeCode = 34;
				column.typeInfo = new LargeBinaryData(impl.connection, 78);
				column.typeId = 78;
				column.outputValue = (ColumnSource) column.typeInfo;
				break;
			case ((byte)167):
				// Length 65535 is varchar(max): typeCode becomes 35, an outputValue is set and the
				// final typeId is 76.
				if (length == 65535) {
					column.displaySize = Integer.MAX_VALUE;
					column.precision = Integer.MAX_VALUE;
					column.hasLength = false;
					column.storageKind = 4;
					column.setJdbcType(Types.LONGVARCHAR);
					column.typeId = 18;
					column.typeName = "varchar(max)";
					column.isOutput = true;
					column.typeCode = 35;
					column.typeInfo = new SQLServerLongCharData(impl.connection, column.charset);
					column.typeId = 76;
					column.outputValue = (ColumnSource) column.typeInfo;
					break;
				}
				column.displaySize = length;
				column.precision = length;
				column.storageKind = 4;
				column.hasLength = false;
				column.setJdbcType(Types.VARCHAR);
				column.typeName = "varchar";
				column.typeInfo = new SQLServerCharData(impl.connection, length, column.charset);
				column.typeId = 53;
				break;
			case ((byte)173):
				column.precision = length;
				column.displaySize = column.precision << 1;
				column.storageKind = 4;
				column.hasLength = false;
				column.setJdbcType(Types.BINARY);
				// User type 80 marks the binary column as 'timestamp' in its type name only.
				if (userType == 80) {
					column.typeName = "timestamp";
				} else {
					column.typeName = "binary";
				}
				column.typeInfo = new FixedBinaryData(impl.connection, length);
				column.typeId = 163;
				break;
			case ((byte)175):
				column.displaySize = length;
				column.precision = length;
				column.storageKind = 4;
				column.hasLength = false;
				column.setJdbcType(Types.CHAR);
				column.typeName = "char";
				column.typeInfo = new CollatedCharData(impl.connection, length, column.charset);
				column.typeId = 54;
				break;
			case ((byte)231):
				// nvarchar(max) becomes typeCode 99 with an outputValue; bounded nvarchar has two
				// bytes per character, e.g. length 100 gives precision 50. The JDBC type is the
				// plain character type when supportsUnicodeTypes is true and the N type otherwise.
				if (length == 65535) {
					column.displaySize = 1073741823;
					column.precision = 1073741823;
					column.hasLength = false;
					column.storageKind = 4;
					if (this.conn.connection.supportsUnicodeTypes()) {
						column.setJdbcType(Types.LONGVARCHAR);
					} else {
						column.setJdbcType(Types.LONGNVARCHAR);
					}
					column.typeName = "nvarchar(max)";
					column.isOutput = true;
					column.typeCode = 99;
					column.typeInfo = new LongTextData(impl.connection, 77);
					column.typeId = 77;
					column.outputValue = (ColumnSource) column.typeInfo;
					break;
				}
				column.displaySize = length / 2;
				column.precision = length / 2;
				column.storageKind = 4;
				column.hasLength = false;
				if (this.conn.connection.supportsUnicodeTypes()) {
					column.setJdbcType(Types.VARCHAR);
				} else {
					column.setJdbcType(Types.NVARCHAR);
				}
				// User type 256 is named sysname.
				if (userType == 256) {
					column.typeName = "sysname";
				} else {
					column.typeName = "nvarchar";
				}
				column.typeInfo = new CharColumnData(impl.connection, column.precision);
				column.typeId = 69;
				break;
			case ((byte)239):
				column.displaySize = length / 2;
				column.precision = length / 2;
				column.storageKind = 4;
				column.hasLength = false;
				if (this.conn.connection.supportsUnicodeTypes()) {
					column.setJdbcType(Types.CHAR);
				} else {
					column.setJdbcType(Types.NCHAR);
				}
				column.typeName = "nchar";
				column.typeInfo = new CharData(impl.connection, column.precision);
				column.typeId = 70;
				break;
			case ((byte)241): {
				// xml's sizes and handler follow xmlColumnType; for any value other than the three
				// cases typeInfo and outputValue stay null.
				short xmlType = ((SQLServerImplConnection) this.conn.connection.impl).xmlColumnType;
				column.hasLength = false;
				column.storageKind = 1;
				column.typeName = "xml";
				column.setJdbcType(xmlType);
				switch (xmlType) {
				case Types.LONGVARBINARY:
					column.displaySize = Integer.MAX_VALUE;
					column.precision = Integer.MAX_VALUE;
					column.typeId = 79;
					column.typeInfo = new LargeBinaryData(impl.connection, 79);
					break;
				case Types.LONGVARCHAR:
					column.displaySize = 1073741823;
					column.precision = 1073741823;
					column.typeId = 80;
					column.typeInfo = new LongTextData(impl.connection, 80);
					break;
				case Types.SQLXML:
					column.displaySize = Integer.MAX_VALUE;
					column.precision = Integer.MAX_VALUE;
					column.typeId = 81;
					column.typeInfo = new LongTextData(impl.connection, 81);
					break;
				default:
					break;
				}
				column.outputValue = (ColumnSource) column.typeInfo;
				column.isOutput = true;
				break;
			}
			case 34: // image
				column.displaySize = length;
				column.precision = length;
				column.hasLength = false;
				column.storageKind = 1;
				column.setJdbcType(Types.LONGVARBINARY);
				column.typeName = "image";
				column.typeId = 75;
				column.typeInfo = new LobValue(impl.connection);
				column.outputValue = (ColumnSource) column.typeInfo;
				break;
			case 35: // text
				column.displaySize = length;
				column.precision = length;
				column.hasLength = false;
				column.storageKind = 4;
				column.setJdbcType(Types.LONGVARCHAR);
				column.typeName = "text";
				column.typeId = 73;
				column.typeInfo = new TextData(impl.connection, column.charset);
				column.outputValue = (ColumnSource) column.typeInfo;
				break;
			case 36: // uniqueidentifier
				column.displaySize = 36;
				column.precision = 36;
				column.storageKind = 4;
				column.hasLength = false;
				column.setJdbcType(Types.CHAR);
				column.typeName = new String("uniqueidentifier");
				column.typeId = 151;
				column.typeInfo = new GuidData(impl.connection);
				break;
			case 38: // intn
				column.storageKind = 4;
				// intn picks its integer type from the 1, 2, 4 or 8 byte length; any other length
				// fails the assertion.
				if (length == 1) {
					column.typeName = "tinyint";
					column.setJdbcType(Types.TINYINT);
					column.displaySize = 3;
					column.hasLength = false;
					column.typeId = 56;
					column.typeInfo = new NullableIntData(impl.connection);
					break;
				}
				if (length == 2) {
					column.typeName = "smallint";
					column.setJdbcType(Types.SMALLINT);
					column.typeId = 58;
					column.typeInfo = new VarLenIntData(impl.connection);
					break;
				}
				if (length == 4) {
					column.typeName = "int";
					column.setJdbcType(Types.INTEGER);
					column.typeId = 52;
					column.typeInfo = new VariantData(impl.connection);
					break;
				}
				if (length == 8) {
					column.typeName = "bigint";
					column.setJdbcType(Types.BIGINT);
					column.typeId = 60;
					column.typeInfo = new VariantLongData(impl.connection);
					break;
				}
				Assertions.check("Unexpected integer length returned", false);
				break;
			case 40: // date
				column.storageKind = 4;
				column.hasLength = false;
				column.typeName = "date";
				column.setJdbcType(Types.DATE);
				column.displaySize = 10;
				column.precision = 10;
				column.scale = 0;
				column.typeId = 162;
				column.typeInfo = new DateData(impl.connection);
				break;
			case 41: // time
				column.typeName = "time";
				column.storageKind = 4;
				column.hasLength = false;
				// Display size counts 'hh:mm:ss' (8) or a full timestamp (19), plus a point and
				// the fraction digits when scale > 0, e.g. scale 3 gives 12 or 23.
				if (((SQLServerImplConnection) this.conn.connection.impl).fetchTWFSasTime) {
					column.sqlDataType = Types.TIME;
					column.displaySize = 8 + (scale > 0 ? scale + 1 : 0);
				} else {
					column.sqlDataType = Types.TIMESTAMP;
					column.displaySize = 19 + (scale > 0 ? scale + 1 : 0);
				}
				column.precision = column.displaySize;
				column.scale = scale;
				if (((SQLServerImplConnection) this.conn.connection.impl).fetchTWFSasTime) {
					column.typeId = 160;
				} else {
					column.typeId = 161;
				}
				column.typeInfo = new TimeData(impl.connection, column.typeId, column.scale, column.length);
				break;
			case 42: // datetime2
				column.typeName = "datetime2";
				column.storageKind = 4;
				column.hasLength = false;
				column.sqlDataType = Types.TIMESTAMP;
				// e.g. scale 7 gives 19 + 8 = 27.
				column.displaySize = 19 + (scale > 0 ? scale + 1 : 0);
				column.precision = column.displaySize;
				column.scale = scale;
				column.typeId = 166;
				column.typeInfo = new DateTimeData(impl.connection, scale, length);
				break;
			case 43: // datetimeoffset
				column.typeName = "datetimeoffset";
				column.storageKind = 4;
				column.hasLength = false;
				if (((SQLServerImplConnection) this.conn.connection.impl).fetchTSWTZasTimestamp) {
					column.sqlDataType = Types.TIMESTAMP;
				} else if (this.conn.connection.supportsUnicodeTypes()) {
					column.setJdbcType(Types.VARCHAR);
				} else {
					column.setJdbcType(Types.NVARCHAR);
				}
				// 26 plus a point and the fraction digits, e.g. scale 7 gives 34.
				column.displaySize = 26 + (scale > 0 ? scale + 1 : 0);
				column.precision = column.displaySize;
				column.scale = scale;
				column.typeId = ((SQLServerImplConnection) this.conn.connection.impl).fetchTSWTZasTimestamp ? 167 : 168;
				column.typeInfo = new DateTimeValue2(impl.connection, column.typeId, scale, length);
				break;
			case 48: // tinyint
				column.storageKind = 4;
				column.setJdbcType(Types.TINYINT);
				column.displaySize = 3;
				column.hasLength = false;
				column.typeName = "tinyint";
				column.typeId = 55;
				column.typeInfo = new TinyIntData(impl.connection);
				break;
			case 50:
			case 104: // bit, bitn
				column.storageKind = 4;
				column.hasLength = false;
				column.setJdbcType(Types.BIT);
				column.typeName = "bit";
				if (column.typeCode == 104) {
					column.typeId = 72;
					column.typeInfo = new VariantIntData(impl.connection);
					break;
				}
				column.typeId = 71;
				column.typeInfo = new IntegerData(impl.connection);
				break;
			case 52: // smallint
				column.storageKind = 4;
				column.setJdbcType(Types.SMALLINT);
				column.typeName = "smallint";
				column.typeId = 57;
				column.typeInfo = new SmallIntData(impl.connection);
				break;
			case 56: // int
				column.storageKind = 4;
				column.setJdbcType(Types.INTEGER);
				column.typeName = "int";
				column.typeId = 51;
				column.typeInfo = new IntValue(impl.connection);
				break;
			case 58: // smalldatetime
				column.storageKind = 4;
				column.hasLength = false;
				column.typeName = "smalldatetime";
				column.setJdbcType(Types.TIMESTAMP);
				column.displaySize = 16;
				column.precision = 16;
				column.scale = 3;
				column.typeId = 153;
				column.typeInfo = new FixedFourByteData(impl.connection);
				break;
			case 59: // real
				column.storageKind = 4;
				column.typeName = "real";
				column.setJdbcType(Types.REAL);
				column.typeId = 61;
				column.typeInfo = new FloatData(impl.connection);
				break;
			case 60: // money
				column.scale = 4;
				column.currency = true;
				column.storageKind = 4;
				column.setJdbcType(Types.DECIMAL);
				column.typeName = "money";
				column.displaySize = 21;
				column.precision = 19;
				column.typeId = 67;
				column.typeInfo = new MoneyColumnData(impl.connection);
				break;
			case 61: // datetime
				column.storageKind = 4;
				column.hasLength = false;
				column.typeName = "datetime";
				column.setJdbcType(Types.TIMESTAMP);
				column.displaySize = 23;
				column.precision = 23;
				column.scale = 3;
				column.typeId = 152;
				column.typeInfo = new FixedEightByteData(impl.connection);
				break;
			case 62: // float
				column.storageKind = 4;
				column.typeName = "float";
				column.setJdbcType(Types.FLOAT);
				column.typeId = 63;
				column.typeInfo = new FloatValue(impl.connection);
				break;
			case 98: // sql_variant
				column.displaySize = length;
				column.precision = 0;
				column.hasLength = false;
				column.storageKind = 4;
				column.setJdbcType(Types.VARCHAR);
				column.typeName = "sql_variant";
				column.typeId = 169;
				column.typeInfo = new SQLServerVariantData(impl.connection);
				break;
			case 99: // ntext
				column.displaySize = length / 2;
				column.precision = length / 2;
				column.hasLength = false;
				column.storageKind = 4;
				if (this.conn.connection.supportsUnicodeTypes()) {
					column.setJdbcType(Types.LONGVARCHAR);
				} else {
					column.setJdbcType(Types.LONGNVARCHAR);
				}
				column.typeName = "ntext";
				column.typeId = 74;
				column.typeInfo = new LongBinaryData(impl.connection);
				column.outputValue = (ColumnSource) column.typeInfo;
				break;
			case 106:
			case 108: // decimal, numeric
				column.precision = precision;
				// Display size adds a sign and a point, e.g. precision 10 gives 12; when every
				// digit is a fraction digit one more is added for the leading zero, e.g. precision
				// 5 and scale 5 give 8.
				column.displaySize = column.precision + 2;
				column.scale = scale;
				if (column.precision == column.scale) {
					column.displaySize++;
				}
				column.storageKind = 4;
				if (column.typeCode == 108) {
					column.setJdbcType(Types.NUMERIC);
					column.typeName = "numeric";
				} else {
					column.setJdbcType(Types.DECIMAL);
					column.typeName = "decimal";
				}
				column.typeId = 159;
				column.typeInfo = new DecimalValue(impl.connection, column.length, column.precision, column.scale);
				break;
			case 109: // floatn
				column.storageKind = 4;
				if (length == 4) {
					column.typeName = "real";
					column.setJdbcType(Types.REAL);
					column.typeId = 62;
					column.typeInfo = new RealData(impl.connection);
					break;
				}
				if (length == 8) {
					column.typeName = "float";
					column.setJdbcType(Types.FLOAT);
					column.typeId = 64;
					column.typeInfo = new DoubleValue(impl.connection);
				}
				break;
			case 110: // moneyn
				column.scale = 4;
				column.currency = true;
				column.storageKind = 4;
				column.setJdbcType(Types.DECIMAL);
				if (length == 4) {
					column.typeName = "smallmoney";
					column.displaySize = 12;
					column.precision = 10;
					column.typeId = 66;
					column.typeInfo = new SmallMoneyVariantData(impl.connection);
					break;
				}
				if (length == 8) {
					column.typeName = "money";
					column.displaySize = 21;
					column.precision = 19;
					column.typeId = 68;
					column.typeInfo = new VariantDataValue(impl.connection);
				}
				break;
			case 111: // datetimen
				column.storageKind = 4;
				column.hasLength = false;
				column.setJdbcType(Types.TIMESTAMP);
				if (length == 4) {
					column.typeName = "smalldatetime";
					column.displaySize = 16;
					column.precision = 16;
					column.scale = 0;
					column.typeId = 165;
					column.typeInfo = new SmallDateTimeData(impl.connection);
					break;
				}
				if (length == 8) {
					column.typeName = "datetime";
					column.displaySize = 23;
					column.precision = 23;
					column.scale = 3;
					column.typeId = 158;
					column.typeInfo = new VariableBytesData(impl.connection);
				}
				break;
			case 122: // smallmoney
				column.scale = 4;
				column.currency = true;
				column.storageKind = 4;
				column.setJdbcType(Types.DECIMAL);
				column.typeName = "smallmoney";
				column.displaySize = 12;
				column.precision = 10;
				column.typeId = 65;
				column.typeInfo = new SmallMoneyColumnData(impl.connection);
				break;
			case 127: // bigint
				column.storageKind = 4;
				column.setJdbcType(Types.BIGINT);
				column.typeName = "bigint";
				column.typeId = 59;
				column.typeInfo = new BigIntData(impl.connection);
				break;
			default: {
				String[] args = new String[] { getTypeName(column.typeCode) };
				throw this.conn.errorFactory.createException(7005, args, "08006");
			}
			}

			// Each typeInfo chosen above must also be a ResultHandler, or this cast fails.
			column.resultHandler = (ResultHandler) column.typeInfo;
			// Flag bits: 0x01 nullable, 0x10 identity (appended to the type name), 0x02 case
			// sensitive; bits 0x0C give updatability, where 0 is read only, 4 or 8 updatable and
			// 12 fails the assertion.
			if ((flags & 0x01) == 0) {
				column.nullable = 0;
			} else {
				column.nullable = 1;
			}

			if ((flags & 0x10) == 0) {
				column.identity = false;
			} else {
				column.identity = true;
				column.typeName = column.typeName + " identity";
			}

			if ((flags & 0x02) == 0) {
				column.caseSensitive = false;
			} else {
				column.caseSensitive = true;
			}

			// hidden starts false; readColumnInfo may set it from COLINFO.
			column.hidden = false;

			switch (flags & 0xC) {
			case 0x0:
				column.readOnly = true;
				column.updatable = false;
				break;
			case 0x4:
				column.readOnly = false;
				column.updatable = true;
				break;
			case 0x8:
				column.readOnly = false;
				column.updatable = true;
				break;
			default:
				Assertions.check("Unexpected read flags", false);
				break;
			}

			columnSet.addColumn(column);
			columns[i] = column;
		}

		// An ALTMETADATA returns to the main column set. A COLMETADATA first reads the tokens that
		// follow it through readMetadata, which may hold more ALTMETADATA, then selects its own
		// set again.
		if (isAggregateRow) {
			selectColumnSet(DEFAULT_KEY);
		} else {
			readMetadata();
			selectColumnSet(columnSetId);
		}

		// null bitmap for NBCROW tokens
		bitmapLength = (columns.length + 7) / 8;
		nullBitmap = new byte[bitmapLength];
		hasNullBitmap = false;
	}

	/**
	 * Reads a TABNAME token into tableNameList, which COLINFO indexes from 1; totalLen is the
	 * body's byte length and drops by each entry's bytes.
	 */
	final void readTableNames() throws DataException, SQLException {
		int totalLen = input.readUnsignedShortLE();

		while (totalLen > 0) {
			int consumed = 0;
			TableNameParts tableName = new TableNameParts();

			// Example: two parts 'dbo' and 'orders' consume 2 + 6 + 2 + 12 = 22 bytes, 23 with the
			// part count byte. A part count outside 1 to 3 reads no part and subtracts only that
			// byte.
			if (this.conn.getTdsVersion() > 2) {
				byte partCount = input.readByteFast();
				if (partCount == 1) {
					int part = input.readUnsignedShortLE() << 1;
					tableName.tableName = input.readString(part);
					consumed += 2 + part;
				} else if (partCount == 2) {
					int part = input.readUnsignedShortLE() << 1;
					tableName.schema = input.readString(part);
					consumed += 2 + part;
					part = input.readUnsignedShortLE() << 1;
					tableName.tableName = input.readString(part);
					consumed += 2 + part;
				} else if (partCount == 3) {
					int part = input.readUnsignedShortLE() << 1;
					tableName.catalog = input.readString(part);
					consumed += 2 + part;
					part = input.readUnsignedShortLE() << 1;
					tableName.schema = input.readString(part);
					consumed += 2 + part;
					part = input.readUnsignedShortLE() << 1;
					tableName.tableName = input.readString(part);
					consumed += 2 + part;
				}
				tableNameList.add(tableName);
				totalLen -= consumed + 1;
				continue;
			}

			// On older TDS versions each entry is one name; a name containing '.' (char 46) leaves
			// the entry empty.
			int nameLen = input.readUnsignedShortLE() << 1;
			if (nameLen > 0) {
				String name = input.readString(nameLen);
				if (name.indexOf(46) == -1) {
					tableName.tableName = name;
				}
			}
			tableNameList.add(tableName);
			totalLen -= nameLen + 2;
		}
	}

	/**
	 * Reads a COLINFO token for each column of the selected set in order; the token length is not
	 * used, so the entries must line up with columns.length.
	 */
	final void readColumnInfo() throws DataException, SQLException {
		this.input.readUnsignedShortLE();

		for (int i = 1; i <= columns.length; i++) {
			// The column number byte is read and dropped; columns are matched by position.
			this.input.readUnsignedByte();

			ParameterValue column = columns[i - 1];

			// Table index 0, or one past the list, leaves the column's names as they are;
			// otherwise the 1-based index picks the TABNAME entry, whose empty parts also
			// overwrite the column's.
			short tableIndex = this.input.readUnsignedByte();
			if (tableIndex != 0 && tableIndex <= tableNameList.size()) {
				TableNameParts tableName = (TableNameParts) tableNameList.get(tableIndex - 1);
				column.catalogName = tableName.catalog;
				column.schemaName = tableName.schema;
				column.tableName = tableName.tableName;
			}

			short status = this.input.readUnsignedByte();

			if ((status & 0x10) != 0) { // key column
				column.isKey = true;
			}

			if ((status & 0x08) != 0) {
				column.hidden = true;
			}

			// Bit 0x20 means a name string follows, which is read and dropped.
			if ((status & 0x20) != 0) {
				this.input.readString(this.input.readUnsignedByte() << 1);
			}
		}
		columnSet.columnInfoUpdated();
	}

	/**
	 * Valid only after readRow set AWAITING_ROW: selects the alternate column set named by the id,
	 * pushes id and token back so readRow reads them as its row, and moves to IN_ROW. In any other
	 * state ALTROW is error 7004.
	 */
	final void readAltRow() throws DataException, SQLException {
		if (sequenceState == STATE_AWAITING_ROW) {
			int columnSetId = input.readUnsignedShortLE();
			selectColumnSet(new Integer(columnSetId));
			resultState = 2;
			input.unreadShort(columnSetId);
			input.unreadByte(((byte)211));
			sequenceState = STATE_IN_ROW;
			return;
		}
		String[] args = new String[] { getTokenName(((byte)211)) };
		throw conn.errorFactory.createException(7004, args, "08006");
	}

	/**
	 * Selects the main column set, opens its rows and pushes the row token back so the next
	 * readRow starts with it; ALTROW handling restarts at IDLE.
	 */
	final void startRow(byte token) throws DataException, SQLException {
		selectColumnSet(DEFAULT_KEY);

		rowsEnded = false;
		resultState = 2;
		batchCount = 0;
		input.unreadByte(token);
		sequenceState = STATE_IDLE;
	}

	/**
	 * An id with no entry sets both columnSet and columns to null.
	 */
	private final void selectColumnSet(Integer columnSetId) {
		columnSet = (ColumnSet) columnSets.get(columnSetId);
		columns = (ParameterValue[]) columnArrays.get(columnSetId);
	}

	/**
	 * Reads columns of the current row in order until column i (1-based) is read and returns it; a
	 * column already passed is returned as it was read, without touching the stream. Reading the
	 * last column calls finishRow. lobCond is not used here.
	 */
	public final ParameterValue fetchColumn(int i, int lobCond) throws SQLException
	{
		ParameterValue column = null;
		if (hasNullBitmap)
		{
			while (i > this.currentColumn) {
				int current = this.currentColumn;
				column = columns[current];
				byte byteVal = nullBitmap[current >> 3];
				// The shift binds before &, so this tests bit current & 7 of byte current >> 3;
				// e.g. column index 9 tests mask 2 of byte 1. A set bit means NULL, and no data is
				// read for it.
				if (byteVal != 0 && (byteVal & 1 << (current & 7)) != 0) { // null
					column.typeInfo.setNull();
				} else {
					column.resultHandler.handleRow(this);
				}
				this.currentColumn++;
			}
		}
		else
		{
			while (i > this.currentColumn) {
				int current = this.currentColumn;
				column = columns[current];
				column.resultHandler.handleRow(this);
				this.currentColumn++;
			}
		}
		if (this.currentColumn == columns.length) {
			finishRow();
		}
		if (column == null) {
			column = columns[i - 1];
		}
		return column;
	}

	/**
	 * Skips the unread columns of the current row; NULL columns under the bitmap have no data, so
	 * skipValue is not called for them.
	 */
	public final void skipRemainingColumns() throws SQLException
	{
		int colCount = columns.length;
		if (hasNullBitmap)
		{
			while (colCount > this.currentColumn) {
				int current = this.currentColumn;
				byte byteVal = nullBitmap[current >> 3];
				if (byteVal == 0 || (byteVal & 1 << (current & 7)) == 0) {
					columns[current].resultHandler.skipValue(this);
				}
				this.currentColumn++;
			}
		}
		else
		{
			while (colCount > this.currentColumn) {
				columns[this.currentColumn].resultHandler.skipValue(this);
				this.currentColumn++;
			}
		}
		// finishRow runs with currentColumn equal to columns.length, so on major version 12 and
		// above the trailing INFO tokens are consumed.
		finishRow();
	}

	/**
	 * Only when the row is complete and the server's major version is 12 or more are INFO tokens
	 * right after it read into the driver context; otherwise nothing is read.
	 */
	public void finishRow() throws SQLException
	{
		int colCount = columns.length;
		int level = this.conn.getMajorVersion();
		if (level >= 12 && currentColumn == colCount) {
			try {
				// consume INFO tokens following the last column
				while (input.peekByteEquals(((byte)171))) {
					input.readByteFast();
					readInfo(this.conn.driverContext);
				}
			} catch (DataException e) {
				throw this.conn.connection.getErrorFactory().create(e);
			}
		}
	}

	/** Closes the value stream a column left open, so that reading goes on after its value. */
	public final void closeStream() throws SQLException {
		try {
			input.closeStream();
		} catch (IOException e) {
			throw conn.errorFactory.create(e);
		}
	}

	/**
	 * Advances to the next row of the current result, returning true with currentColumn 0 when one
	 * is ready. Any other token ends the batch and returns false: end of data, a row token after
	 * ALTROW handling began, an ALTROW still to be set up, or a trailing token handled by
	 * readTokens(2).
	 */
	public boolean readRow(ErrorSink errors) throws SQLException {
		// Closes a value stream left open by the previous row so its bytes are consumed.
		closeStream();
		try {
			// Columns the caller did not read from the previous row are skipped first.
			if (batchCount > 0 && currentColumn + 1 <= columns.length) {
				skipRemainingColumns();
			}

			// The bitmap is cleared so a ROW after an NBCROW reads no stale NULL bits.
			if (hasNullBitmap) {
				for (int i = 0; i < bitmapLength; i++) {
					nullBitmap[i] = 0;
				}
				hasNullBitmap = false;
			}

			byte token = readToken();

			if (token == 0) {
				rowsEnded = true;
				return false;
			} else if (token == ((byte)209) || token == ((byte)210)) {
				// A row token after ALTROW handling began ends this batch; the token is pushed
				// back and dispatchToken later restarts through startRow.
				if (sequenceState != STATE_IDLE) {
					sequenceState = STATE_SKIPPING;
					input.unreadByte(token);
					rowsEnded = true;
					batchCount = 0;
					return false;
				}
				currentColumn = 0;
				batchCount++;
				rowsEnded = false;
				if (token == ((byte)210)) {
					input.readBytes(nullBitmap, 0, bitmapLength);
					hasNullBitmap = true;
				}
				return true;
			} else if (token == ((byte)211)) {
				// In IN_ROW the ALTROW pushed back by readAltRow is read as a row, its set id
				// skipped; the next row token then ends the batch.
				if (sequenceState == STATE_IN_ROW) {
					sequenceState = STATE_SKIPPING;
					input.readUnsignedShortLE();
					currentColumn = 0;
					batchCount++;
					rowsEnded = false;
					return true;
				}
				// A first ALTROW ends the batch with AWAITING_ROW, so dispatchToken hands it to
				// readAltRow to select its column set.
				sequenceState = STATE_AWAITING_ROW;
				input.unreadByte(token);
				rowsEnded = true;
				batchCount = 0;
				return false;
			} else {
				sequenceState = STATE_IDLE;
				// Any other token is pushed back and processed by readTokens in state 2, which
				// stops at the next metadata or row, or at a DONE with a count, pushing it back
				// for the caller.
				input.unreadByte(token);
				readTokens(2, errors);
				rowsEnded = true;
				return false;
			}
		} catch (DataException e) {
			rowsEnded = true;
			return false;
		}
	}

	/**
	 * Reads the body of one token, chosen by its byte, and returns whether the caller should read
	 * another. Metadata and rows depend on state: 2 pushes them back and stops, 1 and 4 read
	 * metadata, 3 and 5 read metadata or start rows and drain them at once.
	 */
	protected boolean dispatchToken(byte token, ErrorSink errors) throws SQLException {
		boolean moreTokens = true;
		try {
			switch (token) {
			case ((byte)129): // COLMETADATA
			case ((byte)136): // ALTMETADATA
				if (state == 2) {
					input.unreadByte(token);
					moreTokens = false;
					break;
				}
				if (state == 1) {
					readColumnMetadata(token);
					// After metadata in state 1 reading goes on only when readMatching accepts the
					// next byte against TOKEN_FILTER, which holds the ERROR and INFO bytes.
					moreTokens = input.readMatching(1, TOKEN_FILTER);
					break;
				}
				if (state == 4) {
					readColumnMetadata(token);
					moreTokens = true;
					break;
				}
				// Any state other than 1 to 5 leaves the metadata body unread and continues.
				if (state != 5 && state != 3) {
					break;
				}
				readColumnMetadata(token);
				drainRows(errors);
				moreTokens = true;
				break;
			case ((byte)164): // TABNAME
			case ((byte)165): // COLINFO
			case ((byte)169): { // ORDER
				// These tokens are expected only while draining in state 3, where they are skipped
				// by length; elsewhere they are error 7003.
				if (state == 3) {
					int len = input.readUnsignedShortLE();
					input.skip(len);
					moreTokens = true;
					break;
				}
				String[] args = new String[] { getTokenName(token) };
				throw conn.errorFactory.createException(7003, args, "08006");
			}
			case ((byte)170): // ERROR
				readError();
				moreTokens = true;
				break;
			case ((byte)171): // INFO
				moreTokens = readInfo(errors);
				break;
			case ((byte)172): // RETURNVALUE
				if (conn.getTdsVersion() > 2) {
					input.readUnsignedShortLE();
				} else {
					int len = input.readUnsignedShortLE();
					input.skip(len);
				}
				moreTokens = true;
				break;
			case ((byte)209): // ROW
			case ((byte)210): // NBCROW
				startRow(token);
				// In states other than 3 and 5 the row is left for readRow and reading stops.
				if (state != 3 && state != 5) {
					moreTokens = false;
					break;
				}
				drainRows(errors);
				moreTokens = true;
				break;
			case ((byte)211): // ALTROW
				readAltRow();
				if (state != 3 && state != 5) {
					moreTokens = false;
					break;
				}
				drainRows(errors);
				moreTokens = true;
				break;
			case ((byte)227): // ENVCHANGE
				readEnvChange(errors);
				break;
			case ((byte)253):
			case ((byte)254):
			case ((byte)255):
				moreTokens = readDone(token);
				break;
			case ((byte)121): // RETURNSTATUS
				// returnStatusSeen is set alongside, so a status of 0 differs from no status at
				// all.
				returnStatus = input.readIntLE();
				returnStatusSeen = true;
				moreTokens = true;
				break;
			default: {
				String[] args = new String[] { getTokenName(token) };
				throw conn.errorFactory.createException(7003, args, "08006");
			}
			}
			return moreTokens;
		} catch (DataException e) {
			throw conn.errorFactory.create(e);
		}
	}

	/**
	 * Reads tokens in state inState until dispatchToken returns false or data ends. Any state but
	 * 2 starts a fresh result (resultState 0, updateCount -1, no pending error); state 2 keeps
	 * them because it runs inside a row loop.
	 */
	public void readTokens(int inState, ErrorSink errors) throws SQLException {
		state = inState;
		try {
			if (inState != 2) {
				resultState = 0;
				updateCount = -1;
				pendingError = null;
			}
			boolean moreTokens = true;

			while (moreTokens) {
				byte token = readToken();

				// At end of data the reply is finished (resultState 1) unless an update count must
				// survive: in state 5 with resultState 3 it stays, and while drainRows runs from
				// state 5 (savedState 5) it becomes 3.
				if (token == 0) {
					if (inState != 5 || resultState != 3) {
						if (savedState == 5) {
							resultState = 3;
						} else {
							resultState = 1;
						}
					}
					moreTokens = false;
					// drainPacket also gives up the connection's active input.
					this.drainPacket();
				} else {
					moreTokens = dispatchToken(token, errors);
				}
			}
		} finally {
			// A pending error is thrown once from finally, so it also replaces any exception already
			// propagating.
			if (pendingError != null) {
				SQLException e = pendingError;
				pendingError = null;
				throw e;
			}
		}
	}

	/**
	 * Reads and discards every remaining row of the open result. state is saved because readRow
	 * calls readTokens(2) and restored afterwards; rowsEnded is cleared so the next result can be
	 * drained.
	 */
	public void drainRows(ErrorSink errors) throws SQLException {
		if (resultState == 2 && !rowsEnded) {
			savedState = state;
			cancelRequested = false;
			while (readRow(errors)) {}
			state = savedState;
			savedState = 0;
			rowsEnded = false;
		}
	}

	/**
	 * Names an unnamed alternate column: with computeColumnNames set, a short lowercase operator
	 * name, e.g. 0x4d gives 'sum'; otherwise the operator and the name of main column colAtt, e.g.
	 * 'Sum(price)'. An unknown operator gives a fixed fallback text.
	 */
	private final String describeAggregate(int agg, int colAtt) {
		if (((SQLServerImplConnection) conn.connection.impl).computeColumnNames)
		{
			switch (agg) {
			case 0x4b: return "cnt";
			case 0x4d: return "sum";
			case 0x4f: return "avg";
			case 0x30: return "stdev";
			case 0x31: return "stdevp";
			case 0x32: return "var";
			case 0x33: return "varp";
			case 0x51: return "min";
			case 0x52: return "max";
			}
			return "Unknow Operation";
		}

		String fName = getAggregateName(agg);
		String cName = ((ParameterValue) ((ColumnSet) columnSets.get(DEFAULT_KEY)).get(colAtt)).name;
		return (fName + "(" + cName + ")");
	}

	/**
	 * Same operator codes as describeAggregate, in capitalised form.
	 */
	private final String getAggregateName(int agg) {
		switch (agg) {
		case 0x4b: return "Count";
		case 0x4d: return "Sum";
		case 0x4f: return "Avg";
		case 0x30: return "StDev";
		case 0x31: return "StDevP";
		case 0x32: return "Var";
		case 0x33: return "VarP";
		case 0x51: return "Min";
		case 0x52: return "Max";
		}
		return "Unknow Operation";
	}

	/**
	 * Hook for subclasses; does nothing here.
	 */
	public void onBatchEnd(ErrorSink errors) throws SQLException {}

	/**
	 * Reads the tokens that follow a COLMETADATA: ALTMETADATA, ORDER (skipped), TABNAME and
	 * COLINFO, stopping at the first other token, which is pushed back. The table name list is
	 * cleared first so COLINFO indexes only this result's names. End of data here throws
	 * DataException 1001.
	 */
	private final void readMetadata() throws DataException, SQLException {
		byte token;
		tableNameList.clear();

		while (true) {
			token = readToken();

			if (token == (byte) 0) {
				throw new DataException(1001, true);
			} else if (token == ((byte)136)) {
				readColumnMetadata(token);
			} else if (token == ((byte)169)) {
				skipToken();
			} else if (token == ((byte)164)) {
				readTableNames();
			} else if (token == ((byte)165)) {
				readColumnInfo();
			} else {
				input.unreadByte(token);
				return;
			}
		}
	}

	/**
	 * Implemented per request type; execute(TdsStatement, ErrorSink) delegates to it.
	 */
	protected abstract void processResult(TdsStatement owner) throws SQLException;

	public void execute(TdsStatement statement, ErrorSink errors) throws SQLException {
		processResult(statement);
	}

	/**
	 To avoid allocating rather small pieces of scratch buffers all the time
	 @param nNeed the number of bytes to allocate
	 @return byte[] scratch buffer
	 */
	private byte[] getScratchBytes(int nNeed) {
		byte[] buffer;
		// Sizes 1 to 16 share one cached buffer per size, created on first use, so a caller must
		// be done with the contents before another request of that size; other sizes get a new
		// array each time.
		switch (nNeed) {
		default:
			buffer = new byte[nNeed];
			break;
		case 1:
			if (scratch1 == null) {
				scratch1 = new byte[1];
			}
			buffer = scratch1;
			break;
		case 2:
			if (scratch2 == null) {
				scratch2 = new byte[2];
			}
			buffer = scratch2;
			break;
		case 3:
			if (scratch3 == null) {
				scratch3 = new byte[3];
			}
			buffer = scratch3;
			break;
		case 4:
			if (scratch4 == null) {
				scratch4 = new byte[4];
			}
			buffer = scratch4;
			break;
		case 5:
			if (scratch5 == null) {
				scratch5 = new byte[5];
			}
			buffer = scratch5;
			break;
		case 6:
			if (scratch6 == null) {
				scratch6 = new byte[6];
			}
			buffer = scratch6;
			break;
		case 7:
			if (scratch7 == null) {
				scratch7 = new byte[7];
			}
			buffer = scratch7;
			break;
		case 8:
			if (scratch8 == null) {
				scratch8 = new byte[8];
			}
			buffer = scratch8;
			break;
		case 9:
			if (scratch9 == null) {
				scratch9 = new byte[9];
			}
			buffer = scratch9;
			break;
		case 10:
			if (scratch10 == null) {
				scratch10 = new byte[10];
			}
			buffer = scratch10;
			break;
		case 11:
			if (scratch11 == null) {
				scratch11 = new byte[11];
			}
			buffer = scratch11;
			break;
		case 12:
			if (scratch12 == null) {
				scratch12 = new byte[12];
			}
			buffer = scratch12;
			break;
		case 13:
			if (scratch13 == null) {
				scratch13 = new byte[13];
			}
			buffer = scratch13;
			break;
		case 14:
			if (scratch14 == null) {
				scratch14 = new byte[14];
			}
			buffer = scratch14;
			break;
		case 15:
			if (scratch15 == null) {
				scratch15 = new byte[15];
			}
			buffer = scratch15;
			break;
		case 16:
			if (scratch16 == null) {
				scratch16 = new byte[16];
			}
			buffer = scratch16;
			break;
		}
		return buffer;
	}

	// Converts a little-endian unsigned magnitude into its decimal text, two digits per step.
	public String bytesToDecimal(byte[] data, int len, int sign, int scale) {
		// i is the next free slot in charBuffer, writing from the right end at 41.
		int i = 41;
		int groups = 0;
		int digits = 0;

		// remove trailing zero bytes
		int trailing = len - 1;
		while (trailing != 0 && data[trailing] == 0) {
			trailing--;
			len--;
		}

		int ix = 0;
		if (this.charBuffer == null) {
			this.charBuffer = new char[42];
		}

		if (digitBuffer == null) {
			digitBuffer = new int[6];
		}

		// Packs three bytes per 24-bit limb, low limb first; e.g. bytes 0x39 0x30 (12345) with len
		// 2 skip this loop and become one limb 12345 below, with groups 0.
		for (; len > 2; len -= 3) {
			digitBuffer[groups] = data[ix++] & 0xff | (data[ix++] & 0xff) << 8 | (data[ix++] & 0xff) << 16;
			groups++;
		}

		if (len == 2) {
			digitBuffer[groups] = data[ix++] & 0xff | (data[ix] & 0xff) << 8;
		} else if (len == 1) {
			digitBuffer[groups] = data[ix] & 0xff;
		} else {
			// When the bytes split evenly into limbs groups points one past the last limb, so it
			// is stepped back.
			groups--;
		}

		// Trace for 12345 at scale 2: the passes leave remainders 45, 23 and 1, writing '5', '4',
		// '.', '3', '2', '1', '0' from the right.
		int top = groups;
		// Each pass divides the limbs by 100 from the top, carrying remainder times 2^24 down, and
		// emits the remainder as two characters; the largest k is 100 times 2^24 minus 1, below
		// 2^31, so int does not overflow. A point is written once scale digits have been emitted.
		do {
			int remainder = 0;
			for (int jx = top; jx >= 0; jx--) {
				int k = digitBuffer[jx] + (remainder << 24);
				int quotient = k / 100;
				remainder = k - quotient * 100;
				digitBuffer[jx] = quotient;
			}
			if (digitBuffer[top] == 0) {
				top--;
			}
			digits++;
			charBuffer[i--] = ValueSink.DIGIT_ONES[remainder];
			if (digits == scale) {
				charBuffer[i--] = '.';
			}
			digits++;
			charBuffer[i--] = ValueSink.DIGIT_TENS[remainder];
			if (digits == scale) {
				charBuffer[i--] = '.';
			}
		} while (top >= 0);

		// Fewer digits than scale get zeros, a point and a leading 0, e.g. 5 at scale 4 gives
		// '0.0005'; exactly scale digits get one leading 0. Otherwise a leading '0' from the last
		// pair is dropped unless the point follows it, so 12345 at scale 2 becomes '123.45'.
		if (scale > digits) {
			while (scale > digits) {
				digits++;
				charBuffer[i--] = '0';
			}
			charBuffer[i--] = '.';
			charBuffer[i--] = '0';
		}
		else if (scale == digits) {
			charBuffer[i--] = '0';
		}
		else if (charBuffer[i + 1] == '0' && charBuffer[i + 2] != '.') {
			i++;
		}

		// sign 0 means negative, as in the decimal readers.
		if (sign == 0) {
			charBuffer[i--] = '-';
		}

		// The text runs from i + 1 to index 41, so its length is 41 - i.
		return (new String(charBuffer, i + 1, 41 - i));
	}

	/**
	 * Returns the next token byte, 0 meaning end of data, and keeps it in currentToken. A pending
	 * cancel is raised before any byte is read as error 6078 with SQLSTATE HY008, the standard
	 * state for a cancelled operation, and the flag is cleared so it is raised once.
	 */
	public final byte readToken() throws SQLException {
		TdsStatement statement = conn.getEventListener();
		// The listener's cancel flag is cleared on every read.
		if (statement != null) {
			statement.setCancelRequested(false);
		}

		if (cancelRequested) {
			cancelRequested = false;
			throw conn.errorFactory.createException(6078, "HY008");
		}

		try {
			currentToken = input.readByte();
			return currentToken;
		} catch (DataException e) {
			throw conn.errorFactory.create(e);
		}
	}

	/**
	 * Reads the whole reply: drains any open rows, then reads tokens in state 1, repeating until
	 * resultState is 1; each update count or result set returns from readTokens and the loop goes
	 * on.
	 */
	public void execute(ErrorSink errors) throws SQLException {
		while (resultState != 1) {
			drainRows(errors);
			readTokens(1, errors);
		}
	}

	/**
	 * Same loop as execute, but only when rows (2) or an update count (3) are still pending;
	 * claimConnection calls it to finish another reader's reply.
	 */
	public void drainIfPending(ErrorSink errors) throws SQLException {
		if (resultState == 2 || resultState == 3) {
			while (resultState != 1) {
				drainRows(errors);
				readTokens(1, errors);
			}
		}
	}

	/**
	 * Reads a max-length or xml value, whose 8-byte total length of -1 marks NULL, into sink.
	 * Character data is read in one pass through a decoder; binary data (varbinary, or xml when
	 * xmlColumnType is LONGVARBINARY) arrives as chunks each prefixed by a 4-byte length and ended
	 * by length 0.
	 */
	final void readLobValue(int index, Object sink, byte type,
			StreamConverter innerDecoder, boolean isHeader)
			throws SQLException
	{
		try {
			long len = input.readLong();

			if (len == -1L) { // NULL value
				// NULL kinds: 2 for binary, 10 for text; xml counts as text only when
				// xmlColumnType is LONGVARCHAR or SQLXML. Other types get no NULL call.
				switch (type) {
				case ((byte)165):
					if (isHeader) {
						((AltValueSink) sink).setNull(2);
					} else {
						((ValueSink) sink).setNull(2);
					}
					break;
				case ((byte)167):
				case ((byte)231):
					if (isHeader) {
						((AltValueSink) sink).setNull(10);
					} else {
						((ValueSink) sink).setNull(10);
					}
					break;
				case ((byte)241): {
					short xmlType = ((SQLServerImplConnection) conn.connection.impl).xmlColumnType;
					if (xmlType != Types.LONGVARCHAR && xmlType != Types.SQLXML) {
						if (isHeader) {
							((AltValueSink) sink).setNull(2);
						} else {
							((ValueSink) sink).setNull(2);
						}
						break;
					}
					if (isHeader) {
						((AltValueSink) sink).setNull(10);
					} else {
						((ValueSink) sink).setNull(10);
					}
					break;
				}
				default:
					break;
				}
			} else {
				int fetchSize;
				// fetchSize is conn.lobFetchSize when positive, else 2048, and is passed to
				// ChunkedBuffer.
				if (conn.lobFetchSize > 0) {
					fetchSize = conn.lobFetchSize;
				} else {
					fetchSize = 2048;
				}
				long[] byteLenArr = new long[1];
				ChunkedBuffer buffer = null;
				if (type != ((byte)165) && (type != ((byte)241) || ((SQLServerImplConnection) conn.connection.impl).xmlColumnType != Types.LONGVARBINARY)) {
					StreamConverter streamDecoder = null;
					switch (type) {
					// varchar streams through the column's converter and leaves input.charDecoder
					// at UCS-2; nvarchar and xml use the current input decoder.
					case ((byte)167):
						streamDecoder = innerDecoder;
						input.charDecoder = conn.ucs2Codec;
						break;
					case ((byte)231):
					case ((byte)241):
						streamDecoder = input.charDecoder;
						break;
					default:
						break;
					}
					// All character data is read by one call with ignoreLen true and the total
					// length.
					buffer = readBlobChunks(fetchSize, input, (int) len, streamDecoder, true, byteLenArr, true, buffer, conn.errorFactory);
				} else {
					boolean firstChunk = true;
					// If the first chunk length is 0 an empty buffer is still created, so buffer
					// is not null below; later calls pass firstChunk false so the byte count keeps
					// growing.
					int lenParts = input.readIntLE();
					if (lenParts == 0) {
						buffer = readBlobChunks(fetchSize, input, lenParts, null, firstChunk, byteLenArr, false, buffer, conn.errorFactory);
					}
					for (; lenParts != 0; lenParts = input.readIntLE()) {
						buffer = readBlobChunks(fetchSize, input, lenParts, null, firstChunk, byteLenArr, false, buffer, conn.errorFactory);
						firstChunk = false;
					}
				}
				switch (type) {
				case ((byte)165):
					if (isHeader) {
						((AltValueSink) sink).set(buffer.getValue());
					} else {
						((ValueSink) sink).setBinary(buffer.getValue());
					}
					break;
				case ((byte)167):
				case ((byte)231):
					if (isHeader) {
						((AltValueSink) sink).setCharacters(buffer.getValue());
					} else {
						((ValueSink) sink).setCharacters(buffer.getValue());
					}
					break;
				case ((byte)241): {
					short xmlType = ((SQLServerImplConnection) conn.connection.impl).xmlColumnType;
					if (xmlType != Types.LONGVARCHAR && xmlType != Types.SQLXML) {
						if (isHeader) {
							((AltValueSink) sink).set(buffer.getValue());
						} else {
							((ValueSink) sink).setBinary(buffer.getValue());
						}
						break;
					}
					if (isHeader) {
						((AltValueSink) sink).setCharacters(buffer.getValue());
					} else {
						((ValueSink) sink).setCharacters(buffer.getValue());
					}
					break;
				}
				default:
					break;
				}
			}
		} catch (DataException e) {
			throw conn.errorFactory.create(e);
		}
	}

	/**
	 * Appends one part of a large value to buffer, creating it with fetchSize or resetting it on a
	 * first chunk, and returns it. byteLenArr[0] is the running byte count: zeroed on a first
	 * chunk and advanced by what each append reports. Any exception leaves as a SQLException from
	 * errorFactory.
	 */
	public ChunkedBuffer readBlobChunks(int fetchSize, TdsDataReader input, int lenParts, StreamConverter streamDecoder, boolean firstChunk, long[] byteLenArr, boolean ignoreLen, ChunkedBuffer buffer, ErrorFactory errorFactory) throws SQLException
	{
		try {
			if (buffer == null) {
				buffer = new ChunkedBuffer(fetchSize);
			} else if (firstChunk && !buffer.started) {
				buffer.reset(2);
			}
			if (firstChunk) {
				byteLenArr[0] = 0L;
			}
			if (streamDecoder == null) {
				// Raw bytes are copied in pieces of at most 16384, e.g. 40000 bytes as 16384,
				// 16384 and 7232.
				byte[] chunk = conn.ensureScratchBuffer(16384);
				int bytesRead;
				for (; lenParts > 0; lenParts -= bytesRead) {
					bytesRead = input.readBytes(chunk, 0, Math.min(16384, lenParts));
					byteLenArr[0] += buffer.append(byteLenArr[0], chunk, 0, bytesRead);
				}
			} else {
				boolean failed = false;
				DataException failure = null;
				int bytesRead = 0;
				byte[] chunk = conn.ensureScratchBuffer(8192);
				// With a decoder the part is read as a converted stream in pieces of 8192 until it
				// reports -1.
				InputStream stream = streamDecoder.convert(input.openStream(lenParts, ignoreLen), lenParts);
				while (bytesRead != -1) {
					bytesRead = stream.read(chunk, 0, 8192);
					try {
						if (bytesRead != -1 && !failed) {
							byteLenArr[0] += buffer.append(byteLenArr[0], chunk, 0, bytesRead);
						}
					} catch (DataException e) {
						// keep draining the stream, report the failure afterwards
						stream.skip(lenParts);
						failure = e;
						failed = true;
					}
				}
				// The first append failure is thrown only after the stream is read to its end, so
				// the rest of the value is consumed from input.
				if (failure != null) {
					throw failure;
				}
			}
			return buffer;
		} catch (Exception e) {
			throw errorFactory.create(e);
		}
	}

	/**
	 * One TABNAME entry; parts that were not sent stay empty strings, which readColumnInfo copies
	 * onto columns.
	 */
	class TableNameParts {
		String catalog = "";
		String schema = "";
		String tableName = "";
	}
}
