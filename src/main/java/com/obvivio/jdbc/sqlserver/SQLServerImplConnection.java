/*
 * Adapts a generic JDBC connection layer to SQL Server's TDS protocol: it declares and checks
 * connection properties, opens and logs on a TDS connection, and carries out transactions,
 * savepoints, isolation changes, catalog switches and login impersonation on it.
 * validateProperties must run before connect, because connect turns the flags that
 * validateProperties sets into connection warnings. connect reads every property into fields,
 * builds the TdsConnection, its writer and reader, logs on, and then queries the server for the
 * values later calls depend on. Every later request is built from the three shared fields
 * tdsConnection, reader and writer. Each operation takes one of two paths: a plain SQL batch for
 * TDS versions below 3, or a hand-built packet of type 14 for newer ones.
 */
package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.extensions.DDBulkLoad;
import com.obvivio.jdbc.sqlserver.tds.TdsBaseRequest;
import com.obvivio.jdbc.sqlserver.tds.TdsConnection;
import com.obvivio.jdbc.sqlserver.tds.TdsCursorConstants;
import com.obvivio.jdbc.sqlserver.tds.TdsLoginRequest;
import com.obvivio.jdbc.sqlserver.tds.TdsRequest;
import com.obvivio.jdbc.sqlserverbase.BaseBulkLoad;
import com.obvivio.jdbc.sqlserverbase.BaseColumnData;
import com.obvivio.jdbc.sqlserverbase.BaseConnection;
import com.obvivio.jdbc.sqlserverbase.BaseData;
import com.obvivio.jdbc.sqlserverbase.ColumnInfo;
import com.obvivio.jdbc.sqlserverbase.ConnectionProperties;
import com.obvivio.jdbc.sqlserverbase.ErrorFactory;
import com.obvivio.jdbc.sqlserverbase.ImplConnectionHandler;
import com.obvivio.jdbc.sqlserverbase.ImplResource;
import com.obvivio.jdbc.sqlserverbase.ImplStatement;
import com.obvivio.jdbc.sqlserverbase.PropertyCollector;
import com.obvivio.jdbc.sqlserverbase.SqlServerConnectionBase;
import com.obvivio.jdbc.sqlserverbase.TypeMapper;
import com.obvivio.sqlserverutil.DataException;

import java.net.Socket;
import java.sql.SQLException;
import java.sql.Types;
import java.util.LinkedList;
import java.util.Properties;

/**
 * A connection to an SQL Server database.
 *
 */
public final class SQLServerImplConnection extends SqlServerConnectionBase
{
	private static String footprint = "$Revision: #7 $";

	/**
	 * Set by connect and replaced after the login request, since the login may end on another
	 * server; close, createImplStatement and every request built here read it, so it is null until
	 * connect has built it.
	 */
	TdsConnection tdsConnection;
	/**
	 * True only when the selectMethod property equals "cursor", ignoring case; anything else,
	 * including "direct", leaves it false.
	 */
	boolean useCursor;
	/**
	 * Chooses between two styles of transaction: SET IMPLICIT_TRANSACTIONS, or explicit begin and
	 * commit requests. beginTransaction, commit, rollback, setSavepoint and enableAutoCommit all
	 * branch on it.
	 */
	boolean implicitTransactions;

	/**
	 * Holds 0, 1, 2 or 5, taken in connect from the describeInputParameters names noDescribe,
	 * describeIfString, describeIfDateTime and describeAll; unknown names give 0.
	 */
	int describeInputMode;
	/**
	 * Holds 0 to 5 from the describeOutputParameters names, in the order noDescribe,
	 * describeIfString, describeIfDateTime, describeIfXML, describeIfBinary, describeAll; unknown
	 * names give 0.
	 */
	int describeOutputMode;

	int pendingFlag;
	/**
	 * Starts at maxValue when the object is built, so a later change to the static maxValue
	 * affects only connections built after it.
	 */
	int maxRowCount;

	public static int maxValue = Integer.MAX_VALUE;

	/**
	 * -1 means not loaded yet; loadMaxPrecision queries the server only while the value is
	 * negative, so the query runs at most once per object.
	 */
	int maxPrecision = -1;

	/**
	 * The writer and reader are both replaced from the login request in connect, so they must be
	 * read again after logon rather than cached.
	 */
	public TdsPacketWriter writer;

	public TdsDataReader reader;

	public boolean serverSideUpdatableCursors;
	public boolean computeColumnNames;
	public int lockingMode;

	boolean alwaysReportTriggerResults;

	/**
	 * 0 or 1, chosen in validateProperties; a non-empty codePageOverride turns an nvarchar choice
	 * into 1.
	 */
	int stringInputType;
	/**
	 * 1 only when stringOutputParameterType is "varchar"; a missing or unknown value gives 0.
	 */
	public int stringOutputType;

	/**
	 * Raised by validateProperties when codePageOverride overrides nvarchar, so that connect can
	 * add warning 7016 naming stringInputParameterType.
	 */
	boolean codePageOverrideSet;

	/**
	 * Raised when both describeParameters and describeInputParameters are given; connect then adds
	 * warning 7016 naming describeParameters. validateProperties never clears it.
	 */
	boolean describeParamsOverridden;
	/**
	 * Counts the EXECUTE AS statements still in force; executeAs and revert pop one userStack
	 * entry for each unit they undo.
	 */
	private int executeAsDepth = 0;
	/**
	 * The name last used as database context; executeAs and revert compare it with userStack
	 * entries, ignoring case, to decide whether a USE statement is needed.
	 */
	private String currentUser;
	private String originalUser;
	/**
	 * Created on the first executeAs call with originalUser at the bottom; executeAs pushes one
	 * entry for each EXECUTE AS it sends, so its size stays executeAsDepth plus one.
	 */
	private LinkedList userStack = null;


	/**
	 * Used by connect when packetSize is missing, -1, too large or unparsable.
	 */
	private static int defaultPacketSize = 0x7fff;

	/**
	 * One of the java.sql.Types codes LONGVARCHAR, LONGVARBINARY or SQLXML, chosen in connect from
	 * XMLDescribeType.
	 */
	public short xmlColumnType;
	public int defaultScale;
	public boolean fullyProcessReply;
	public boolean truncateFractionalSeconds;
	public boolean fetchTWFSasTime;
	public boolean fetchTSWTZasTimestamp;
	public int bulkLoadOptions;
	public boolean suppressConnectionWarnings;
	/**
	 * Becomes true only as the last step of connect, so any exception during logon or the later
	 * checks leaves it false.
	 */
	public boolean connected;
	public boolean sendTimestampEscapeAsString;
	public int dateTimeInputType;
	public int dateTimeOutputType;
	public boolean allowPortWithNamedInstance = false;
	/**
	 * Stays -1 unless connect runs loadEngineEdition, which it does only for server major version
	 * 11 and above; setCatalog and supportsUnionOrderBy test it against 5.
	 */
	private int engineEdition = -1;
	public boolean readOnlyIntent;
	public String servicePrincipalName;
	public StringBuilder sqlBuffer = new StringBuilder(50);
	public boolean optionFlag = false;

	/**
	 * Returns -1 before connect, and also after it for servers below major version 11.
	 */
	public int getEngineEdition(){
		return engineEdition;
	}

	/**
	 * Create a new SQL Server implementation connection.
	 */
	public SQLServerImplConnection()
	{
		// Sets base-class defaults: string literals quoted with a single quote, identifiers
		// quoted, and defaultOption 4.
		super.literalQuoteChar = '\''; //$NON-NLS-1$
		super.quoteIdentifiers = true;
		maxRowCount = maxValue;
		super.defaultOption = 4;
	}

	/**
	 * Output the connection properties of this class.
	 *
	 * @param collector The collector to receive output.
	 * @see PropertyCollector
	 */
	@Override
	protected void describeProperties(PropertyCollector collector)
	{
		// Each entry gives the property name, a description, a default text, the allowed values or
		// null, and a flag that is true here only for serverName. Several of these defaults are
		// what connect's null checks rely on.
		collector.addProperty("user","Login ID","",null,false);
		collector.addProperty("password","Login Password","",null,false);

		collector.addProperty("databaseName","Database name","",null,false);
		collector.addProperty("serverName","Server name","",null,true);
		collector.addProperty("portNumber","Port number","1433",null,false);
		collector.addProperty("selectMethod","Select Method","direct",new String [] {"cursor","direct"},false);

		// Shared choice lists reused by several of the entries below.
		String [] trueFalse = new String [] {"false","true"};
		String [] stringTypes = new String [] {"nvarchar","varchar"};

		collector.addProperty("stringInputParameterType","Send String parameters type","nvarchar",stringTypes,false);
		collector.addProperty("stringOutputParameterType","Receive string parameter type","nvarchar",stringTypes,false);

		String [] dateTimeTypes = new String [] {"auto","datetime","datetimeoffset"};

		collector.addProperty("dateTimeInputParameterType","Send Date/Time/Timestamp parameters type","auto",dateTimeTypes,false);
		collector.addProperty("dateTimeOutputParameterType","Receive Date/Time/Timestamp parameter type","auto",dateTimeTypes,false);

		collector.addProperty("useServerSideUpdatableCursors","Use SQLServer native cursors for result set updatabality","false",trueFalse,false);
		collector.addProperty("programName","Name of the application program","",null,false);
		collector.addProperty("hostProcess","Workstation process ID number","0",null,false);
		collector.addProperty("netAddress","Workstation's network interface card address","000000000000",null,false);
		collector.addProperty("WSID","Workstation's ID","",null,false);
		collector.addProperty("codePageOverride","Code page override","",null,false);
		collector.addProperty("alwaysReportTriggerResults","Always Report Trigger Results","false",trueFalse,false);
		collector.addProperty("authenticationMethod", "Authentication method used to connect", "auto", new String [] {"auto","Kerberos","NTLM","NTLMJava","NTLM2Java","UserIdPassword","type4","type2","none"}, false);

		// "-1" here matches connect, which turns -1 into defaultPacketSize.
		collector.addProperty("packetSize","Packet size","-1",null,false);

		collector.addProperty("enableCancelTimeout","Enable Cancel Timeout","false",null,false);

		collector.addProperty("snapshotSerializable","Determines the meaning of the TRANSACTION_SERIALIZABLE transaction isolation level",
		            	"false", null, false);

		collector.addProperty("transactionMode","Transaction mode when autocommit is off",
		            	"implicit", new String [] {"implicit","explicit"}, false);

		collector.addProperty("describeInputParameters","Determines how input parameters are sent to the server",
		            	"noDescribe", new String [] {"noDescribe","describeIfString","describeIfDateTime","describeAll"}, false);

		collector.addProperty("describeOutputParameters","Determines how output parameters are received from the server",
		            	"noDescribe", new String [] {"noDescribe","describeIfString","describeIfDateTime","describeIfXML","describeIfBinary","describeAll"}, false);

		collector.addProperty("encryptionMethod","Specifies the driver encryption method. The encryption method determines whether the driver encrypts and decrypts the data sent between the driver and the database server.",
		            	"NoEncryption", new String [] {"NoEncryption","SSL","RequestSSL","LoginSSL"}, false);

		collector.addProperty("trustStore","An override of javax.net.ssl.trustStore","",null,false);
		collector.addProperty("trustStorePassword","An override of javax.net.ssl.trustStorePassword", "",null,false);

		collector.addProperty("validateServerCertificate","Specifies whether the driver will validate the server certificate returned by the database server.","true",null,false);

		collector.addProperty("hostNameInCertificate", "Specifies the name the driver will use to compare with the Common Name in the certificate returned by the database server during the SSL session establishment.", "", null, false);
		
		collector.addProperty("XMLDescribeType","Specify whether the driver describes XML columns as LONGVARCHAR or LONGVARBINARY","",new String [] {"LONGVARCHAR","LONGVARBINARY",""},false);

		collector.addProperty("longDataCacheSize","Specifies the maximum amount of memory, in kilobytes, the driver will use to buffer long data","2048",null,false);

		collector.addProperty("defaultScale","Specifies the default scale for decimal or numeric output parameters","4",null,false);

		collector.addProperty("fetchTWFSasTime","Allows column values with the TIME with fractional seconds (TWFS) data type (SQL Server 2008 or higher) to be returned as a JDBC TIME data type.","false",trueFalse,false);

		collector.addProperty("fetchTSWTZasTimestamp","Allows column values with the DATETIMEOFFSET data type (SQL Server 2008 or higher) to be returned as a JDBC TIMESTAMP data type.","false",trueFalse,false);

		collector.addProperty("truncateFractionalSeconds","Determines whether the driver will truncate literal and parameterized timestamp values to have only 3 fractional seconds.","true",trueFalse,false);

		collector.addProperty("bulkLoadOptions","Toggles various options for the bulk load process.","2",null,false);

		collector.addProperty("enableBulkLoad","Specifies whether a batch of a prepared INSERT is sent to the server as a bulk load.","false",trueFalse,false);

		// connect stores the parsed number without a range check.
		collector.addProperty("bulkLoadBatchSize","Specifies the number of rows sent to the server in one bulk load batch; 0 sends all rows in one batch.","0",null,false);

		collector.addProperty("suppressConnectionWarnings","Suppress the informational warnings at connect time.","false",trueFalse,false);

		collector.addProperty("domain","Domain to be used for the 'ntlmjava' authentication method.",null,null,false);
		
		collector.addProperty("applicationIntent","Applications read intent", "READWRITE", new String [] {"READONLY", "READWRITE"},false);

	}

	/**
	 * Check and adjust the connection properties before connecting.
	 *
	 * @param propSource the connection properties
	 * @param ref the connection
	 * @param errorFactory used to create the exceptions thrown
	 * @throws SQLException
	 */
	@Override
	public void validateProperties(ConnectionProperties propSource,BaseConnection ref,ErrorFactory errorFactory) throws SQLException
	{
		// Reset on each validation so that an earlier call cannot leave a stale warning for
		// connect.
		codePageOverrideSet = false;

		// Without stringInputParameterType, the older sendStringParametersAsUnicode decides: only
		// "false", ignoring case, selects 1, and everything else, including absence, selects 0.
		String x = propSource.getProperty("stringInputParameterType");
		if(x == null)
		{
			String y = propSource.getProperty("sendStringParametersAsUnicode");
			if(y != null && y.equalsIgnoreCase("FALSE"))
				stringInputType = 1;
			else
				stringInputType = 0;
		}
		else
		{
			// nvarchar gives 0 unless codePageOverride is non-empty, which forces 1 and flags a
			// warning; any value other than nvarchar, such as varchar, gives 1.
			if(x.equalsIgnoreCase("nvarchar"))
			{
				String y = propSource.getProperty("codePageOverride");
				if(y != null && y.length() != 0)
				{
					stringInputType = 1;
					codePageOverrideSet = true;
				}
				else
					stringInputType = 0;
			}
			else
				stringInputType = 1;
		}
		String y = propSource.getProperty("describeParameters");
		// The older describeParameters is copied into describeInputParameters only when the newer
		// property is absent, and only for noDescribe (case ignored) and describeIfString (exact
		// case); other values are not copied. If both are given, describeParamsOverridden is
		// raised instead.
		if(propSource.getProperty("describeInputParameters") == null)
		{
			if(y != null)
			{
				if(y.equalsIgnoreCase("noDescribe"))
					propSource.setProperty("describeInputParameters","noDescribe");
				else if(y.equals("describeIfString"))
					propSource.setProperty("describeInputParameters","describeIfString");
			}
		}
		else if(y != null)
			describeParamsOverridden = true;
		// Check whether a port is given when an instance name is used in the server name. By default not allowed.
		String z = propSource.getProperty("allowPortWithNamedInstance");
		// Boolean.valueOf gives true only for "true" in any case, so any other text keeps the ban
		// on ports with named instances.
		if(z != null)
		{
			allowPortWithNamedInstance = Boolean.valueOf(z).booleanValue();
		}
		
		String serverName = propSource.getProperty("serverName");
		
		// A backslash in serverName marks a named instance; with the override off, a non-empty
		// portNumber then fails with error 7028 and SQLState 08001. For example, "host\inst"
		// together with "1433" throws.
		if(!allowPortWithNamedInstance && (serverName != null && serverName.length() > 0) && serverName.indexOf('\\') != -1)
		{
			String serverPort = propSource.getProperty("portNumber");
			if(serverPort != null && serverPort.length() > 0)
				throw errorFactory.createException(7028, "08001");
		}
	}

	/**
	 * Return a Type Mapper implementation for this connection.
	 *
	 * @return a new type mapper.
	 * @throws SQLException
	 */
	@Override
	public TypeMapper createTypeMapper() throws SQLException
	{
		// A fresh SqlTypeMapper on each call.
		return new SqlTypeMapper();
	}

	/**
	 * Returns a new bulk loader. Not available for major version 7.
	 *
	 * @return a new bulk loader object
	 * @throws SQLException
	 */
	@Override
	public DDBulkLoad createBulkLoad() throws SQLException
	{
		// Asks the driver metadata for the server's major version; version 7 gets error 6179, the
		// same code connect adds as a warning when it disables bulk load.
		if(super.connection.getMetaData().getDatabaseMajorVersion() == 7)
			throw super.exceptionFactory.createException(6179,"HY000");

		return new BaseBulkLoad(super.connection);
	}

	/**
	 * Return the implementation resource object for this connection.
	 *
	 * @return a new resource object
	 * @throws SQLException
	 */
	@Override
	public ImplResource createImplResource() throws SQLException
	{
		// A fresh resource object bound to the outer JDBC connection on each call.
		return new SQLServerImplResource(super.connection);
	}

	/**
	 * Create a new request bound to the TDS connection, session and channel
	 * of this connection.
	 *
	 * @return a new request.
	 */
	public TdsBaseRequest createTdsRequest()
	{
		// Uses the current triple of connection, reader and writer, so a request made before
		// connect finishes logon would carry the pre-login objects.
		return new TdsBaseRequest( tdsConnection, reader, writer);
	}

	/**
	 * Execute a basic TDS sql operation.
	 */
	private final void executeSql(String sql) throws SQLException
	{
		// Runs one statement whose rows are not read back. Across this class, calls that read a
		// row or column metadata pass 1 to execute, and calls that only run a command pass 3.
		TdsRequest request = new TdsRequest( tdsConnection, reader, writer);
		request.setSql(sql);
		request.setStatement(null);
		// Messages from the server are gathered into the connection's warnings; the request is
		// closed afterwards.
		request.execute(3, super.warnings);
		request.close();
	}


	/**
	 * Read the connection properties, open the TDS connection and log on
	 * to the server.
	 *
	 * @throws SQLException
	 */
	@Override
	public void connect() throws SQLException
	{

		// Needs validateProperties to have run first, because the warnings below depend on flags
		// it sets.
		String x = super.properties.getProperty("stringOutputParameterType");
		if(x == null)
			stringOutputType = 0;
		else
		{
			if(x.equalsIgnoreCase("nvarchar"))
				stringOutputType = 0;
			else if(x.equalsIgnoreCase("varchar"))
				stringOutputType = 1;
			else
				stringOutputType = 0;
		}

		// Only "true", ignoring case, turns trigger results on; absence or any other text gives
		// false.
		x = super.properties.getProperty("alwaysReportTriggerResults");
		if(x != null && x.equalsIgnoreCase("true"))
			alwaysReportTriggerResults = true;
		else
			alwaysReportTriggerResults = false;
		if(codePageOverrideSet)
		{
			String []params = new String[1];
			params[0]="stringInputParameterType"; //$NON-NLS-1$
			super.warnings.addWarning(7016,params);
		}
		if(describeParamsOverridden)
		{
			String []params = new String[1];
			params[0]="describeParameters"; //$NON-NLS-1$
			super.warnings.addWarning(7016,params);
		}

		// A missing or unparsable replyBufferSize leaves 0, which is passed to the TdsConnection
		// as it is.
		x = super.properties.getProperty("replyBufferSize");
		int replyBufferSize = 0;
		if(x != null)
		{
			try
			{
				replyBufferSize = Integer.parseInt(x);
			}
			catch(Exception ignored)
			{}
		}

		// packetSize counts in units of 512 bytes: -1 or any value above 63 gives
		// defaultPacketSize, 0 passes 0, and any other value is shifted left by 9. For example, 8
		// gives 4096 and 63 gives 32256; unparsable text keeps the default.
		int packetsize = defaultPacketSize;
		x = super.properties.getProperty("packetSize");
		if(x != null)
		{
			try
			{
				int temp = Integer.parseInt(x);
				if(temp == -1 || temp > 0x3f)
					packetsize = defaultPacketSize;
				else if(temp == 0)
					packetsize = 0;
				else
					packetsize = temp << 9;
			}
			catch(Exception l)
			{}
		}
		// Length of the buffer for multi-statement handling
		int maxStatementBufferLength = super.connection.getMaxStatementBufferLength();

		// selectMethod is read without a null check, so a value must be present;
		// describeProperties declares "direct" as its default.
		x = super.properties.getProperty("selectMethod");
		useCursor = x.equalsIgnoreCase("cursor");

		// Only a transactionMode other than "implicit" turns explicit transactions on; a missing
		// value keeps implicit mode.
		x = super.properties.getProperty("transactionMode");
		implicitTransactions = true;		// Default is true.
		if(x != null)
			implicitTransactions = x.equalsIgnoreCase("implicit");

		// The four recognised names map to 0, 1, 2 and 5; the gap between 2 and 5 keeps
		// describeAll at the same number as in the output list below.
		x = super.properties.getProperty("describeInputParameters");
		describeInputMode = 0;
		if(x != null)
		{
			if(x.equalsIgnoreCase("describeIfString"))
				describeInputMode = 1;
			else if(x.equalsIgnoreCase("describeIfDateTime"))
				describeInputMode = 2;
			else if(x.equalsIgnoreCase("describeAll"))
				describeInputMode = 5;
		}

		x = super.properties.getProperty("describeOutputParameters");
		describeOutputMode = 0;
		if(x != null)
		{
			if(x.equalsIgnoreCase("describeIfString"))
				describeOutputMode = 1;
			else if(x.equalsIgnoreCase("describeIfDateTime"))
				describeOutputMode = 2;
			else if(x.equalsIgnoreCase("describeIfXML"))
				describeOutputMode = 3;
			else if(x.equalsIgnoreCase("describeIfBinary"))
				describeOutputMode = 4;
			else if(x.equalsIgnoreCase("describeAll"))
				describeOutputMode = 5;
		}

		// Column name computing stays on unless the property is exactly "false", ignoring case.
		x = super.properties.getProperty("computeColumnNames");
		computeColumnNames = true;
		if(x != null && x.equalsIgnoreCase("false"))
			computeColumnNames = false;

		x = super.properties.getProperty("useServerSideUpdatableCursors");
		if(x != null)
			serverSideUpdatableCursors = x.equalsIgnoreCase("true");

		// XMLDescribeType is also read without a null check; its declared default is the empty
		// string, which falls through to the driver's useLongVarcharForXml choice and, when that
		// is false, to SQLXML.
		x = super.properties.getProperty("XMLDescribeType");
		if(x.equalsIgnoreCase("LONGVARCHAR"))
			xmlColumnType = Types.LONGVARCHAR;
		else if(x.equalsIgnoreCase("LONGVARBINARY"))
			xmlColumnType = Types.LONGVARBINARY;
		else if(super.connection.useLongVarcharForXml())
		{
			x = "LONGVARCHAR"; 			//$NON-NLS-1$
			xmlColumnType = Types.LONGVARCHAR;
		}
		else
		{
			x = "SQLXML"; 				 //$NON-NLS-1$
			xmlColumnType = Types.SQLXML;
		}

		// A negative or unparsable defaultScale falls back to 4, the same default
		// describeProperties declares.
		x = super.properties.getProperty("defaultScale");
		defaultScale = 4;
		if(x != null)
		{
			try
			{
				defaultScale = Integer.parseInt(x);
				if(defaultScale < 0)
					defaultScale = 4;
			}
			catch(Exception ignored)
			{}
		}

		// The flags from here on are all parsed the same way: a fixed word, ignoring case, turns a
		// flag away from its default, and anything else, including absence, keeps the default.
		x = super.properties.getProperty("fullyProcessReply");
		if(x != null && x.equalsIgnoreCase("true"))
			fullyProcessReply = true;
		else
			fullyProcessReply = false;

		x = super.properties.getProperty("fetchTWFSasTime");
		if(x != null && x.equalsIgnoreCase("true"))
			fetchTWFSasTime = true;
		else
			fetchTWFSasTime = false;

		x = super.properties.getProperty("fetchTSWTZasTimestamp");
		if(x != null && x.equalsIgnoreCase("true"))
			fetchTSWTZasTimestamp = true;
		else
			fetchTSWTZasTimestamp = false;

		// truncateFractionalSeconds and, below, sendTimestampEscapeAsString default to true and
		// are switched off only by "false".
		x = super.properties.getProperty("truncateFractionalSeconds");
		if(x != null && x.equalsIgnoreCase("false"))
			truncateFractionalSeconds = false;
		else
			truncateFractionalSeconds = true;


		// A negative or unparsable value gives 0; an absent property also gives 0, not the "2"
		// that describeProperties declares.
		x = super.properties.getProperty("bulkLoadOptions");
		bulkLoadOptions = 0;
		if(x != null)
		{
			try
			{
				bulkLoadOptions = Integer.parseInt(x);
				if(bulkLoadOptions < 0)
					bulkLoadOptions = 0;
			}
			catch(Exception ignored)
			{}
		}

		// Only a request at this point; for major version 7 it is switched off after logon.
		x = super.properties.getProperty("enableBulkLoad");
		super.connection.bulkLoadRequested = x != null && x.equalsIgnoreCase("true");

		// Stored without a range check; 0 means all rows in one batch.
		x = super.properties.getProperty("bulkLoadBatchSize");
		super.bulkLoadBatchSize = 0;
		if(x != null)
		{
			try
			{
				super.bulkLoadBatchSize = Integer.parseInt(x);
			}
			catch(Exception ignored)
			{}
		}

		x = super.properties.getProperty("suppressConnectionWarnings");
		if(x != null && x.equalsIgnoreCase("true"))
			suppressConnectionWarnings = true;
		else
			suppressConnectionWarnings = false;

		x = super.properties.getProperty("sendTimestampEscapeAsString");
		if(x != null && x.equalsIgnoreCase("false"))
			sendTimestampEscapeAsString = false;
		else
			sendTimestampEscapeAsString = true;

		// auto or any unknown value gives 0, datetime 1 and datetimeoffset 2; the output type
		// below uses the same numbering.
		x = super.properties.getProperty("dateTimeInputParameterType");
		dateTimeInputType = 0;
		if(x != null)
		{
			if(x.equalsIgnoreCase("datetime"))
				dateTimeInputType = 1;
			else if(x.equalsIgnoreCase("datetimeoffset"))
				dateTimeInputType = 2;
		}

		x = super.properties.getProperty("dateTimeOutputParameterType");
		dateTimeOutputType = 0;
		if(x != null)
		{
			if(x.equalsIgnoreCase("datetime"))
				dateTimeOutputType = 1;
			else if(x.equalsIgnoreCase("datetimeoffset"))
				dateTimeOutputType = 2;
		}


		// Without applicationIntent, readOnlyIntent keeps its previous value, which is false on a
		// new object.
		x = super.properties.getProperty("applicationIntent");
		if(x != null)
		{
			if(x.equalsIgnoreCase("READONLY"))
				readOnlyIntent = true;
			else
				readOnlyIntent = false;
		}

		x = super.properties.getProperty("servicePrincipalName");
		if(x != null)
			servicePrincipalName = x;
		
		// Cleared before logon so that a failed connect never leaves an earlier true value in
		// place.
		connected = false;
		// wsID carries the password text, when the properties hold one, into the TdsConnection
		// constructor; without a password it stays null.
		String wsID = null;
		if(super.properties.hasPassword())
			wsID = new String(super.properties.getPassword());
		// Create a Tds connection object to handle all of the network communication
		// with the server.
		this.tdsConnection = new TdsConnection(super.properties.getProperty("serverName"), super.properties.getProperty("portNumber"),
		                                       wsID, super.properties.getProperty("authenticationMethod"), super.properties.getProperty("encryptionMethod"), replyBufferSize, packetsize,
		                                       maxStatementBufferLength, super.properties.getProperty("codePageOverride"), super.properties, super.warnings,super.exceptionFactory,super.connection);
		// longDataCacheSize is parsed without a guard, so a missing or non-numeric value makes
		// connect throw NumberFormatException.
		tdsConnection.lobFetchSize = Integer.parseInt(super.properties.getProperty("longDataCacheSize"));

		// The "writer" object that we use to send packets.
		this.writer = tdsConnection.getTdsChannel();

		// The "reader" object that we use to read data back from the server.
		this.reader = tdsConnection.createTdsSession();

		// Log on to the server.
		x = super.properties.getProperty("WSID");
		// A non-empty clientHostName replaces WSID as the workstation name sent with the login.
		String cname = super.properties.getProperty("clientHostName");
		if (cname != null && cname.length() != 0) {
			x = cname;
		}

		// The login request is built on the freshly created connection, reader and writer,
		// together with the password the TdsConnection holds.
		TdsLoginRequest loginRequest = new TdsLoginRequest( tdsConnection, reader, writer,
		                               super.warnings, tdsConnection.getPassword(),
		                               super.properties.getProperty("databaseName"), super.properties.getProperty("programName"),
		                               super.properties.getProperty("programID"), super.properties.getProperty("netAddress"),
		                               x, super.properties);
		// Only after this returns does the routed connection below become the one used for
		// everything else.
		loginRequest.processResult(null);
		// A routed login ends on another server: carry on with its connection.
		tdsConnection = loginRequest.conn;
		// The writer and reader must be replaced together with the connection; keeping the old
		// ones would send later requests over the pre-routing channel.
		writer = loginRequest.output;
		reader = loginRequest.input;

		// Check whether the major version is 9 or more
		int tdsVer = tdsConnection.getMajorVersion();
		// Major version 9 or above marks TDS 9 support in the base class.
		if (tdsVer >= 9) {
			super.supportsTds9 = true;
		}

		// Load max precision for decimal and numeric types
		loadMaxPrecision();

		// Reset to 0 so that only an explicit "optimistic" selects 1.
		lockingMode = 0;

		x = super.properties.getProperty("lockingMode");
		if(x != null)
		{
			try
			{
				if(x.equalsIgnoreCase("optimistic"))
					lockingMode = 1;
			}
			catch(Exception e)
			{
			}
		}


		// Version 7 servers cannot bulk load, so the request is dropped and warning 6179 added
		// instead of failing the connect.
		if(tdsConnection.getMajorVersion() == 7 && super.connection.bulkLoadRequested)
		{
			super.connection.bulkLoadRequested = false;
			super.warnings.addWarning(6179);
		}

		// Load engine edition here
		if (tdsConnection.getMajorVersion() >= 11){
			loadEngineEdition();
		}

		// This check runs after loadEngineEdition, so it can only fire on servers of major version
		// 11 or above; it throws 7029 before connected is set.
		if (super.restrictedMode && engineEdition == 5){
			throw super.exceptionFactory.createException(7029);
		}
		
		connected = true;
	}


	/**
	 * Close the TDS connection, if one was opened.
	 * @throws SQLException
	 */
	@Override
	public void close() throws SQLException
	{
		// tdsConnection is null when connect never reached its construction, and then there is
		// nothing to close.
		if(tdsConnection != null)
			tdsConnection.close();
	}

	@Override
	protected ImplStatement createImplStatement(int resultSetType, int resultSetConcurrency) throws SQLException
	{
		// Statements share this connection's TdsConnection but are given neither its reader nor
		// its writer.
		return new TdsStatement(tdsConnection,resultSetType,resultSetConcurrency,super.exceptionFactory);
	}


	/**
	 * Define the connection protocol.
	 *
	 * @return always 1.
	 */
	@Override
	public int getProtocolType()
	{
		// A fixed protocol code reported to the base layer.
		return 1;
	}


	/**
	 * Start a transaction: either switch implicit transactions on, or begin
	 * an explicit transaction.
	 * @throws SQLException
	 */
	@Override
	protected void beginTransaction() throws SQLException
	{
		// In implicit mode only the session option is set; the server opens a transaction with the
		// next statement.
		if (implicitTransactions)
			executeSql("SET IMPLICIT_TRANSACTIONS ON");
		else {
			// This is begin tran: 5, 0x00, 0x00
			if (tdsConnection.getTdsVersion() < 3) {
				// TDS versions below 3 use a plain SQL batch; newer ones send packet type 14 with
				// request code 5 and two zero bytes.
				executeSql("BEGIN TRAN");
			}
			else {
				// The DataException from the packet writer is converted through the exception
				// factory, so callers see only SQLException.
				TdsRequest request = new TdsRequest(tdsConnection, reader, writer);
				request.packet.packetType = 14;
				try {
					request.packet.writeShort(5);
					request.packet.writeByte(0x00);
					request.packet.writeByte(0x00);
				} catch (DataException e) {
					throw super.exceptionFactory.create(e);
                }
				request.setStatement(null);
				request.execute(3,super.warnings);
				request.close();
			}
		}
		// Raised only in implicit mode; enableAutoCommit clears it again.
		if (implicitTransactions)
			tdsConnection.implicitTransactionsOn = true;
	}

	/**
	 * Send a transaction manager request for commit or rollback.
	 *
	 * @param commit True if doing a commit, False if doing a rollback.
	 * @param newTransaction  True if a new transaction is beginning.
	 * @param isolation Transaction Isolation Level. 0 if no new level is set.
	 * @param name A name for a savepoint -- null if no savepoint.
	 */

	private final void sendTransactionRequest(boolean commit,boolean newTransaction,int isolation,
	        String name) throws SQLException
	{
		// The isolation argument uses the java.sql.Connection level numbers 1, 2, 4 and 8, plus
		// 16, which setTransactionIsolation spells SNAPSHOT. Levels not listed leave 0.
		int newIsolationLevel=0; // 0 doesn't mean anything here.

		// Wire values: 1 to 1, 2 to 2, 4 to 3, 16 to 5, and 8 to 4, or to 5 (the snapshot value)
		// when snapshotSerializable is "true". For example, level 4 sends 3.
		switch(isolation)
		{
			case 0:
				// No change to isolation level.
				break;
			case 2:
				newIsolationLevel = 2;
				break;
			case 1:
				newIsolationLevel = 1;
				break;
			case 4:
				newIsolationLevel = 3;
				break;
			case 16:
				newIsolationLevel = 5;
				break;
			case 8:
				// Serializable may be mapped to snapshot.
				String x = super.properties.getProperty("snapshotSerializable");
				if(x==null || !x.equalsIgnoreCase("true"))
					newIsolationLevel=4;
				else
					newIsolationLevel=5;
				break;
		}

		try
		{
			// A non-zero transactionId means a transaction is open; only then are commit and
			// rollback sent. With none open, only a request for a new transaction sends anything,
			// and that is a plain begin.
			if(this.tdsConnection.transactionId != 0)
			{

				TdsRequest request = new TdsRequest(tdsConnection, reader, writer);
				request.packet.packetType = 14;
				// Request code 7 commits and 8 rolls back.
				request.packet.writeShort(commit ? 7 : 8);
				if(name!=null)
				{
					// Names longer than 127 characters are cut to 127, so that twice the length
					// still fits in one byte.
					int length=name.length();
					if(length>127)
					{
						length=127;
						name=name.substring(0,127);
					}
					// The length byte counts bytes of UTF-16 text: a 10-character name sends 20,
					// and 127 sends 254.
					request.packet.writeByte(length << 1); // FYI, this is "Unicode name length"
					request.packet.writeUnicodeChars(name);
				}
				else
					request.packet.writeByte(0); // If there is no name to be sent, send a zero-length name.

				// When a new transaction follows, the packet adds a flag byte of 1, the isolation
				// byte from the switch above and a zero-length transaction name; otherwise a
				// single zero byte ends it.
				if(newTransaction)
				{
					request.packet.writeByte(1);
					request.packet.writeByte(newIsolationLevel);
					request.packet.writeByte(0x0000); // Transaction name length.

				}
				else
					request.packet.writeByte(0x00);
				request.setStatement(null);
				request.execute(3, super.warnings);
				request.close();
			}
			else if (newTransaction)
			{
				 // Same as beginTran packet above
				TdsRequest request = new TdsRequest(tdsConnection, reader, writer);
				// No isolation is sent here, so a transaction begun on this path keeps the
				// session's current level.
				request.packet.packetType = 14;
				request.packet.writeShort(5);
				request.packet.writeByte(0x00); // No need to specify isolation
				request.packet.writeByte(0x00);
				request.setStatement(null);
				request.execute(3, super.warnings);
				request.close();
			}
		}
		catch (DataException e)
		{
			throw super.exceptionFactory.create(e);
		}


	}

	/**
	 * Commit a transaction.
	 * @throws SQLException
	 */
	@Override
	protected void commit() throws SQLException
	{
		// In implicit mode the commit starts no new transaction, because the server opens one
		// itself on the next statement.
		if(implicitTransactions)
		{
			// On older TDS the @@TRANCOUNT guard keeps the commit from failing when no transaction
			// is open; the packet path gets the same effect from sendTransactionRequest's
			// transactionId check.
			if(tdsConnection.getTdsVersion() < 3)
				executeSql("IF @@TRANCOUNT > 0 COMMIT TRAN");
			else
				sendTransactionRequest(true,false, 0, null);
		}
		else
		{
			// In explicit mode every commit immediately begins the next transaction, so one stays
			// open while autocommit is off.
			if(tdsConnection.getTdsVersion() < 3)
				executeSql("IF @@TRANCOUNT > 0 COMMIT TRAN BEGIN TRAN");
			else
				sendTransactionRequest(true, true, 0, null);
		}
	}

	/**
	 * Roll back a transaction.
	 * @throws SQLException
	 */
	@Override
	protected void rollback() throws SQLException
	{
		// Mirrors commit, with ROLLBACK and request code 8 in place of COMMIT and code 7.
		if(implicitTransactions)
		{
			if(tdsConnection.getTdsVersion() < 3)
				executeSql("IF @@TRANCOUNT > 0 ROLLBACK TRAN");
			else
				sendTransactionRequest(false,false, 0, null);
		}
		else
		{
			if(tdsConnection.getTdsVersion() < 3)
				executeSql("IF @@TRANCOUNT > 0 ROLLBACK TRAN BEGIN TRAN");
			else
				sendTransactionRequest(false,true, 0, null);
		}
	}

	/**
	 * Roll back a transaction to a save point.
	 */
	@Override
	protected void rollbackToSavepoint(String save) throws SQLException
	{
		// A rollback request that carries the savepoint name and begins no new transaction; on
		// older TDS the name is bracketed with bracketIdentifier.
		if(tdsConnection.getTdsVersion() < 3)
			executeSql("IF @@TRANCOUNT > 0 ROLLBACK TRAN "+bracketIdentifier(save));
		else
			sendTransactionRequest(false,false,0,save);
	}

	/**
	 * Set a save point. For newer TDS versions a save tran request is sent,
	 * preceded by a begin tran request if needed.
	 * @throws SQLException
	 */
	@Override
	protected void setSavepoint(String name) throws SQLException
	{
		// Taken only in implicit mode when bit 2 of the driver's connectionFlags is set; the whole
		// sequence is one batch that ends with SAVE TRAN under the bracketed name.
		if((implicitTransactions)&&((super.connection.connectionFlags&2)>0))
			executeSql("IF @@TRANCOUNT = 0 "+				 //$NON-NLS-1$
			              "BEGIN "+						 //$NON-NLS-1$
			              "BEGIN TRAN "+					 //$NON-NLS-1$
			              "COMMIT "+						 //$NON-NLS-1$
			              "END; "+						 //$NON-NLS-1$
			              "SAVE TRAN "+ bracketIdentifier(name));									 //$NON-NLS-1$
		else if(tdsConnection.getTdsVersion() < 3)
			executeSql("IF @@TRANCOUNT = 0 BEGIN TRAN "+			 //$NON-NLS-1$
			              "; SAVE TRAN "+ bracketIdentifier(name));									 //$NON-NLS-1$
		else
		{
			// The same request object serves both packets on this path: an optional begin, then
			// the save.
			TdsRequest request = new TdsRequest(tdsConnection, reader, writer);

			// SAVE TRAN needs an open transaction, so when transactionId shows none, a begin
			// request with code 5 is sent first.
			if(tdsConnection.transactionId == 0)
			{
				try
				{
					// begin transaction
					request.packet.packetType = 14;
					request.packet.writeShort(5);
					request.packet.writeByte(0x00); // No need to specify isolation
					request.packet.writeByte(0x00);
				}
				catch (DataException e)
				{
					throw super.exceptionFactory.create(e);
				}
				request.setStatement(null);
				request.execute(3, super.warnings);
				request.close();
			}

			try
			{
				// Send a custom packet to create a save tran savepoint
				request.packet.packetType = 14;
				// Request code 9 carries the savepoint name, with the same 127-character limit and
				// byte-count length as in sendTransactionRequest.
				request.packet.writeShort(9);

				if(name!=null)
				{
					int length=name.length();
					if(length>127)
					{
						length=127;
						name=name.substring(0,127);
					}
					request.packet.writeByte(length << 1); // FYI, this is "Unicode name length"
					request.packet.writeUnicodeChars(name);
				}
				else
					request.packet.writeByte(0); // If there is no name to be sent, send a zero-length name.
				//there is nothing else in this request
				request.setStatement(null);

				request.execute(3, super.warnings);
				request.close();
			}
			catch (DataException e)
			{
				throw super.exceptionFactory.create(e);
			}
		}
	}

	/**
	 * Enclose a name in square brackets, doubling any closing bracket.
	 */
	private static String bracketIdentifier(String name)
	{
		// Any closing bracket is doubled so the name cannot end the bracket early: "a]b" becomes
		// "[a]]b]".
		return "[" + (name == null ? null : name.replace("]", "]]")) + "]";
	}

	/**
	 * Commit any open transaction and leave transaction mode.
	 * @throws SQLException
	 */
	@Override
	protected void enableAutoCommit() throws SQLException
	{
		// Implicit mode and older TDS both commit through SQL, guarded by @@TRANCOUNT, and turn
		// the session option off in the same batch.
		if(implicitTransactions || tdsConnection.getTdsVersion() < 3)
			executeSql("IF @@TRANCOUNT > 0 COMMIT TRAN "+						//$NON-NLS-1$
			              "SET IMPLICIT_TRANSACTIONS OFF");							//$NON-NLS-1$
		else
		{
			// With explicit transactions on newer TDS, only an open transaction is committed,
			// using code 7 with an empty name and no new transaction.
			if(tdsConnection.transactionId != 0)
			{
				try
				{
					TdsRequest request = new TdsRequest(tdsConnection, reader, writer);
					request.packet.packetType = 14;
					request.packet.writeShort(7);
					request.packet.writeByte(0x00);
					request.packet.writeByte(0x00);
					request.setStatement(null);
					request.execute(3, super.warnings);
					request.close();
				}
				catch (DataException e)
				{
					throw super.exceptionFactory.create(e);
				}
			}
		}
		// Cleared on every path, including the one where nothing was sent.
		tdsConnection.implicitTransactionsOn = false;
	}


	/**
	 * Return the default transaction isolation level (read committed).
	 */
	@Override
	protected int getDefaultTransactionIsolation() throws SQLException
	{
		// 2 is java.sql.Connection.TRANSACTION_READ_COMMITTED.
		return 2;
	}

	/**
	 * Change the transaction isolation level of this connection.
	 * @throws SQLException
	 */
	@Override
	protected void setTransactionIsolation(int level) throws SQLException
	{
		// Use a transaction manager request when possible.
		if(tdsConnection.getTdsVersion() >= 3 && (tdsConnection.transactionId != 0) && !super.restrictedMode)
			sendTransactionRequest(true,true,level,null);
		// Otherwise use SET TRANSACTION ISOLATION LEVEL command.
		else
		{
			// The SQL path is used on older TDS, in restricted mode, or when no transaction is
			// open; the packet path above commits the open work and begins a new transaction at
			// the new level.
			String x = new String("SET TRANSACTION ISOLATION LEVEL "); //$NON-NLS-1$
			switch(level)
			{
				case 2:
					x += "READ COMMITTED"; //$NON-NLS-1$
					break;
				case 1:
					x += "READ UNCOMMITTED"; //$NON-NLS-1$
					break;
				case 4:
					x += "REPEATABLE READ"; //$NON-NLS-1$
					break;
				// Snapshot needs major version 9 or above; older servers get error 7023, on the
				// direct request for 16 as well as through snapshotSerializable.
				case 16:
					if(tdsConnection.getMajorVersion() < 9)
						throw super.exceptionFactory.createException(7023);
					else
						x += "SNAPSHOT"; //$NON-NLS-1$
					break;
				// With snapshotSerializable set to "true", a request for serializable is run as
				// SNAPSHOT; otherwise it stays SERIALIZABLE.
				case 8:
					String s = super.properties.getProperty("snapshotSerializable");
					if(s!=null && s.equalsIgnoreCase("true"))		//$NON-NLS-1$
					{
						if(tdsConnection.getMajorVersion() < 9)
							throw super.exceptionFactory.createException(7023);
						else
							x += "SNAPSHOT"; //$NON-NLS-1$
					}
					else
					{
					x += "SERIALIZABLE"; //$NON-NLS-1$
					}
					break;
			}
			executeSql(x);
		}
	}

	/**
	 * Return the name reported by the TDS connection.
	 * @throws SQLException
	 */
	@Override
	protected String getServerName() throws SQLException
	{
		// The name comes from the TDS connection, not from the serverName property; executeAs also
		// uses this value as its first database context.
		return tdsConnection.getServerName();
	}


	/**
	 * Set the catalog (i.e. the name of a database) that we are currently
	 * using. Not done for engine edition 5.
	 * @throws SQLException
	 */
	@Override
	protected void setCatalog(String catalogName) throws SQLException
	{
		// Edition 5 skips the USE statement, and the call returns without error.
		if(engineEdition==5)
			return;
		TdsRequest request = new TdsRequest(tdsConnection, reader, writer);

		// The catalog name is bracketed and its closing brackets doubled, in the same way as in
		// bracketIdentifier.
		request.setSql("USE ["+(catalogName == null ? null : catalogName.replace("]", "]]"))+"]");

		request.setStatement(null);
		request.execute(3, super.warnings);
		request.close();
	}


	/**
	 * Send the statement "select @@MAX_PRECISION", which retrieves the value
	 * so that we can cap off returned precisions.
	 */
	private final void loadMaxPrecision()
	{
		if(maxPrecision < 0)
		{
			try
			{
				// Reads the first column of the one result row as an integer; any SQLException on
				// the way leaves the 28 fallback.
				TdsRequest request = new TdsRequest(tdsConnection, reader, writer);
				request.setSql("select @@MAX_PRECISION");
				request.setStatement(null);
				request.execute(1,null);
				request.readRow(null);

				request.fetchColumn(1,4);
				maxPrecision = request.getColumn(1).typeInfo.getIntValue();
				request.close();
			}
			catch(SQLException e)
			{
				// Discard any error and fall back to a max precision of 28.
				maxPrecision = 0x1C;
			}
		}
	}

	/**
	 * Query SERVERPROPERTY('EngineEdition') and store the result.
	 * @throws SQLException
	 */
	private final void loadEngineEdition()throws SQLException{
		// Unlike loadMaxPrecision, errors here are not caught, so a failed query makes connect
		// fail.
		TdsRequest request = new TdsRequest(tdsConnection,reader,writer);
		request.setSql("SELECT SERVERPROPERTY ('EngineEdition')");//$NON-NLS-1$
		request.setStatement(null);
		request.execute(1,null);
		request.readRow(null);
		request.fetchColumn(1,4);
	    // The first column of the single row becomes engineEdition, which supportsUnionOrderBy,
	    // setCatalog and connect's restricted-mode check read.
	    int valueFromServer=request.getColumn(1).typeInfo.getInt(null);
		engineEdition=valueFromServer;
		request.close();
	}

	/**
	 * Maps an SQL Server error number to an SQLState string.
	 */
	public static String sqlStateForError(int error)
	{
		// Groups server error numbers under standard SQLState codes; for example 2627 gives
		// "23000" and 1205 gives "40001".
		switch(error)
		{
			case 109:
			case 110:
			case 213:
				return "21S01";

			case 120:
			case 121:
				return "07008";

			case 168:
			case 220:
			case 232:
			case 236:
			case 237:
			case 238:
			case 240:
			case 244:
			case 246:
			case 248:
			case 535:
			case 1007:
				return "22003";

			case 170:
			case 229:
			case 230:
				return "42000";

			case 206:
			case 235:
			case 245:
			case 247:
			case 249:
			case 256:
			case 305:
			case 409:
			case 518:
			case 529:
				return "22018";

			case 207:
			case 1911:
				return "42S22";

			case 208:
			case 239:
			case 267:
			case 1906:
			case 2501:
			case 2706:
			case 3701:
			case 4401:
			case 4701:
			case 4902:
			case 4924:
				return "42S02";

			case 210:
			case 211:
			case 241:
			case 242:
			case 295:
			case 296:
			case 517:
				return "22007";

			case 221:
			case 233:
			case 234:
			case 272:
			case 273:
			case 515:
			case 544:
			case 547:
			case 1505:
			case 1508:
			case 2601:
			case 2615:
			case 2627:
			case 3604:
			case 3605:
			case 8101:
				return "23000";

			case 266:
			case 628:
			case 3902:
			case 3903:
			case 3906:
			case 3908:
			case 6401:
				return "25000";

			case 310:
				return "22025";

			case 512:
				return "21000";

			case 550:
				return "44000";

			case 919:
			case 926:
			case 3606:
			case 3607:
			case 3622:
			case 5701:
			case 5703:
				return "01000";

			case 1010:
				return "22019";

			case 1205:
			case 1211:
			case 7112:
				return "40001";

			case 1913:
				return "42S11";

			case 2705:
			case 2727:
			case 4506:
				return "42S21";

			case 2714:
				return "42S01";

			case 3718:
				return "42S12";

			case 4002:
			case 18456:
			case 18459:
				return "28000";

			case 4019:
			case 17809:
			case 18450:
			case 18458:
				return "08004";

			case 4060:
				return "08001";

			case 4409:
			case 4501:
			case 4502:
				return "21S02";

			case 8115:
			case 8152:
				return "22001";

			case 8134:
				return "22012";

			case 8153:
				return "01003";

			case 16902:
				return "HY109";

			case 16916:
				return "34000";

			case 16930:
			case 16931:
				return "24000";

			case 16934:
			case 16947:
				return "01001";

			case 40197:
			case 40501:
			case 40544:
			case 40545:
			case 40549:
			case 40550:
			case 40551:
			case 40552:
			case 40553:
			case 40613:
				return "08S01";		// Communication link error.

			// Every number not listed falls back to the general state "HY000".
			default:
				return "HY000";
		}
	}

	/**
	 * @return always true
	 */
	@Override
	public boolean supportsRecursiveRequests()
	{
		return true;
	}



	/**
	 * @return always false
	 */
	@Override
	public boolean supportsRpcReturnStatus() {
		return false;
	}

	/**
	 * Return whether we implement the open escape syntax.
	 *
	 * @return always true
	 */
	@Override
	public boolean supportsOpenEscapes()
	{
		return true;
	}

	/**
	 * Return whether we allow mixing of JDBC version 2 and 3
	 * calls on statements and result sets in the same application.
	 *
	 * @return false
	 */
	@Override
	public boolean allowsJdbcVersionMixing()
	{
		return false;
	}

	/**
	 * We allow the setting of connection isolation level during a transaction.
	 *
	 * @return true
	 */
	@Override
	protected boolean allowsIsolationChangeInTransaction()
	{
		return true;
	}

	/**
	 * Return the tds version.
	 */
	public int getTdsVersion()
	{
		// Goes straight to tdsConnection, so it must not be called before connect has built it.
		return tdsConnection.getTdsVersion();
	}

	/**
	 * Clear the character set cache of the TDS connection.
	 */
	@Override
	public void clearCaches() throws SQLException {
		tdsConnection.clearCharsetCache();
	}

	/**
	 * This returns the socket of the tds connection.
	 */
	@Override
	public Socket getSocket()
	{
		// Exposes the TDS connection's own socket field.
		return tdsConnection.socket;
	}

	/**
	 * @return true for major version 9 or above, unless the engine edition is 5
	 */
	@Override
	protected boolean supportsUnionOrderBy()
	{
		// Before loadEngineEdition has run, engineEdition is -1, so only the major version
		// decides.
		if(engineEdition!=5 && this.tdsConnection.getMajorVersion() >= 9)
		{
			return true;
		}
		return false;
	}

	/*
	* Return the name of the login on this connection
	*/
	@Override
	protected String getUserName() throws SQLException {

		// Asks the server for the login name and reads it as a string from the first column of the
		// single row.
		TdsRequest request = new TdsRequest(tdsConnection, reader, writer);
		request.setSql("select suser_sname()");
		request.setStatement(null);
		request.execute(1,null);
		request.readRow(null);
		request.fetchColumn(1,10);
		String userName=request.getColumn(1).typeInfo.getStringValue();
		request.close();
		return userName;
	}

	/*
	* Issue EXECUTE AS LOGIN = name in SQL Server
	*/
	@Override
	protected void executeAs(String name, Properties p) throws SQLException {
		// Every statement is collected in change_name and sent as a single batch at the end, so
		// the reverts, the new EXECUTE AS and any USE run together.
		String change_name = "";
		String setContextInfo = null;
		String useStatement = null;
		boolean revertUser = true;
		boolean rollbackContext = false;

		// On the first call both names start as getServerName(), which also becomes the bottom
		// entry of userStack.
		if (originalUser == null)
			originalUser = currentUser = getServerName();
		String previousUser = currentUser;

		if (userStack == null) {
			userStack = new LinkedList();
			userStack.add(originalUser);
		}

		// CURRENT_DATABASE names the database to switch to after impersonation; REVERT_USER set to
		// "false" keeps earlier EXECUTE AS levels instead of undoing them.
		if(p != null)
		{
			setContextInfo = p.getProperty("CURRENT_DATABASE");
			useStatement = p.getProperty("REVERT_USER");
		}
		if(useStatement != null && useStatement.equalsIgnoreCase("false"))
			revertUser = false;

		if (revertUser == true){
			// revert all nested EXECUTE AS statements
			while (executeAsDepth > 0) {
				// Each pass pops one level; a USE is added only when the entry below differs,
				// ignoring case, and a REVERT is always added. For example, with stack [S, sales]
				// and depth 1 the batch starts "USE [S];REVERT;" and currentUser becomes S.
				currentUser = (String)userStack.removeLast();
				String newCurrentUser = (String)userStack.getLast();
				if (!currentUser.equalsIgnoreCase(newCurrentUser))
				{
					// Change database context to previous
					change_name = change_name + "USE " + bracketIdentifier(newCurrentUser) + ";";
					currentUser = newCurrentUser;
				}
				change_name = change_name + "REVERT;";
				executeAsDepth--;
			}
		}

		// Single quotes in the login name are doubled to keep it inside the string literal.
		change_name = change_name + "Execute AS LOGIN = '" + (name == null ? null : name.replace("'", "''")) + "';";

		// With a requested database, switch to it if it differs from the current one;
		// otherwise restore the previous database if reverting changed it.
		if((setContextInfo != null && setContextInfo.length() != 0) || previousUser.equalsIgnoreCase(currentUser))
		{
			// A requested database that differs from currentUser is switched to. When none is
			// requested but reverting moved currentUser away from previousUser, the else branch
			// switches back to previousUser, so the database context survives the change of login.
			if(setContextInfo != null && setContextInfo.length() != 0 &&
				!setContextInfo.equalsIgnoreCase(currentUser))
			{
				rollbackContext = true;
				change_name = change_name + "USE [" + setContextInfo.replace("]", "]]") + "];";
			}
		}
		else
		{
			// For example, with stack [S, sales] and no CURRENT_DATABASE, the reverts end at S, so
			// "USE [sales];" is appended and currentUser is set back to sales.
			rollbackContext = true;
			change_name = change_name + "USE " + bracketIdentifier(previousUser) + ";";
			setContextInfo = previousUser;
		}

		TdsRequest request = new TdsRequest(tdsConnection, reader, writer);
		request.setSql(change_name);
		request.setStatement(null);
		request.execute(3, super.warnings);
		request.close();
		// Depth and stack are updated only after the batch succeeds; an exception from execute
		// leaves both as they were, although the revert loop has already popped userStack and
		// lowered executeAsDepth.
		executeAsDepth++;

		// currentUser takes the new context only when a USE was added; otherwise it stays what the
		// reverts left.
		if (rollbackContext == true)
			currentUser = setContextInfo;

		// Pushing one entry per call keeps the stack size at executeAsDepth plus one.
		userStack.add(currentUser);
	}

	/*
	* Issue REVERT statements to return to the login user
	*/
	@Override
	protected void revert() throws SQLException {

		// Uses the same revert loop as executeAs: it pops every level, adds a USE where the
		// context changes, and sends the collected batch once.
		String change_name = "";
	    // revert all nested EXECUTE AS statements
		while (executeAsDepth > 0) {
			currentUser = (String)userStack.removeLast();
			String newCurrentUser = (String)userStack.getLast();
			if (!currentUser.equalsIgnoreCase(newCurrentUser))
			{
				// Change database context to previous
				change_name = change_name + "USE " + bracketIdentifier(newCurrentUser) + ";";
				currentUser = newCurrentUser;
			}
			change_name = change_name + "REVERT;";
			executeAsDepth--;
		}

		TdsRequest request = new TdsRequest(tdsConnection, reader, writer);
		request.setSql(change_name);
		request.setStatement(null);
		request.execute(3, super.warnings);
		request.close();

	}

	/**
	 * Returns whichever connection remains after a routed login.
	 */
	public TdsConnection getTdsConnection()
	{
		return this.tdsConnection;
	}

	public boolean supportsScrollableCursors()
	{
		return true ;
	}

	/**
	 * @return a new connection handler for this connection.
	 */
	@Override
	public ImplConnectionHandler createConnectionHandler()
	{
		// A new handler on each call, bound to this object.
		return new SQLServerImplConnectionHandler(this);
	}

	/**
	 * @return true
	 */
	@Override
	public boolean supportsResultSetReset()
	{
		return true;
	}

	/**
	 * Describe the selected columns of a table and fill in their collation
	 * and real name from sp_tablecollations.
	 */
	public ParameterValue [] getColumnMetaData(String tableName, String columnName) throws SQLException
	{
		boolean metaDataOnly;
		// "*" selects index mode below, where rows are matched to columns by position; any other
		// column list matches them by name.
		if(columnName.equals("*"))
			metaDataOnly=true;
		else
			metaDataOnly=false;
		// "where 0=1" returns no rows but still describes the columns, and those descriptions are
		// read from request.columns after close.
		String cmd="select "+columnName+" from "+tableName+" where 0=1";
		TdsRequest request = new TdsRequest(tdsConnection, reader, writer);
		request.setSql(cmd);
		request.setStatement(null);
		request.execute(1, super.warnings);
		request.close();

		String cmd2, columnNameKey;
		// Single quotes are doubled because the table name is placed inside an N'...' literal.
		String quotedTableName = tableName == null ? null : tableName.replace("'", "''");

		ParameterValue [] meta= request.columns;

		// The procedure depends on the TDS version: above 3 uses sp_tablecollations_100, exactly 3
		// uses sp_tablecollations_90, and below 3 uses sp_tablecollations.
		if (tdsConnection.getTdsVersion() > 3)
		{
			cmd2="EXEC ..sp_tablecollations_100 N'"+quotedTableName+"'";
		}
		else
			if (tdsConnection.getTdsVersion() == 3)
			{
				cmd2="EXEC ..sp_tablecollations_90 N'"+quotedTableName+"'";
			}
			else
			{
				cmd2="EXEC ..sp_tablecollations N'"+quotedTableName+"'";
			}

		request.setSql(cmd2);
		request.setStatement(null);
		request.execute(1, super.warnings);

		while(request.readRow(super.warnings))
		{
			int matchingColumn=0;

			// In "*" mode the integer in the first result column, minus one, is taken as the index
			// into meta; a value of 3 updates meta[2].
			if (metaDataOnly)
			{
				matchingColumn = request.fetchColumn(1,4).typeInfo.getIntValue()-1;
			} // collation_ID
			else
			{
				columnNameKey=request.fetchColumn(2,10).typeInfo.getStringValue();
				// Scans meta for a name equal to the second result column, ignoring case; when
				// none matches, the index ends at meta.length.
				for(matchingColumn=0; matchingColumn<meta.length && !meta[matchingColumn].name.equalsIgnoreCase(columnNameKey); matchingColumn++);
			}

			// Rows whose index is past the end of meta change nothing.
			if(matchingColumn < meta.length)
			{
				// The third result column gives the raw collation bytes, and the second replaces
				// the column name with the name the procedure reports.
				byte [] collationValue=request.fetchColumn(3,2).typeInfo.getBytes();
				meta[matchingColumn].collation=collationValue;

				columnNameKey=request.fetchColumn(2,10).typeInfo.getStringValue(); // Real name
				meta[matchingColumn].name=columnNameKey;
			}
		}
		request.close();

		return meta;
	}

	/**
	 * Returns the bulkLoadOptions for this connection.
	 * @return the bulk load options
	 */
	@Override
	public int getBulkLoadOptions()
	{
		// The value connect parsed, which is 0 when the property was missing, negative or
		// unparsable.
		return bulkLoadOptions;
	}

	/**
	 * Create a new value object for a data type.
	 *
	 * @param type the type code
	 * @param protocolInfo column information
	 * @return object
	 */
	@Override
	public BaseData createData(int type, ColumnInfo protocolInfo)
	{
		BaseData result=null;

		// Each type code is matched to its own value class; codes not listed here go to the base
		// class.
		switch(type)
		{
			case 51:
				result=new IntValue(super.connection);
				break;
			case 52:
				result=new VariantData(super.connection);
				break;
      		case 53:
        		result=new SQLServerCharData(super.connection,(com.obvivio.jdbc.sqlserverbase.ColumnMetadata) protocolInfo);
        		break;
			case 54:
    			result=new CollatedCharData(super.connection,protocolInfo);
				break;
			case 55:
				result=new TinyIntData(super.connection);
				break;
			case 56:
				result=new NullableIntData(super.connection);
				break;
			case 57:
				result=new SmallIntData(super.connection);
				break;
			case 58:
				result=new VarLenIntData(super.connection);
				break;
			case 59:
				result=new BigIntData(super.connection);
				break;
			case 60:
				result=new VariantLongData(super.connection);
				break;
			case 61:
				result=new FloatData(super.connection);
				break;
			case 62:
				result=new RealData(super.connection);
				break;
			case 63:
				result=new FloatValue(super.connection);
				break;
			case 64:
				result=new DoubleValue(super.connection);
				break;
			case 65:
				result=new SmallMoneyColumnData(super.connection);
				break;
			case 66:
				result=new SmallMoneyVariantData(super.connection);
				break;
			case 67:
				result=new MoneyColumnData(super.connection);
				break;
			case 68:
				result=new VariantDataValue(super.connection);
				break;
			case 69:
				result=new CharColumnData(super.connection,protocolInfo.getPrecision());
				break;
			case 70:
				result=new CharData(super.connection,protocolInfo.getPrecision());
				break;
			case 71:
				result=new IntegerData(super.connection);
				break;
			case 72:
				result=new VariantIntData(super.connection);
				break;
			case 73:
				// The converter comes from the column info and falls back on the connection's
				// default converter.
				result=new TextData(super.connection,protocolInfo.getConverter(super.connection.getDefaultConverter()));
				break;
			case 74:
				result=new LongBinaryData(super.connection);
				break;
			case 75:
				result=new LobValue(super.connection);
				break;
			case 76:
				result=new SQLServerLongCharData(super.connection,(com.obvivio.sqlserverutil.CharsetHandler) protocolInfo.getConverter(super.connection.getDefaultConverter()));
				break;
			case 77:
			case 80:
			case 81:
				result=new LongTextData(super.connection,type);
				break;
			case 78:
			case 79:
				result=new LargeBinaryData(super.connection,type);
				break;
			case 151:
				result=new GuidData(super.connection);
				break;
			case 152:
				result= new FixedEightByteData(super.connection);
				break;
			case 153:
				result=new FixedFourByteData(super.connection);
				break;
			case 158:
				result=new VariableBytesData(super.connection);
				break;
			case 159:
				result = new DecimalValue(super.connection, 17, protocolInfo.getPrecision(),protocolInfo.getScale());
				break;
			case 160:
			case 161:
				// Codes 160 and 161 share one class, which receives the code itself along with the
				// column's scale.
				result = new TimeData(super.connection, type, protocolInfo.getScale(), 5);
				break;
			case 162:
                        result = new DateData(super.connection);
                        break;
			case 163:
				result=new FixedBinaryData(super.connection,protocolInfo.getPrecision());
				break;
			case 164:
				result=new VarBinaryData(super.connection,protocolInfo.getPrecision());
				break;
			case 165:
				result=new SmallDateTimeData(super.connection);
				break;
			case 166:
				int scale = protocolInfo.getScale();
				// The scale is used as an index into timeLengthsByScale, so it must be a valid
				// index there; the length is the table entry plus 3.
				int paramsLength = TdsCursorConstants.timeLengthsByScale[scale] + 3;
				result = new DateTimeData(super.connection, scale,paramsLength);
				break;
		case 167:
		case 168:
				// Codes 167 and 168 add 2 more bytes to the same formula as code 166.
				int scaleO=protocolInfo.getScale();
				int paramsLengthO=TdsCursorConstants.timeLengthsByScale[scaleO] + 3 +2;
				result = new DateTimeValue2(super.connection,type, scaleO,paramsLengthO);
			break;
            case 169:
				result = new SQLServerVariantData(super.connection);
            	break;
			default:
					// Codes not listed here are handled by the base class.
					result = super.createData(type, protocolInfo);
		}

       return result;

	}

	/**
	 * Return whether this kind of data requires access to the protocol to
	 * be retrieved.
	 *
	 * @param type
	 * @return true if protocol access needed.
	 */
	@Override
	public boolean requiresProtocolAccess(int type)
	{
		// Codes 73 to 81 are the ones createData builds as text, long, LOB and large binary
		// values.
		switch(type)
		{
			case 73:
			case 74:
			case 75:
			case 76:
			case 77:
			case 78:
			case 79:
			case 80:
			case 81:
				return true;
			default:
				// Every other code is answered by the base class.
				return super.requiresProtocolAccess(type);
		}
	}

}
