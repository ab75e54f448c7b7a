/*
 * Executes SQL for a JDBC statement over a TDS connection, choosing per SQL text between a plain
 * language command, a prepare-and-execute command, a cursor RPC command or a procedure command,
 * and then walking the replies through executeState. resetForNewSql drains the previous command
 * and computes the row-limit and prepare flags. executeStatement or executeBatchUpdate then syncs
 * SET ROWCOUNT and SET TEXTSIZE with values cached on the connection, builds or reuses the command
 * and sends it. Repeated executeNext calls advance through the results, with createCursor or
 * newCursor wrapping the command for reading, and close or release drain what is left. Cancel
 * state is shared with other threads through the tdsConnection monitor, and connection-wide caches
 * (row limit, text size, transaction flag, event listener) live on the connection objects, not
 * here.
 */
package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserver.tds.TdsCommand;
import com.obvivio.jdbc.sqlserver.tds.TdsConnection;
import com.obvivio.jdbc.sqlserver.tds.TdsCursorCommand;
import com.obvivio.jdbc.sqlserver.tds.TdsLanguageCommand;
import com.obvivio.jdbc.sqlserver.tds.TdsParameter;
import com.obvivio.jdbc.sqlserver.tds.TdsPrepareExecCommand;
import com.obvivio.jdbc.sqlserver.tds.TdsPreparedCommand;
import com.obvivio.jdbc.sqlserver.tds.TdsProcedureCommand;
import com.obvivio.jdbc.sqlserver.tds.AttentionRequest;
import com.obvivio.jdbc.sqlserver.tds.TdsRpcCommand;
import com.obvivio.jdbc.sqlserverbase.BatchException;
import com.obvivio.jdbc.sqlserverbase.BulkSource;
import com.obvivio.jdbc.sqlserverbase.ColumnMeta;
import com.obvivio.jdbc.sqlserverbase.ColumnSet;
import com.obvivio.jdbc.sqlserverbase.Defaults;
import com.obvivio.jdbc.sqlserverbase.ErrorFactory;
import com.obvivio.jdbc.sqlserverbase.BulkState;
import com.obvivio.jdbc.sqlserverbase.ResultCursor;
import com.obvivio.jdbc.sqlserverbase.ResultSetBuffer;
import com.obvivio.jdbc.sqlserverbase.SqlServerConnectionBase;
import com.obvivio.jdbc.sqlserverbase.StatementBase;
import com.obvivio.jdbc.sqlserverbase.ResultRow;
import com.obvivio.jdbc.sqlserverbase.ResultColumn;
import com.obvivio.jdbc.sqlserverbase.ColumnValue;
import com.obvivio.jdbc.sqlserverbase.ParsedStatement;
import com.obvivio.jdbc.sqlserverbase.SqlTokenizer;
import com.obvivio.jdbc.sqlserverbase.SqlToken;
import com.obvivio.sqlserverutil.ParameterList;

import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/**
 * An instance holds at most one command at a time; resetForNewSql and close finish reading that
 * command before it is replaced or dropped.
 */
public final class TdsStatement extends StatementBase
{
  private static String footprint = "$Revision: #7 $";
  /**
   * Null until an execute path builds it (initCommand, bindAndBuildSql, prepareProcedureCommand);
   * resetState and attachConnection set it back to null, and most methods below dereference it
   * without a null check.
   */
  public TdsCommand command;
  TdsConnection tdsConnection;
  /**
   * The writer and reader come from tdsConnection; every helper command built in this class (SET
   * ROWCOUNT, SET TEXTSIZE, FMTONLY) shares them with the main command.
   */
  public TdsPacketWriter writer;
  public TdsDataReader reader;
  /**
   * Last cursor built by createCursor; executeNext clears it when leaving states 2 or 3, so
   * ensureFallbackHandler can tell whether a pending result was ever wrapped.
   */
  ResultCursorBase resultHandler;
  /**
   * Used only when outputColumns is set: executeNext builds batchResult and fetchedRow once per
   * execution from the first reply, and getCursor and fetchIdentity hand them out.
   */
  protected ResultSetBuffer batchResult;
  protected ResultRow fetchedRow;
  int resultType;
  int concurrency;
  public ErrorFactory errors;
  BatchException batchException;
  boolean isExecProc;
  /**
   * Set by invalidateParse; when true executeStatement binds parameters through parseSql and
   * bindAndBuildSql or prepareProcedureCommand, otherwise it builds a fresh unbound command with
   * initCommand.
   */
  boolean needsParse;
  /**
   * Starts true through resetState and is cleared only together with setting lastDatabase, so
   * lastDatabase is non-null whenever needsReparse is false.
   */
  boolean needsReparse;
  /**
   * Holds the value of tdsConnection.getServerName() at the last bind; a different value on a
   * later execution forces a rebind.
   */
  String lastDatabase;
  /**
   * isExecSyntax and execSql are results of parseSql; execSql is reset to an empty string whenever
   * the text is rejected.
   */
  private boolean isExecSyntax;
  String execSql;
  /**
   * Set after a batch or bulk load so that the next executeNext reports state 3 without reading
   * from the server.
   */
  boolean hasPendingResults;
  private BigDecimal identityValue;
  /**
   * Computed in resetForNewSql; selects execute mode 5 instead of mode 1 for the first read in
   * executeNext, and spares fetchIdentity its own mode 5 read.
   */
  boolean prepareOnExec;
  boolean applyRowLimit;
  ProcedureParamLoader mdLoader;
  /**
   * 0 right after execution starts; executeNext afterwards stores whatever
   * command.getResultState() returned, or 3 for pending batch results.
   */
  int executeState;
  /**
   * Guarded by the tdsConnection monitor; acquire with mode 0 succeeds only while this is true.
   */
  private boolean cancelRequested;
  /**
   * 0 means prepareBulkLoad has not run yet, 1 means bulkCopy is ready, 2 means the attempt is
   * over; resetState does not touch it, so the check runs at most once per statement object.
   */
  private int bulkLoadState = 0;
  private BulkCopy bulkCopy;
  boolean bulkLoaded;
  /**
   * traceDetected is set when the lowered SQL text contains sp_trace; after a successful execute
   * it is copied into traceActive and into cancelRequested.
   */
  private boolean traceDetected;
  public boolean traceActive;

  /**
   * resultSetType and resultSetConcurrency are ResultSet type and concurrency constants, later
   * compared against 1004/1005 and 1007/1008.
   */
  public TdsStatement(TdsConnection paramTdsConnection, int resultSetType, int resultSetConcurrency, ErrorFactory paramErrorFactory)
  {
    this.tdsConnection = paramTdsConnection;
    this.errors = paramErrorFactory;
    this.resultType = resultSetType;
    this.concurrency = resultSetConcurrency;
    // lobFetchSize is copied from the connection at creation; getResultKind and newCursor compare
    // it with -1 to choose the LOB cursor.
    this.lobFetchSize = paramTdsConnection.lobFetchSize;
    this.writer = this.tdsConnection.getTdsChannel();
    this.reader = this.tdsConnection.createTdsSession();
    // resetState leaves needsReparse true, so the first execution with needsParse set always runs
    // parseSql and binds parameters.
    resetState();
  }

  /**
   * Locks the same tdsConnection monitor as acquire, so a cancel flag written by another thread is
   * read consistently.
   */
  public boolean getCancelRequested()
  {
    synchronized (this.tdsConnection)
    {
      return this.cancelRequested;
    }
  }

  public void setCancelRequested(boolean cancelRequested)
  {
    synchronized (this.tdsConnection)
    {
      this.cancelRequested = cancelRequested;
    }
  }

  /**
   * Reports false when no command exists yet; the flag itself lives on the command, so it is lost
   * when the command is replaced.
   */
  public boolean getCommandFlag()
  {
    synchronized (this.tdsConnection)
    {
      if (this.command == null)
        return false;
      return this.command.cancelRequested;
    }
  }

  /**
   * Does nothing when there is no command.
   */
  public void setCommandFlag(boolean cancelRequested)
  {
    synchronized (this.tdsConnection)
    {
      if (this.command != null)
        this.command.cancelRequested = cancelRequested;
    }
  }

  /**
   * Clears the command and the parse results; needsReparse set to true forces parseSql and
   * rebinding on the next execution.
   */
  private final void resetState()
  {
    this.command = null;
    this.resultHandler = null;
    this.needsParse = false;
    this.needsReparse = true;
    this.isExecSyntax = false;
    this.execSql = null;
    this.isExecProc = false;
  }

  @Override
  protected void resetForNewSql(ParsedStatement paramParsedStatement)
    throws SQLException
  {
    // Trace flags are cleared first, so the new SQL starts untraced even if draining the old
    // command fails.
    this.traceDetected = false;
    this.traceActive = false;
    if (this.command != null)
    {
      // Any exception while finishing the old command is swallowed, so the statement can still
      // take the new SQL.
      try
      {
        // Interrupts any statement registered as event listener before the old command reads its
        // remaining replies.
        releaseActiveResult();
        // Reads the rest of the old command's reply; for TDS versions above 2 a mode 3 pass
        // follows when the connection asks for full reply processing, then drainPacket empties the
        // packet.
        this.command.execute(this.executionContext);
        // tdsConnection.transactionControl still holds what the previous SQL set below, namely
        // whether it contained COMMIT or ROLLBACK. If it did, the pending transaction state is
        // cleared while draining.
        if ((this.tdsConnection.getTdsVersion() > 2) && (!this.tdsConnection.connection.autoCommit) && (this.tdsConnection.transactionControl))
          this.tdsConnection.pendingRequest.drainIfPending(this.executionContext);
        // The full-reply pass runs only for TDS versions above 2 and only when fullyProcessReply
        // is set on the connection.
        if ((this.tdsConnection.getTdsVersion() > 2) && (((SQLServerImplConnection)this.connection).fullyProcessReply))
          this.command.execute(3, this.executionContext);
        this.command.drainPacket();
      }
      catch (Exception localException)
      {
      }
    }
    // resetState runs before super.resetForNewSql so the old command and parse results are gone
    // before the new parse is installed.
    resetState();
    super.resetForNewSql(paramParsedStatement);
    // These read parsedSql, so they must run after super.resetForNewSql has installed the new
    // parse.
    this.prepareOnExec = shouldPrepareOnExec();
    this.applyRowLimit = shouldApplyRowLimit();
    // The flag is reset here. For TDS versions above 2 with auto-commit off, it is then set to
    // whether the new SQL contains COMMIT or ROLLBACK, and the next resetForNewSql reads it.
    this.tdsConnection.transactionControl = false;
    if ((this.tdsConnection.getTdsVersion() > 2) && (!this.tdsConnection.connection.autoCommit))
      this.tdsConnection.transactionControl = hasTransactionControl();
  }

  @Override
  public void close()
    throws SQLException
  {
    if (this.command != null)
    {
      // The active result is released and an unread result in state 2 is closed before the command
      // reads its last reply.
      releaseActiveResult();
      ensureFallbackHandler();
      this.command.execute(this.executionContext);
      // Errors from the full-reply pass are collected in the connection's error sink instead of
      // being thrown, so drainPacket and closePacketStream still run.
      try
      {
        if ((this.tdsConnection.getTdsVersion() > 2) && (((SQLServerImplConnection)this.connection).fullyProcessReply))
          this.command.execute(3, this.executionContext);
      }
      catch (SQLException localSQLException)
      {
        this.tdsConnection.connection.getErrorSink().add(localSQLException);
      }
      this.command.drainPacket();
    }
    // The reader's packet stream is closed even when no command was ever built.
    this.reader.closePacketStream();
  }

  @Override
  public void release()
    throws SQLException
  {
    if (this.command != null)
    {
      // The command is cancelled only if it still has results and its parent statement is active;
      // otherwise its replies are just read and drained.
      if ((this.command.moreResults) && (this.command.parentStatement.state.isActive()))
      {
        this.command.cancel();
      }
      releaseActiveResult();
      try
      {
        if ((this.tdsConnection.getTdsVersion() > 2) && (((SQLServerImplConnection)this.connection).fullyProcessReply))
          this.command.execute(3, this.executionContext);
      }
      catch (SQLException localSQLException)
      {
        this.tdsConnection.connection.getErrorSink().add(localSQLException);
      }
      this.command.drainPacket();
    }
    // traceActive is cleared only after super.release, so isTraceActive still reports the trace
    // during the base release.
    super.release();
    this.traceActive = false;
  }

  // Matches EXEC [? =] name[.name][;n] followed only by parameter markers.
  public void parseSql()
    throws SQLException
  {
    // Runs a state machine over the tokens until state 12 accepts or state 11 rejects. Example:
    // token types 9, 9, 5, 9, 8, 1, 8, 6 pass states 1, 2, 5, 6, 5, 9, 10, 9 and end in 12, with
    // execSql holding the text of the second to fourth tokens.
    SqlTokenizer localSqlTokenizer = new SqlTokenizer();
    int state = 1;
    localSqlTokenizer.init(this.parsedSql.getSql(), '\'', '"');
    while ((state != 12) && (state != 11))
    {
      SqlToken localSqlToken = localSqlTokenizer.next();
      // Type 17 tokens are skipped in every state, so they never change the state or reach
      // execSql.
      if (localSqlToken.type == 17)
        continue;
      switch (state)
      {
      case 1:
        // execSql and both flags are reset on the first token, so nothing from an earlier parse
        // survives.
        this.execSql = "";
        this.isExecProc = false;
        this.isExecSyntax = false;
        // The first token must be a type 9 token reading exec or execute, compared without case;
        // anything else rejects at once.
        if ((localSqlToken.type == 9) && ((localSqlToken.text.equalsIgnoreCase("execute")) || (localSqlToken.text.equalsIgnoreCase("exec"))))
        {
          state = 2;
          continue;
        }
        state = 11;
        continue;
      case 2:
        if ((localSqlToken.type == 9) || (localSqlToken.type == 4))
        {
          this.execSql += localSqlToken.text;
          state = 5;
          continue;
        }
        // A type 8 token right after EXEC leads to state 3, which needs a type 7 token next and
        // then sets isExecProc.
        if (localSqlToken.type == 8)
        {
          state = 3;
          continue;
        }
        state = 11;
        continue;
      case 3:
        if (localSqlToken.type == 7)
        {
          this.isExecProc = true;
          state = 4;
          continue;
        }
        state = 11;
        continue;
      case 4:
        if ((localSqlToken.type == 9) || (localSqlToken.type == 4))
        {
          this.execSql += localSqlToken.text;
          state = 5;
          continue;
        }
        state = 11;
        continue;
      // State 5 follows each name part: type 6 accepts, type 5 continues the name, type 15 expects
      // a number, type 8 starts the marker list, and anything else rejects.
      case 5:
        if (localSqlToken.type == 6)
        {
          state = 12;
          continue;
        }
        if (localSqlToken.type == 5)
        {
          this.execSql += localSqlToken.text;
          state = 6;
          continue;
        }
        if (localSqlToken.type == 15)
        {
          this.execSql += localSqlToken.text;
          state = 7;
          continue;
        }
        if (localSqlToken.type == 8)
        {
          state = 9;
          continue;
        }
        state = 11;
        continue;
      case 6:
        if ((localSqlToken.type == 9) || (localSqlToken.type == 4))
        {
          this.execSql += localSqlToken.text;
          state = 5;
          continue;
        }
        if (localSqlToken.type == 5)
        {
          this.execSql += localSqlToken.text;
          state = 6;
          continue;
        }
        state = 11;
        continue;
      // The text after the type 15 token must parse as an int; a non-numeric or overflowing value
      // such as 99999999999 throws NumberFormatException and rejects the whole statement.
      case 7:
        if (localSqlToken.type == 16)
        {
          try
          {
            Integer.parseInt(localSqlToken.text);
            this.execSql += localSqlToken.text;
            state = 8;
            continue;
          }
          catch (Exception localException)
          {
            state = 11;
            continue;
          }
        }
        state = 11;
        continue;
      case 8:
        if (localSqlToken.type == 6)
        {
          state = 12;
          continue;
        }
        if (localSqlToken.type == 8)
        {
          state = 9;
          continue;
        }
        state = 11;
        continue;
      // States 9 and 10 alternate type 8 and type 1 tokens; only type 6 ends the list
      // successfully, so a trailing type 1 token rejects.
      case 9:
        if (localSqlToken.type == 6)
        {
          state = 12;
          continue;
        }
        if (localSqlToken.type == 1)
        {
          state = 10;
          continue;
        }
        state = 11;
        continue;
      case 10:
        if (localSqlToken.type == 8)
        {
          state = 9;
          continue;
        }
        state = 11;
        continue;
      default:
        continue;
      }
    }
    // On rejection the flags and execSql are reset, so partial name text collected before the
    // failure never survives.
    if (state == 12)
    {
      this.isExecSyntax = true;
    }
    else
    {
      this.isExecProc = false;
      this.isExecSyntax = false;
      this.execSql = "";
    }
  }

  @Override
  public boolean acquire(int mode)
    throws SQLException
  {
    synchronized (this.tdsConnection)
    {
      // This fails if some statement is already registered as the connection's event listener, or
      // if mode is 0 and no cancel was requested.
      if ((this.tdsConnection.getEventListener() != null) || ((mode == 0) && (!getCancelRequested())))
        return false;
      // The AttentionRequest is processed before this statement registers as event listener, while
      // the monitor is held, so no other caller can register between the check and the
      // registration.
      new AttentionRequest(this.tdsConnection, this.reader, this.writer).processResult(null);
      // Once registered, releaseActiveResult on any statement of this connection finds this
      // statement and calls its attention method.
      this.tdsConnection.setEventListener(this);
      // With mode 0, the current command is flagged as cancelled. The finally block of
      // executeNext turns that flag into HY008.
      if (mode == 0)
        setCommandFlag(true);
      return true;
    }
  }

  @Override
  public int getColumnSize(String column)
  {
    return 4;
  }

  @Override
  public void invalidateParse()
    throws SQLException
  {
    // Only the flag is set; the rebind itself happens on the next executeStatement.
    this.needsParse = true;
  }

  public void processReturnValue()
    throws SQLException
  {
    // The marker count is read before the null check; when paramSets is null nothing is
    // registered.
    int markerCount = this.parsedSql.getParameterMarkerCount();
    Object outputParam = null;
    if (this.paramSets == null)
      return;
    ColumnSet localColumnSet = (ColumnSet)this.paramSets.column(0);
    // For a column set of kind 2 only marker 1 is considered; otherwise markers 1 to markerCount
    // are scanned and the first output column named @RETURN_VALUE, compared without case, is
    // added. Either way only an EXEC-syntax procedure call adds anything, and at most one
    // parameter per call.
    if (localColumnSet.kind == 2)
    {
      if ((!this.isExecProc) || (!this.isExecSyntax))
        return;
      outputParam = localColumnSet.column(1, 2);
      if (outputParam == null)
        return;
      ((TdsRpcCommand)this.command).addOutputParam((ColumnMeta)outputParam);
    }
    else
    {
      for (int j = 1; j <= markerCount; j++)
      {
        outputParam = localColumnSet.column(j, 2);
        if ((outputParam == null) || (!this.isExecProc) || (!this.isExecSyntax))
          continue;
        if (!((ColumnMeta)outputParam).name.equalsIgnoreCase("@RETURN_VALUE"))
          continue;
        ((TdsRpcCommand)this.command).addOutputParam((ColumnMeta)outputParam);
        return;
      }
    }
  }

  @Override
  public void executeStatement()
    throws SQLException
  {
    // Per-execution state is cleared before any SET command is sent, so a failure below leaves no
    // results from the previous run visible.
    this.batchResult = null;
    this.fetchedRow = null;
    this.hasPendingResults = false;
    this.executeState = 0;
    // SET ROWCOUNT is sent only when the connection's cached rowLimit differs. Example: maxRows
    // 100 with cached 0 sends SET ROWCOUNT 100 and caches 100; the next execution with the same
    // maxRows sends nothing.
    if (this.applyRowLimit)
    {
      if (this.maxRows != ((SQLServerImplConnection)this.connection).rowLimit)
      {
        // Each helper command has no owning statement, runs in mode 3 and is drained before the
        // main command is sent, so its reply never mixes with the main result.
        TdsLanguageCommand localTdsLanguageCommand = new TdsLanguageCommand(this.tdsConnection, this.reader, this.writer);
        localTdsLanguageCommand.setSql("SET ROWCOUNT " + this.maxRows);
        localTdsLanguageCommand.setStatement(null);
        localTdsLanguageCommand.execute(3, this.executionContext);
        localTdsLanguageCommand.drainPacket();
        ((SQLServerImplConnection)this.connection).rowLimit = this.maxRows;
      }
    }
    else if (0 != ((SQLServerImplConnection)this.connection).rowLimit)
    {
      TdsLanguageCommand localTdsLanguageCommand = new TdsLanguageCommand(this.tdsConnection, this.reader, this.writer);
      localTdsLanguageCommand.setSql("SET ROWCOUNT 0");
      localTdsLanguageCommand.setStatement(null);
      localTdsLanguageCommand.execute(3, this.executionContext);
      localTdsLanguageCommand.drainPacket();
      ((SQLServerImplConnection)this.connection).rowLimit = 0;
    }
    // A text size of 0 is replaced by the connection's maximum before comparing, so SET TEXTSIZE 0
    // is never sent.
    if (this.textSize == 0)
      this.textSize = SQLServerImplConnection.maxValue;
    // maxRowCount on the connection caches the last text size sent, in the same way rowLimit
    // caches the row count.
    if (this.textSize != ((SQLServerImplConnection)this.connection).maxRowCount)
    {
      TdsLanguageCommand localTdsLanguageCommand = new TdsLanguageCommand(this.tdsConnection, this.reader, this.writer);
      localTdsLanguageCommand.setSql("SET TEXTSIZE " + this.textSize);
      localTdsLanguageCommand.setStatement(null);
      localTdsLanguageCommand.execute(3, this.executionContext);
      localTdsLanguageCommand.drainPacket();
      ((SQLServerImplConnection)this.connection).maxRowCount = this.textSize;
    }
    if (this.needsParse)
    {
      // A changed server name forces a rebind even though the SQL text is unchanged.
      if ((!this.needsReparse) && (!this.lastDatabase.equalsIgnoreCase(this.tdsConnection.getServerName())))
        this.needsReparse = true;
      // When the bound command is reused (needsReparse false, same server), only the cursor
      // configuration below is refreshed and the old parameters and SQL stay in place.
      if (this.needsReparse)
      {
        parseSql();
        String str;
        if (this.isExecSyntax)
        {
          str = prepareProcedureCommand();
        }
        else
        {
          str = bindAndBuildSql();
        }
        // The returned SQL is checked for sp_trace as any substring of the lowered text, wherever
        // it appears.
        if (str.toLowerCase().contains("sp_trace"))
          this.traceDetected = true;
        else
          this.traceDetected = false;
        this.needsReparse = false;
        this.lastDatabase = this.tdsConnection.getServerName();
      }
    }
    else
    {
      // Without needsParse a new command is built on every execution, and the SQL is set on it
      // just below.
      initCommand();
    }
    // Cursor commands get the statement options and fetch size on every execution, whether the
    // command is new or reused.
    if ((this.command instanceof TdsCursorCommand))
      ((TdsCursorCommand)this.command).configure(statementOptions(), this.fetchSize);
    if (!this.needsParse)
    {
      String sql;
      // The casts match initCommand, which makes the same isServerSideExecution decision, so a
      // cursor command gets the raw SQL and a language command the possibly rewritten SQL.
      if (isServerSideExecution())
      {
        sql = this.parsedSql.getSql();
        ((TdsPreparedCommand)this.command).setSql(sql);
      }
      else
      {
        String languageSql = this.parsedSql.getSql();
        // The identity query is appended to the SQL, while output columns replace it entirely with
        // the rewrite from buildOutputClause.
        if (this.appendIdentityQuery)
          languageSql = languageSql + getIdentityQuery();
        else if (this.outputColumns != null)
          languageSql = buildOutputClause();
        ((TdsLanguageCommand)this.command).setSql(languageSql);
        sql = languageSql;
      }
      if (sql.toLowerCase().contains("sp_trace"))
        this.traceDetected = true;
      else
        this.traceDetected = false;
    }
    // attentionSent is set for every execution, true only when the parsed keyword contains dbcc,
    // so a value from a previous execution is never kept.
    if (this.parsedSql.getKeyword().toLowerCase().contains("dbcc"))
      this.command.attentionSent = true;
    else
      this.command.attentionSent = false;
    try
    {
      this.command.execute(this, this.executionContext);
      // After a successful send, cancelRequested mirrors traceDetected, which is what lets acquire
      // with mode 0 succeed for a trace statement.
      if (this.traceDetected)
      {
        this.traceActive = true;
        setCancelRequested(true);
      }
      else
      {
        this.traceActive = false;
        setCancelRequested(false);
      }
    }
    catch (SQLException localSQLException)
    {
      // Both cancel flags are cleared on failure, so the finally block of a later executeNext does
      // not turn this failure into HY008.
      setCancelRequested(false);
      setCommandFlag(false);
      // A message containing that marker closes the whole TDS connection before the exception is
      // rethrown; any other SQLException is rethrown unchanged.
      if (localSQLException.getMessage().indexOf("DDTEK1") != -1)
      {
        this.tdsConnection.close();
        throw localSQLException;
      }
      throw localSQLException;
    }
    this.hasPendingResults = false;
  }

  public String getIdentityQuery()
  {
    if (this.tdsConnection.getTdsVersion() == 1)
      return " select @@identity";
    return " select SCOPE_IDENTITY()";
  }

  private final void prepareBulkLoad()
    throws SQLException
  {
    // State 2 is set first so that every early return leaves the attempt marked as done.
    // errorMessage explains each rejection except the one where bulk load was not requested
    // (enableBulkLoad, cleared on SQL Server 7) or scrollable cursors are unsupported.
    this.bulkLoadState = 2;
    if (!this.connection.connection.bulkLoadRequested || !this.connection.supportsScrollableCursors())
      return;
    int commandType = this.parsedSql.getCommandType();
    // Only command type 4 qualifies; any other type records the message and leaves bulk load
    // disabled for good.
    if (commandType != 4)
    {
      this.errorMessage = "SQL statement is not an INSERT. Bulk load not possible";
      return;
    }
    String tableName = this.parsedSql.getTableName();
    if (tableName == null)
    {
      this.errorMessage = "The table name could not be determined for the specified query. It may be too complex. Bulk load not possible";
      return;
    }
    String columnList = this.parsedSql.getColumnList();
    if (columnList == null)
    {
      this.errorMessage = "The SQL statement did not specify a column list. Bulk load not possible";
      return;
    }
    int paramCount = this.parsedSql.getParameterCount();
    // Every parameter text must be exactly ? after trimming. Example: VALUES (?, 5) fails on the
    // second parameter, and the literal blocks bulk load.
    for (int k = 1; k <= paramCount; k++)
    {
      String paramText = this.parsedSql.getParameterText(k).trim();
      if (paramText.equalsIgnoreCase("?"))
        continue;
      this.errorMessage = "Literals were present in the SQL. All values must be specified via parameters. Bulk load not possible";
      return;
    }
    ParameterValue[] columns = ((SQLServerImplConnection)this.connection).getColumnMetaData(tableName, columnList);
    if (columns == null)
    {
      this.errorMessage = "Missing column metadata. Bulk load not possible";
      return;
    }
    // More markers than columns rejects, while fewer markers than columns is accepted.
    if (this.parsedSql.getParameterMarkerCount() > columns.length)
    {
      this.errorMessage = "Unequal number of parameter markers and column count. Parameters must be specified for each column. Bulk load not possible";
      return;
    }
    this.bulkCopy = new BulkCopy(this);
    this.bulkCopy.setTableName(tableName);
    this.bulkCopy.setColumns(columns);
    this.bulkCopy.setBatchSize(this.connection.getBulkLoadBatchSize());
    this.bulkCopy.setContext(this.executionContext);
    this.bulkCopy.setConnectionOptions(this.connection.getBulkLoadOptions());
    // State 1 is set only after every check passed and the copy object is fully configured.
    this.bulkLoadState = 1;
  }

  @Override
  public void executeBatchUpdate()
    throws SQLException, BatchUpdateException
  {
    // Batches of SELECT statements fail with error 6053 unless the text starts with WITH.
    if ((isSelectStatement()) && (!this.parsedSql.getFirstWord().equalsIgnoreCase("with")))
      throw this.errors.createException(6053);
    this.batchException = null;
    // The bulk-load check runs only on the first batch of this statement object.
    if (this.bulkLoadState == 0)
      prepareBulkLoad();
    if (this.bulkLoadState == 1)
    {
      // The bulk source is built from all parameter sets at once, so a single copy call sends the
      // whole batch.
      BulkSource localBulkSource = BulkSource.create(this.paramSets, this.errors);
      this.bulkCopy.setSource(localBulkSource);
      try
      {
        this.bulkCopy.execute();
        this.bulkLoaded = true;
      }
      catch (SQLException localSQLException)
      {
        // A failed copy is reported as error 6176 with the driver's exception chained behind it;
        // createBatchException fills every count with SUCCESS_NO_INFO.
        this.bulkLoaded = false;
        createBatchException(this.errors.createException(6176));
        this.batchException.setNextException(localSQLException);
        throw this.batchException;
      }
      // batchException was cleared at the start of this method and the copy path sets it only when
      // throwing, so after a successful copy the method returns with state 3 pending.
      if (this.bulkLoaded)
      {
        if (this.batchException == null)
        {
          this.executeState = 3;
          this.hasPendingResults = true;
          return;
        }
        throw this.batchException;
      }
    }
    // The normal path rebinds under the same rules as executeStatement when the SQL is new or the
    // server changed.
    if ((!this.needsReparse) && (!this.lastDatabase.equalsIgnoreCase(this.tdsConnection.getServerName())))
      this.needsReparse = true;
    if (this.needsReparse)
    {
      parseSql();
      String str;
      if (this.isExecSyntax)
      {
        str = prepareProcedureCommand();
      }
      else
      {
        str = bindAndBuildSql();
      }
      if (str.toLowerCase().contains("sp_trace"))
        this.traceDetected = true;
      else
        this.traceDetected = false;
      this.needsReparse = false;
      this.lastDatabase = this.tdsConnection.getServerName();
    }
    try
    {
      this.batchException = null;
      // The command sends every parameter set; the counts are read later by executeBatchCounts.
      this.command.execute(this, this.executionContext);
      if (this.traceDetected)
      {
        this.traceActive = true;
        setCancelRequested(true);
      }
      else
      {
        this.traceActive = false;
        setCancelRequested(false);
      }
    }
    catch (SQLException localSQLException)
    {
      setCancelRequested(false);
      setCommandFlag(false);
      if (localSQLException.getMessage().indexOf("DDTEK1") != -1)
      {
        this.tdsConnection.close();
        throw localSQLException;
      }
      // Socket timeouts and SQLStates of class 08 are rethrown at once; other errors are kept as
      // the head of a BatchException with no counts, and reading continues in executeBatchCounts.
      if (localSQLException.getMessage().indexOf("SOCKETTIMEOUT") != -1)
        throw localSQLException;
      if ((localSQLException.getSQLState() != null) && (localSQLException.getSQLState().startsWith("08")))
        throw localSQLException;
      this.batchException = new BatchException(localSQLException, new int[0]);
    }
    // Pending results are set even after a stored error, so the next executeNext reports state 3
    // and the batch counts are still read.
    this.hasPendingResults = true;
  }

  public BatchUpdateException createBatchException(SQLException paramSQLException)
  {
    // One SUCCESS_NO_INFO count is recorded per parameter set, since the bulk path gets no per-row
    // counts.
    int[] updateCounts = new int[this.paramSets.size()];
    for (int i = 0; i < this.paramSets.size(); i++)
      updateCounts[i] = Statement.SUCCESS_NO_INFO;
    BatchException localBatchException = new BatchException(paramSQLException, updateCounts);
    // The first exception becomes the head and later ones are chained behind it; the head is
    // returned, which need not be the exception just created.
    if (this.batchException == null)
      this.batchException = localBatchException;
    else
      this.batchException.setNextException(localBatchException);
    return this.batchException;
  }

  @Override
  public int[] executeBatchCounts()
    throws SQLException
  {
    int[] updateCounts = new int[this.paramSets.size()];
    // After a bulk load no replies are read; each parameter set gets SUCCESS_NO_INFO.
    if (this.bulkLoaded)
    {
      for (int k = 0; k < this.paramSets.size(); k++)
        updateCounts[k] = Statement.SUCCESS_NO_INFO;
      return updateCounts;
    }
    int i = 0;
    int[] nextCount = new int[1];
    boolean done = false;
    // readResponse returns true when no responses remain. Each false return delivers one update
    // count in nextCount[0].
    while (!done)
    {
      try
      {
        done = this.command.readResponse(nextCount, this.executionContext);
        if (done)
          continue;
        updateCounts[(i++)] = nextCount[0];
      }
      catch (SQLException localSQLException)
      {
        // Errors are chained and reading continues, so counts for later parameter sets are still
        // collected; a lost connection or a socket timeout ends the reading.
        if ((localSQLException.getMessage().indexOf("SOCKETTIMEOUT") != -1) || ((localSQLException.getSQLState() != null) && (localSQLException.getSQLState().startsWith("08"))))
          throw localSQLException;
        if (this.batchException == null)
          this.batchException = new BatchException(localSQLException, null);
        else
          this.batchException.setNextException(localSQLException);
        // Once the array is full, further errors are only chained and no more EXECUTE_FAILED
        // entries are added.
        if (i >= updateCounts.length)
          continue;
        // Example: three sets whose replies are a count of 1, an error, then a count of 1 give [1,
        // EXECUTE_FAILED, 1] and then a thrown BatchException.
        updateCounts[(i++)] = Statement.EXECUTE_FAILED;
      }
    }
    if (this.batchException == null)
      return updateCounts;
    // With an error recorded, the counts go on the exception: the whole array when every set was
    // reached, otherwise a copy cut to the i counts read, such as length 2 for three sets with two
    // replies.
    if (i == updateCounts.length)
    {
      this.batchException.setUpdateCounts(updateCounts);
      throw this.batchException;
    }
    int[] filledCounts = new int[i];
    for (int j = 0; j < i; j++)
      filledCounts[j] = updateCounts[j];
    this.batchException.setUpdateCounts(filledCounts);
    throw this.batchException;
  }

  @Override
  public boolean hasGeneratedKeys()
    throws SQLException
  {
    // Only a non-special statement kind (0) whose parse is a type 1 command and that has a command
    // reports generated keys, taken from whether the command's result set has started.
    if ((this.kind == 0) && (this.parsedSql != null) && (this.parsedSql.getCommandType() == 1) && (this.command != null))
      return this.command.resultSetStarted;
    return false;
  }

  @Override
  public ResultRow mergeMetadata(ResultRow paramResultRow)
    throws SQLException
  {
    // Kinds 3 and 4 pass the given row through unchanged.
    if ((this.kind != 3) && (this.kind != 4))
    {
      ResultRow metadataRow;
      // Without a command the metadata comes from an FMTONLY query, and FMTONLY is switched off in
      // finally even when that query fails.
      if (this.command == null)
      {
        try
        {
          metadataRow = fetchFormatMetadata();
        }
        finally
        {
          disableFmtOnly();
        }
      }
      else
      {
        metadataRow = this.command.getResultRow();
        // resultSetStarted is cleared once the row has been taken, which also changes what
        // hasGeneratedKeys reports afterwards.
        this.command.resultSetStarted = false;
      }
      if (paramResultRow == null)
        return metadataRow;
      // Kind 8 copies only column 1; other kinds copy by position up to the given row's count.
      // Example: a given row of 3 columns and metadata of 2 copies columns 1 and 2, and column 3
      // keeps its value.
      if (this.kind == 8)
      {
        paramResultRow.column(1).value = metadataRow.column(1).value;
      }
      else
      {
        for (int i = 1; i <= paramResultRow.count(1); i++)
        {
          if (i > metadataRow.count(0))
            continue;
          paramResultRow.column(i).value = metadataRow.column(i).value;
        }
      }
      return paramResultRow;
    }
    return paramResultRow;
  }

  @Override
  public int executeNext()
    throws SQLException
  {
    try
    {
      // An unread result in state 2 is closed first, so the command can move on to its next reply.
      ensureFallbackHandler();
      // After a batch or bulk load no reading is done; state 3 is reported on every call while
      // hasPendingResults stays set.
      if (this.hasPendingResults)
      {
        this.executeState = 3;
        return this.executeState;
      }
      // With output columns, the first result is read once into a buffer holding the merged
      // metadata row and a new cursor; the recursive call then finds batchResult set and takes the
      // normal path.
      if ((this.outputColumns != null) && (this.batchResult == null))
      {
        this.command.execute(1, this.executionContext);
        this.batchResult = new ResultSetBuffer(this.tdsConnection.connection);
        this.batchResult.attach(this);
        this.fetchedRow = mergeMetadata(null);
        this.batchResult.setRow(this.fetchedRow);
        ResultCursor localResultCursor = newCursor();
        localResultCursor.attach(this);
        this.batchResult.setCursor(localResultCursor);
        this.batchResult.setMode(-1);
        return executeNext();
      }
      // Non-streaming cursor commands already hold their state, so it is returned without reading.
      if (((this.command instanceof TdsCursorCommand)) && (!((TdsCursorCommand)this.command).isStreaming()))
      {
        this.executeState = this.command.getResultState();
        return this.executeState;
      }
      switch (this.executeState)
      {
      // The first read uses mode 5 when the SQL may be prepared on execution, otherwise mode 1.
      case 0:
        if (this.prepareOnExec)
          this.command.execute(5, this.executionContext);
        else
          this.command.execute(1, this.executionContext);
        break;
      // State 1 triggers no read; only traceActive is cleared and the command's current state is
      // reported again.
      case 1:
        this.traceActive = false;
        break;
      // Moving past states 2 or 3 drops the cursor so that a new one is built for the next result.
      case 2:
      case 3:
        this.resultHandler = null;
        this.command.execute(1, this.executionContext);
      }
      // A result state of 1 registers the procedure return value before the state is stored.
      if (this.command.getResultState() == 1)
        processReturnValue();
      this.executeState = this.command.getResultState();
      return this.executeState;
    }
    finally
    {
      // A command flag set by acquire with mode 0 turns this call into error 6078 with SQLState
      // HY008; as it is thrown from finally, it replaces both the return value and any exception
      // from the try block.
      if (getCommandFlag())
      {
        setCancelRequested(false);
        setCommandFlag(false);
        throw this.connection.exceptionFactory.createException(6078, "HY008");
      }
    }
  }

  @Override
  public ResultRow fetchIdentity()
    throws SQLException
  {
    // With output columns the identity comes from the row captured by executeNext, and no read is
    // made here.
    if (this.outputColumns != null)
      return this.fetchedRow;
    // When prepareOnExec is set, executeNext already used mode 5 for the first read, so no extra
    // read is made here.
    if (!this.prepareOnExec)
      this.command.execute(5, this.executionContext);
    try
    {
      // Any failure while reading column 1 as a BigDecimal, including a missing value, leaves
      // identityValue null, and the method then returns null.
      this.identityValue = this.command.fetchColumn(1, 0).typeInfo.getBigDecimal(null);
    }
    catch (Exception localException)
    {
      this.identityValue = null;
    }
    if (this.identityValue != null)
    {
      ResultRow localResultRow = this.command.getResultRow();
      ResultColumn localResultColumn = localResultRow.column(1);
      // Column 1 is renamed IDENTITYCOL in both name and table before the row is returned.
      localResultColumn.name = "IDENTITYCOL";
      localResultColumn.table = "IDENTITYCOL";
      return localResultRow;
    }
    return null;
  }

  @Override
  public ResultCursor getCursor()
    throws SQLException
  {
    // Without output columns a one-row cursor over identityValue is returned, which is what
    // fetchIdentity left there.
    if (this.outputColumns != null)
      return this.batchResult;
    return new OneShotResult();
  }

  protected String buildOutputClause()
    throws SQLException
  {
    // Copies every token's text up to type 6 and, before the first type 9 token reading values or
    // select, inserts the OUTPUT list. Example: outputColumns {id, ts} inserts output inserted.id
    // , inserted.ts directly before that token.
    SqlTokenizer localSqlTokenizer = new SqlTokenizer();
    String sql = "";
    localSqlTokenizer.init(this.parsedSql.getSql(), '\'', '"');
    int i = 0;
    SqlToken localSqlToken = localSqlTokenizer.next();
    while (localSqlToken.type != 6)
    {
      if (localSqlToken.type == 9)
      {
        String keyword = localSqlToken.text.toLowerCase();
        if ((i == 0) && ((keyword.equals("values")) || (keyword.equals("select"))))
        {
          sql = sql + "output inserted." + this.outputColumns[0] + " ";
          for (int j = 1; j < this.outputColumns.length; j++)
            sql = sql + ", inserted." + this.outputColumns[j] + " ";
          // i marks the insertion as done, so a later values or select token, such as in a
          // subquery, gets no second OUTPUT list.
          i = 1;
        }
      }
      sql = sql + localSqlToken.text;
      localSqlToken = localSqlTokenizer.next();
    }
    return sql;
  }

  @Override
  public ResultCursor createCursor(int type)
  {
    // Type 0 gives a metadata cursor carrying this.metadata when metadata is set, otherwise a
    // plain result cursor; types 1 and 3 give scroll and nullable-column cursors.
    if (type == 0)
    {
      this.resultHandler = this.metadata != null ? new ColumnMetaDataCursor() : new TdsResultCursor();
      if (this.metadata != null)
        this.resultHandler.context = this.metadata;
      this.resultHandler.setSource(this.command, this.lobFetchSize);
    }
    else if (type == 1)
    {
      this.resultHandler = new TdsScrollCursor();
      this.resultHandler.setSource(this.command, this.lobFetchSize);
    }
    else if (type == 3)
    {
      this.resultHandler = new NullableColumnCursor();
      this.resultHandler.setSource(this.command, this.lobFetchSize);
    }
    else
    {
      // Every other type, including 2 from newCursor, needs the command to be a TdsCursorCommand
      // because of the cast.
      this.resultHandler = new CachedRowCursor();
      ((CachedRowCursor)this.resultHandler).setSource((TdsCursorCommand)this.command, this.lobFetchSize);
    }
    return this.resultHandler;
  }

  @Override
  public int getResultKind()
  {
    // Any non-zero statement kind is reported as 1 before the command is inspected, so command may
    // be null only in that case.
    if (this.kind != 0)
      return 1;
    if ((this.command instanceof TdsCursorCommand))
      return 2;
    if ((this.command.hasLobColumns()) && (this.lobFetchSize == -1))
      return 3;
    return 0;
  }

  @Override
  public ResultCursor newCursor()
  {
    // This uses the same mapping as getResultKind: cursor commands give 2, and an open LOB with
    // lobFetchSize -1 gives 3.
    int cursorType;
    // newCursor produces only types 0, 2 and 3; type 1 reaches createCursor only through other
    // callers.
    if ((this.command instanceof TdsCursorCommand))
      cursorType = 2;
    else if ((this.command.hasLobColumns()) && (this.lobFetchSize == -1))
      cursorType = 3;
    else
      cursorType = 0;
    return createCursor(cursorType);
  }

  @Override
  public int getUpdateCount()
    throws SQLException
  {
    // Without a command the update count is 0.
    if (this.command != null)
      return this.command.getUpdateCount();
    return 0;
  }

  private final boolean isSelectStatement()
  {
    return this.parsedSql.getCommandType() == 1;
  }

  private final boolean needsOutputDescribe()
  {
    // Describing applies only to a single parameter set; batches never trigger it.
    if ((this.paramSets == null) || (this.paramSets.size() != 1))
      return false;
    SQLServerImplConnection localSQLServerImplConnection = (SQLServerImplConnection)this.tdsConnection.connection.impl;
    ColumnSet localColumnSet = (ColumnSet)this.paramSets.column(0);
    int i = localColumnSet.count();
    ColumnMeta localColumnMeta;
    int j;
    // Modes 1 to 4 each test one group of output types, and mode 5 tests all four: character and
    // LOB types, date and time types on major version 10 or later, SQLXML on 9 or later, and
    // binary types on 9 or later. Example: mode 5 on version 9 with only a TIMESTAMP output
    // returns false.
    if ((localSQLServerImplConnection.describeOutputMode == 1) || (localSQLServerImplConnection.describeOutputMode == 5))
    {
      for (j = 1; j <= i; j++)
      {
        localColumnMeta = localColumnSet.meta(j);
        if (localColumnMeta == null)
          continue;
        if ((localColumnMeta.jdbcType == Types.CHAR) || (localColumnMeta.jdbcType == Types.NCHAR) || (localColumnMeta.jdbcType == Types.VARCHAR) || (localColumnMeta.jdbcType == Types.NVARCHAR) || (localColumnMeta.jdbcType == Types.LONGVARCHAR) || (localColumnMeta.jdbcType == Types.LONGNVARCHAR) || (localColumnMeta.jdbcType == Types.CLOB) || (localColumnMeta.jdbcType == Types.NCLOB))
          return true;
      }
    }
    if (((localSQLServerImplConnection.describeOutputMode == 2) || (localSQLServerImplConnection.describeOutputMode == 5)) && (this.tdsConnection.getMajorVersion() >= 10))
    {
      for (j = 1; j <= i; j++)
      {
        localColumnMeta = localColumnSet.meta(j);
        if (localColumnMeta == null)
          continue;
        if ((localColumnMeta.jdbcType == Types.DATE) || (localColumnMeta.jdbcType == Types.TIME) || (localColumnMeta.jdbcType == Types.TIMESTAMP))
          return true;
      }
    }
    if (((localSQLServerImplConnection.describeOutputMode == 3) || (localSQLServerImplConnection.describeOutputMode == 5)) && (this.tdsConnection.getMajorVersion() >= 9))
    {
      for (j = 1; j <= i; j++)
      {
        localColumnMeta = localColumnSet.meta(j);
        if (localColumnMeta == null)
          continue;
        if (localColumnMeta.jdbcType == Types.SQLXML)
          return true;
      }
    }
    if (((localSQLServerImplConnection.describeOutputMode == 4) || (localSQLServerImplConnection.describeOutputMode == 5)) && (this.tdsConnection.getMajorVersion() >= 9))
    {
      for (j = 1; j <= i; j++)
      {
        localColumnMeta = localColumnSet.meta(j);
        if (localColumnMeta == null)
          continue;
        if ((localColumnMeta.jdbcType == Types.BINARY) || (localColumnMeta.jdbcType == Types.VARBINARY) || (localColumnMeta.jdbcType == Types.LONGVARBINARY) || (localColumnMeta.jdbcType == Types.BLOB))
          return true;
      }
    }
    return false;
  }

  private final boolean needsInputDescribe()
  {
    // Input describing checks param(j), not meta(j); mode 1 includes SQLXML among the character
    // types, mode 2 needs major version 10, and modes 3 and 4 never match here.
    if ((this.paramSets == null) || (this.paramSets.size() != 1))
      return false;
    ColumnSet localColumnSet = (ColumnSet)this.paramSets.column(0);
    int i = localColumnSet.count();
    SQLServerImplConnection localSQLServerImplConnection = (SQLServerImplConnection)this.tdsConnection.connection.impl;
    ColumnMeta localColumnMeta;
    int j;
    if ((localSQLServerImplConnection.describeInputMode == 1) || (localSQLServerImplConnection.describeInputMode == 5))
    {
      for (j = 1; j <= i; j++)
      {
        localColumnMeta = localColumnSet.param(j);
        if (localColumnMeta == null)
          continue;
        if ((localColumnMeta.jdbcType == Types.CHAR) || (localColumnMeta.jdbcType == Types.NCHAR) || (localColumnMeta.jdbcType == Types.VARCHAR) || (localColumnMeta.jdbcType == Types.NVARCHAR) || (localColumnMeta.jdbcType == Types.LONGVARCHAR) || (localColumnMeta.jdbcType == Types.LONGNVARCHAR) || (localColumnMeta.jdbcType == Types.CLOB) || (localColumnMeta.jdbcType == Types.NCLOB) || (localColumnMeta.jdbcType == Types.SQLXML))
          return true;
      }
    }
    if (((localSQLServerImplConnection.describeInputMode == 2) || (localSQLServerImplConnection.describeInputMode == 5)) && (this.tdsConnection.getMajorVersion() >= 10))
    {
      for (j = 1; j <= i; j++)
      {
        localColumnMeta = localColumnSet.param(j);
        if (localColumnMeta == null)
          continue;
        if ((localColumnMeta.jdbcType == Types.DATE) || (localColumnMeta.jdbcType == Types.TIME) || (localColumnMeta.jdbcType == Types.TIMESTAMP))
          return true;
      }
    }
    return false;
  }

  // Applies the server-described type names to the bound parameters.
  final void applyDescribedTypes(ParameterList paramParameterList)
  {
    // Names are dispatched on length first. Four-letter names other than TEXT, DATE and TIME,
    // five-letter names other than NTEXT, eight-letter names other than DATETIME, and all
    // seven-letter names get a fixed fallback type. Names of length 9, 12, 13 or 14 that match
    // none of their cases keep the binding's current tdsType, and any other length sets it to 0.
    // The MAX types also set the parameter's precision to 65535, as ProcedureParamLoader marks them. An exception stops the loop
    // silently and leaves earlier bindings changed.
    try
    {
      // The statement handle is reset before the described types are applied, so a previously
      // prepared handle is not reused with the old types.
      this.statementHandle.reset();
      ColumnSet localColumnSet = (ColumnSet)this.paramSets.column(0);
      int count = localColumnSet.count();
      for (int j = 0; j < count; j++)
      {
        String typeName = localColumnSet.getDescribedParam(j).typeName;
        // The described length replaces the binding's length for every parameter, whatever its
        // type name.
        localColumnSet.bindings[j].length = localColumnSet.getDescribedParam(j).describedLength;
        TdsParameter localTdsParameter = (TdsParameter)paramParameterList.get(j);
        switch (typeName.length())
        {
        case 4:
          if (typeName.equalsIgnoreCase("TEXT"))
          {
            localColumnSet.bindings[j].tdsType = 35;
            break;
          }
          if (typeName.equalsIgnoreCase("DATE"))
          {
            localColumnSet.bindings[j].tdsType = 40;
            break;
          }
          if (typeName.equalsIgnoreCase("TIME"))
          {
            localColumnSet.bindings[j].tdsType = 41;
            break;
          }
          localColumnSet.bindings[j].tdsType = 39;
          break;
        case 5:
          if (typeName.equalsIgnoreCase("NTEXT"))
          {
            localColumnSet.bindings[j].tdsType = 99;
            break;
          }
          localColumnSet.bindings[j].tdsType = -17;
          break;
        case 7:
          localColumnSet.bindings[j].tdsType = 39;
          break;
        case 8:
          if (typeName.equalsIgnoreCase("DATETIME"))
          {
            localColumnSet.bindings[j].tdsType = 111;
            break;
          }
          localColumnSet.bindings[j].tdsType = -25;
          break;
        case 9:
          if (typeName.equalsIgnoreCase("DATETIME2"))
            localColumnSet.bindings[j].tdsType = 42;
          break;
        case 12:
          if (typeName.equalsIgnoreCase("VARCHAR(MAX)"))
          {
            localColumnSet.bindings[j].tdsType = 39;
            localTdsParameter.precision = 65535;
          }
          break;
        case 13:
          if (typeName.equalsIgnoreCase("NVARCHAR(MAX)"))
          {
            localColumnSet.bindings[j].tdsType = -25;
            localTdsParameter.precision = 65535;
            break;
          }
          if (typeName.equalsIgnoreCase("SMALLDATETIME"))
            localColumnSet.bindings[j].tdsType = 111;
          break;
        case 14:
          if (typeName.equalsIgnoreCase("DATETIMEOFFSET"))
            localColumnSet.bindings[j].tdsType = 43;
          break;
        default:
          localColumnSet.bindings[j].tdsType = 0;
          break;
        }
      }
    }
    catch (Exception localException)
    {
    }
  }

  private final boolean isResultCached()
  {
    // The connection's useCursor setting marks every SELECT for server-side execution.
    return getSqlServerConnection().useCursor;
  }

  private final boolean shouldPrepareOnExec()
    throws SQLException
  {
    // Preparing on execution is off when the connection disables prepare or the text holds more
    // than one statement.
    if (getSqlServerConnection().prepareDisabled)
      return false;
    if (this.parsedSql.getStatementCount() > 1)
      return false;
    // Command types 4, 5 and 6 qualify unless a later EXEC or EXECUTE appears; on major version 9
    // or later a later OUTPUT also blocks it.
    if ((this.parsedSql.getCommandType() == 4) || (this.parsedSql.getCommandType() == 5) || (this.parsedSql.getCommandType() == 6))
    {
      boolean includeOutput = false;
      if (this.tdsConnection.getMajorVersion() >= 9)
        includeOutput = true;
      return !containsDmlOrDdl(includeOutput, false);
    }
    // On version 9 or later, CREATE, ALTER and DROP texts are blocked by later EXEC or DML/DDL
    // keywords, and GRANT, DENY and REVOKE only by EXEC. Example: drop table t has no later listed
    // keyword, so it qualifies.
    if (this.tdsConnection.getMajorVersion() >= 9)
    {
      String firstWord = this.parsedSql.getFirstWord().toLowerCase();
      if ((firstWord.startsWith("create")) || (firstWord.equals("alter")) || (firstWord.equals("drop")))
        return !containsDmlOrDdl(false, true);
      if ((firstWord.equals("grant")) || (firstWord.equals("deny")) || (firstWord.equals("revoke")))
        return !containsDmlOrDdl(false, false);
    }
    return false;
  }

  private final boolean shouldApplyRowLimit()
  {
    // Only a single SELECT without a later EXEC or EXECUTE gets the statement's SET ROWCOUNT;
    // every other statement makes executeStatement reset the limit to 0.
    if (this.parsedSql.getStatementCount() > 1)
      return false;
    if (this.parsedSql.getCommandType() == 1)
      return !containsDmlOrDdl(false, false);
    return false;
  }

  /**
   * The first keyword token is skipped, and only later keywords are checked; type 17 and type 2
   * tokens are ignored. EXEC and EXECUTE always count. includeOutput adds OUTPUT, and
   * includeDmlDdl adds CREATE, INSERT, DELETE, UPDATE, SELECT and DROP. Example: "create procedure
   * p as select 1" with includeDmlDdl set returns true because of SELECT.
   */
  public boolean containsDmlOrDdl(boolean includeOutput, boolean includeDmlDdl)
  {
    SqlTokenizer localSqlTokenizer = new SqlTokenizer();
    // i turns to 1 at the first type 9 token, so the leading keyword itself never counts, even
    // when it is exec.
    int i = 0;
    localSqlTokenizer.init(this.parsedSql.getSql(), '\'', '"');
    while (true)
    {
      SqlToken localSqlToken = localSqlTokenizer.next();
      if (localSqlToken.type == 6)
      {
        return false;
      }
      if ((localSqlToken.type == 17) || (localSqlToken.type == 2))
        continue;
      if (localSqlToken.type == 9)
      {
        if (i == 1)
        {
          String keyword = localSqlToken.text.toLowerCase();
          if ((keyword.equals("exec")) || (keyword.equals("execute")) || ((includeOutput) && (keyword.equals("output"))))
          {
            return true;
          }
          if ((includeDmlDdl) && ((keyword.equals("create")) || (keyword.equals("insert")) || (keyword.equals("delete")) || (keyword.equals("update")) || (keyword.equals("select")) || (keyword.equals("drop"))))
            return true;
        }
        else
        {
          i = 1;
        }
      }
    }
  }

  /**
   * Unlike containsDmlOrDdl, the first type 9 token is checked too, so text that starts with
   * COMMIT or ROLLBACK returns true.
   */
  public boolean hasTransactionControl()
  {
    SqlTokenizer localSqlTokenizer = new SqlTokenizer();
    localSqlTokenizer.init(this.parsedSql.getSql(), '\'', '"');
    while (true)
    {
      SqlToken localSqlToken = localSqlTokenizer.next();
      if (localSqlToken.type == 6)
      {
        return false;
      }
      if ((localSqlToken.type == 17) || (localSqlToken.type == 2))
        continue;
      if (localSqlToken.type == 9)
      {
        String keyword = localSqlToken.text.toLowerCase();
        if ((keyword.equals("commit")) || (keyword.equals("rollback")))
          return true;
      }
    }
  }

  @Override
  public boolean needsRetry(int resultSetType)
  {
    // Only the two scrollable types can need a retry; a read-only one always does, and an
    // updatable one only when the connection has server-side updatable cursors. Example:
    // TYPE_FORWARD_ONLY returns false.
    if ((resultSetType != ResultSet.TYPE_SCROLL_INSENSITIVE) && (resultSetType != ResultSet.TYPE_SCROLL_SENSITIVE))
      return false;
    if (this.concurrency == ResultSet.CONCUR_READ_ONLY)
      return true;
    return getSqlServerConnection().serverSideUpdatableCursors;
  }

  @Override
  public boolean supportsUpdatableCursors()
  {
    return getSqlServerConnection().serverSideUpdatableCursors && this.concurrency == ResultSet.CONCUR_UPDATABLE;
  }

  @Override
  public boolean supportsScrolling()
  {
    return true;
  }

  private final SQLServerImplConnection getSqlServerConnection()
  {
    return (SQLServerImplConnection)this.connection;
  }

  private final ResultRow fetchFormatMetadata()
    throws SQLException
  {
    SqlTokenizer localSqlTokenizer = new SqlTokenizer();
    String sql = this.parsedSql.getSql();
    // With parameter markers, each type 8 token is replaced by the text null and every other
    // token's text is copied, so the server can compile the query without values.
    String fmtSql = "SET FMTONLY ON ";
    localSqlTokenizer.init(sql, '\'', '"');
    if (this.parsedSql.getParameterMarkerCount() > 0)
    {
      while (true)
      {
        SqlToken localSqlToken = localSqlTokenizer.next();
        if (localSqlToken.type == 6)
          break;
        if (localSqlToken.type == 8)
        {
          fmtSql = fmtSql + "null";
          continue;
        }
        fmtSql = fmtSql + localSqlToken.text;
      }
    }
    else
    {
      fmtSql = fmtSql + sql;
    }
    TdsLanguageCommand localTdsLanguageCommand = new TdsLanguageCommand(this.tdsConnection, this.reader, this.writer);
    localTdsLanguageCommand.setSql(fmtSql);
    localTdsLanguageCommand.setStatement(null);
    // The query runs in mode 1 and is drained before its row is read; FMTONLY stays on until
    // disableFmtOnly runs, which the caller must ensure.
    localTdsLanguageCommand.execute(1, this.executionContext);
    localTdsLanguageCommand.drainPacket();
    return localTdsLanguageCommand.getResultRow();
  }

  private final void disableFmtOnly()
  {
    // Errors are ignored here. mergeMetadata calls this after fetchFormatMetadata, even when it failed.
    String sql = " SET FMTONLY OFF";
    try
    {
      TdsLanguageCommand localTdsLanguageCommand = new TdsLanguageCommand(this.tdsConnection, this.reader, this.writer);
      localTdsLanguageCommand.setSql(sql);
      localTdsLanguageCommand.setStatement(null);
      localTdsLanguageCommand.execute(1, this.executionContext);
      localTdsLanguageCommand.drainPacket();
    }
    catch (Exception localException)
    {
    }
  }

  private final boolean isServerSideExecution()
  {
    // Only SELECT statements ever run server-side; each of the five conditions alone is enough.
    if (isSelectStatement())
    {
      if (isResultCached())
        return true;
      if (needsRetry(this.resultType))
        return true;
      if (this.parsedSql.hasReturnParams())
        return true;
      if (this.parsedSql.isSelectInto())
        return true;
      if ((getSqlServerConnection().serverSideUpdatableCursors) && (this.concurrency == ResultSet.CONCUR_UPDATABLE))
        return true;
    }
    return false;
  }

  private final void initCommand()
  {
    if (isServerSideExecution())
    {
      // Server-side commands get the connection's maximum precision; language commands get no
      // parameters at all.
      this.command = createRpcCommand();
      ((TdsRpcCommand)this.command).setPrecision(getSqlServerConnection().maxPrecision);
    }
    else
    {
      this.command = new TdsLanguageCommand(this.tdsConnection, this.reader, this.writer);
    }
  }

  private final String bindAndBuildSql()
    throws SQLException
  {
    TdsPreparedCommand localTdsPreparedCommand;
    if (isServerSideExecution())
    {
      localTdsPreparedCommand = createRpcCommand();
    }
    else
    {
      localTdsPreparedCommand = new TdsPrepareExecCommand(this.tdsConnection, this.reader, this.writer, this.needsParse);
    }
    // Order matters: parameters are bound first, then output describing is started on the bound
    // list, then described input types are applied, and only then are the markers rewritten and
    // the SQL text set.
    localTdsPreparedCommand.bindParams(this.paramSets, getSqlServerConnection().maxPrecision, getSqlServerConnection().stringInputType == 0, getSqlServerConnection().describeOutputMode, getSqlServerConnection().stringOutputType);
    if (needsOutputDescribe())
    {
      this.mdLoader = new ProcedureParamLoader(this.errors, this.tdsConnection, this.reader, this.writer, this.parsedSql.getSql(), localTdsPreparedCommand.getParams(), false);
      this.mdLoader.start();
    }
    if (needsInputDescribe())
      applyDescribedTypes(localTdsPreparedCommand.getParams());
    // Markers are rewritten in parsedSql before getSql is read below, so the command gets the @P
    // text.
    bindParameterMarkers();
    String str = this.parsedSql.getSql();
    if (this.appendIdentityQuery)
      str = str + getIdentityQuery();
    else if (this.outputColumns != null)
      str = buildOutputClause();
    localTdsPreparedCommand.setSql(str);
    this.command = localTdsPreparedCommand;
    // The returned text is what executeStatement and executeBatchUpdate search for sp_trace.
    return str;
  }

  private final TdsCursorCommand createRpcCommand()
  {
    int lockingMode = ((SQLServerImplConnection)this.connection).lockingMode;
    boolean updatableCursors = ((SQLServerImplConnection)this.connection).serverSideUpdatableCursors;
    // Locking mode 1 with return parameters falls back to 0 and adds warning 7020 when the
    // connection lacks server-side updatable cursors.
    if ((!updatableCursors) && (this.parsedSql.hasReturnParams()) && (lockingMode == 1))
    {
      lockingMode = 0;
      this.executionContext.addWarning(7020);
    }
    String translatedSql = null;
    // A failed translation is ignored, and the cursor command then receives null as translated
    // SQL.
    try
    {
      translatedSql = this.parsedSql.translateSql(this.connection);
    }
    catch (Exception localException)
    {
    }
    return new TdsCursorCommand(this.tdsConnection, this.reader, this.writer, this.needsParse, this.resultType, this.concurrency, translatedSql, updatableCursors, lockingMode, this.parsedSql.hasReturnParams(), this.parsedSql.isSelectInto());
  }

  private final String prepareProcedureCommand()
    throws SQLException
  {
    // The procedure command takes the name collected by parseSql and the return-marker flag, so
    // parseSql must have accepted the text before this runs.
    TdsProcedureCommand localTdsProcedureCommand = new TdsProcedureCommand(this.tdsConnection, this.reader, this.writer, this.execSql, this.isExecProc);
    localTdsProcedureCommand.bindParams(this.paramSets, getSqlServerConnection().maxPrecision, getSqlServerConnection().stringInputType == 0, getSqlServerConnection().describeOutputMode, getSqlServerConnection().stringOutputType);
    String sql = this.parsedSql.getSql();
    if (needsOutputDescribe())
    {
      this.mdLoader = new ProcedureParamLoader(this.errors, this.tdsConnection, this.reader, this.writer, sql, localTdsProcedureCommand.getParams(), true);
      this.mdLoader.start();
    }
    this.command = localTdsProcedureCommand;
    // The original SQL is returned for the sp_trace check, not execSql.
    return sql;
  }

  private final void bindParameterMarkers()
    throws SQLException
  {
    // Marker i becomes @P followed by i and a space, and OUTPUT is added for output columns unless
    // the text before the marker ends with EXEC or EXECUTE. Example: output marker 2 becomes @P2
    // followed by two spaces and OUTPUT.
    for (int i = 1; i <= this.parsedSql.getParameterMarkerCount(); i++)
    {
      ColumnSet localColumnSet = (ColumnSet)this.paramSets.column(0);
      String markerText = new String("@P" + i + " ");
      // isExecProc is overwritten on every pass and ends holding the value computed for the last
      // marker.
      this.isExecProc = false;
      String textBefore = this.parsedSql.getParameterRaw(i - 1);
      if (textBefore != null)
      {
        textBefore = textBefore.trim().toUpperCase();
        if ((textBefore.endsWith("EXEC")) || (textBefore.endsWith("EXECUTE")))
          this.isExecProc = true;
      }
      if ((!this.isExecProc) && (localColumnSet.column(i, 2) != null))
        markerText = markerText + " OUTPUT";
      this.parsedSql.setParameterText(i - 1, markerText);
    }
  }

  private final void ensureFallbackHandler()
    throws SQLException
  {
    // Only a result in state 2 that no cursor was built for gets a throwaway cursor, closed at
    // once so the command moves past its rows; close errors go to the error sink.
    if ((this.executeState == 2) && (this.resultHandler == null))
    {
      this.resultHandler = new TdsResultCursor();
      this.resultHandler.attach(this);
      this.resultHandler.setSource(this.command, this.lobFetchSize);
      try
      {
        this.resultHandler.close();
      }
      catch (SQLException localSQLException)
      {
        this.tdsConnection.connection.getErrorSink().add(localSQLException);
      }
    }
  }

  @Override
  public void attention()
    throws SQLException
  {
    // Called through releaseActiveResult on the statement registered as event listener; it needs a
    // command to exist.
    this.command.cancel();
  }

  public void releaseActiveResult()
    throws SQLException
  {
    // Works on whichever statement is registered on the connection, not only this one; a pending
    // reset replaces the attention, and this statement's executeState returns to 0 either way.
    if (this.tdsConnection.getEventListener() != null)
    {
      if (this.connection.pendingReset)
        this.connection.resetSession();
      else
        this.tdsConnection.getEventListener().attention();
      this.executeState = 0;
    }
  }

  @Override
  public void attachConnection(SqlServerConnectionBase paramSqlServerConnectionBase)
  {
    // The reader and writer are taken from the new connection and the command is dropped, so the
    // next execution builds a command on the new channel.
    this.connection = paramSqlServerConnectionBase;
    this.tdsConnection = ((SQLServerImplConnection)paramSqlServerConnectionBase).tdsConnection;
    this.reader = ((SQLServerImplConnection)paramSqlServerConnectionBase).tdsConnection.createTdsSession();
    this.writer = ((SQLServerImplConnection)paramSqlServerConnectionBase).tdsConnection.getTdsChannel();
    this.command = null;
  }

  @Override
  public BulkState getBulkState()
  {
    // Null until prepareBulkLoad has fully configured a bulk copy.
    return this.bulkCopy;
  }

  @Override
  public boolean isTraceActive()
  {
    return this.traceActive;
  }

  /**
   * A single-row cursor whose only value is the identity read by fetchIdentity.
   */
  class OneShotResult extends ResultCursor
  {
    boolean consumed = false;

    OneShotResult()
    {
    }

    @Override
    public boolean advance(int rows)
      throws SQLException
    {
      // The first call returns true whatever row count is asked for, and every later call returns
      // false.
      if (this.consumed)
        return false;
      this.consumed = true;
      return true;
    }

    @Override
    public ColumnValue getValue(int column, int targetType)
      throws SQLException
    {
      // Column and target type are ignored; every call builds a type 8 value from the statement's
      // current identityValue, which may be null.
      return TdsStatement.this.tdsConnection.connection.valueFactory.create(8, Defaults.NULL_VALUE, TdsStatement.this.identityValue);
    }

    @Override
    public void close()
      throws SQLException
    {
    }
  }
}
