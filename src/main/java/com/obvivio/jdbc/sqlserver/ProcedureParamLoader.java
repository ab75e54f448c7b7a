/*
 * Scans a call text for exec or execute followed by a procedure name. For each such block it runs
 * a server metadata procedure and copies type names from the result rows into the matching params
 * entries. In start, one switch maps each token's type to a next state and an action, and a second
 * switch runs that action: appending to the name, counting parameters, or issuing and reading the
 * metadata query. queryParamMetadata creates the shared statement, and each row reader consumes
 * one row of it. Any SQLException is rethrown through errors with the name gathered so far.
 */
package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserver.tds.TdsConnection;
import com.obvivio.jdbc.sqlserver.tds.TdsParameter;
import com.obvivio.jdbc.sqlserverbase.ErrorFactory;
import com.obvivio.jdbc.sqlserverbase.SqlToken;
import com.obvivio.jdbc.sqlserverbase.SqlTokenizer;

import java.sql.SQLException;

public class ProcedureParamLoader
{
    private static String footprint = "$Revision: #2 $";

    public ProcedureParamLoader(ErrorFactory errors, TdsConnection tdsConnection, TdsDataReader reader, TdsPacketWriter writer,
            String sql, com.obvivio.sqlserverutil.ParameterList params, boolean skipMetadata)
    {
        this.errors = errors;
        this.tdsConnection = tdsConnection;
        this.reader = reader;
        this.writer = writer;
        this.sql = sql;
        this.params = params;
        this.skipMetadata = skipMetadata;
    }

    // Walks the tokens of the call text with a state machine; each transition
    // selects an action that collects the procedure name or reads parameter metadata.
    public void start() throws SQLException
    {
        // Declared outside the try so the catch can name the procedure in its error; it holds the
        // name text gathered so far and may be empty.
        String procedureName = "";
        try {
            SqlTokenizer lexer = new SqlTokenizer();

            // State 1 looks for exec. The loop ends only in state 11, where the text's shape is
            // rejected, or in state 12, after a type 6 token (in state 1, text with no exec). Action
            // 10 has no case below and does nothing.
            int state = 1;
            int nextAction = 10;

            int paramNum = 0;
            // Set only by action 6 and cleared by action 1 when a new exec starts, it decides
            // whether the first metadata row is read into a parameter or discarded.
            boolean paramsExist = false;
            lexer.init(sql, '\'', '"');

            while (state != 12 && state != 11) {
                SqlToken sqlToken = lexer.next();
                // Type 17 tokens are skipped before either switch, so they never change the state
                // or trigger an action.
                if (sqlToken.type == 17)
                    continue;

                switch (state) {
                case 1:
                    if ((sqlToken.type == 9) && (sqlToken.text.equalsIgnoreCase("execute") || sqlToken.text.equalsIgnoreCase("exec"))) {
                        state = 2;
                        nextAction = 1;
                    }
                    else if ((sqlToken.type == 9) && (sqlToken.text.equalsIgnoreCase("dd_exec"))) {
                        state = 2;
                        nextAction = 1;
                        sqlToken.text = "exec";
                    }
                    else if (sqlToken.type == 8) {
                        // A type 8 token before any exec only counts a parameter through action 5;
                        // the state stays 1.
                        state = 1;
                        nextAction = 5;
                    }
                    else if (sqlToken.type == 6) {
                        state = 12;
                        nextAction = 10;
                    }
                    else {
                        state = 1;
                        nextAction = 10;
                    }
                    break;
                case 2:
                    // A type 9 or 4 token right after exec starts the name; a type 8 token instead
                    // leads through states 3 and 4, which need a type 7 token and then a name
                    // token.
                    if ((sqlToken.type == 9) || (sqlToken.type == 4)) {
                        state = 5;
                        nextAction = 8;
                    }
                    else if (sqlToken.type == 8) {
                        state = 3;
                        nextAction = 6;
                    }
                    else {
                        state = 11;
                        nextAction = 10;
                    }
                    break;
                case 3:
                    if (sqlToken.type == 7) {
                        state = 4;
                        nextAction = 10;
                    }
                    else {
                        state = 11;
                        nextAction = 10;
                    }
                    break;
                case 4:
                    if ((sqlToken.type == 9) || (sqlToken.type == 4)) {
                        state = 5;
                        nextAction = 8;
                    }
                    else {
                        state = 11;
                        nextAction = 10;
                    }
                    break;
                // Type 5 and 15 tokens extend the name through states 6 and 7. Every other token
                // means the name is complete and first queries metadata through action 2, 3, 4 or
                // 11.
                case 5:
                    if (sqlToken.type == 6) {
                        state = 12;
                        nextAction = 3;
                    }
                    else if ((sqlToken.type == 9) && (sqlToken.text.equalsIgnoreCase("execute") || sqlToken.text.equalsIgnoreCase("exec"))) {
                        state = 2;
                        nextAction = 2;
                    }
                    else if (sqlToken.type == 5) {
                        state = 6;
                        nextAction = 8;
                    }
                    else if (sqlToken.type == 15) {
                        state = 7;
                        nextAction = 8;
                    }
                    else if (sqlToken.type == 8) {
                        state = 9;
                        nextAction = 4;
                    }
                    else if (sqlToken.type == 14 || sqlToken.type == 16) {
                        state = 10;
                        nextAction = 11;
                    }
                    else {
                        state = 10;
                        nextAction = 3;
                    }
                    break;
                case 6:
                    if ((sqlToken.type == 9) || (sqlToken.type == 4)) {
                        state = 5;
                        nextAction = 8;
                    }
                    else if (sqlToken.type == 5) {
                        state = 6;
                        nextAction = 8;
                    }
                    else {
                        state = 11;
                        nextAction = 10;
                    }
                    break;
                case 7:
                    if (sqlToken.type == 16) {
                        state = 8;
                        nextAction = 7;
                    }
                    else {
                        state = 11;
                        nextAction = 10;
                    }
                    break;
                case 8:
                    if (sqlToken.type == 6) {
                        state = 12;
                        nextAction = 3;
                    }
                    else if ((sqlToken.type == 9) && (sqlToken.text.equalsIgnoreCase("execute") || sqlToken.text.equalsIgnoreCase("exec"))) {
                        state = 2;
                        nextAction = 2;
                    }
                    else if (sqlToken.type == 8) {
                        state = 9;
                        nextAction = 4;
                    }
                    else {
                        state = 10;
                        nextAction = 3;
                    }
                    break;
                // State 9 follows a type 8 token. The next token either starts a new exec, ends
                // the loop, or enters state 10 with no action.
                case 9:
                    if (sqlToken.type == 6) {
                        state = 12;
                        nextAction = 10;
                    }
                    else if ((sqlToken.type == 9) && (sqlToken.text.equalsIgnoreCase("execute") || sqlToken.text.equalsIgnoreCase("exec"))) {
                        state = 2;
                        nextAction = 1;
                    }
                    else {
                        state = 10;
                        nextAction = 10;
                    }
                    break;
                // In state 10 each type 8 token moves to the next parameter through action 9, and
                // each type 14 or 16 token drains one row through action 12.
                case 10:
                    if (sqlToken.type == 6) {
                        state = 12;
                        nextAction = 10;
                    }
                    else if ((sqlToken.type == 9) && (sqlToken.text.equalsIgnoreCase("execute") || sqlToken.text.equalsIgnoreCase("exec"))) {
                        state = 2;
                        nextAction = 1;
                    }
                    else if (sqlToken.type == 8) {
                        state = 9;
                        nextAction = 9;
                    }
                    else if (sqlToken.type == 14 || sqlToken.type == 16) {
                        state = 10;
                        nextAction = 12;
                    }
                    else {
                        state = 10;
                        nextAction = 10;
                    }
                }

                // Actions run after the state is chosen, so action 7 can still force state 11 and
                // end the loop.
                switch (nextAction) {
                case 1:
                    // Starting a new exec forgets the previous name and flag and closes any
                    // statement still open from an earlier block.
                    procedureName = "";
                    paramsExist = false;
                    if (statement != null) {
                        statement.close();
                        statement = null;
                    }
                    break;
                case 2:
                    // Action 2 ends a block when another exec follows directly after its name,
                    // then clears the name and closes the statement.
                    queryParamMetadata(procedureName);
                    // The first metadata row is always consumed, so later reads line up with later
                    // parameters: it is read into parameter paramNum when parameters were counted,
                    // and discarded otherwise. paramsExist comes from action 6, which also raised
                    // paramNum unless skipMetadata is set, and this branch needs !skipMetadata, so
                    // paramNum is at least 1.
                    if (!skipMetadata && paramsExist) {
                        // At version 3 and above queryParamMetadata called
                        // sys.sp_procedure_params_managed, whose rows readParamDetails reads;
                        // below that, sp_sproc_columns rows go to readParamType.
                        if (tdsConnection.getTdsVersion() >= 3)
                            readParamDetails(paramNum);
                        else
                            readParamType(paramNum);
                    }
                    else {
                        fetchResults();
                    }
                    procedureName = "";
                    if (statement != null) {
                        statement.close();
                        statement = null;
                    }
                    break;
                case 3:
                    // Action 3 queries metadata for the finished name but leaves the statement
                    // open, so state 10 can keep reading rows from it.
                    queryParamMetadata(procedureName);
                    if (!skipMetadata && paramsExist) {
                        if (tdsConnection.getTdsVersion() >= 3)
                            readParamDetails(paramNum);
                        else
                            readParamType(paramNum);
                    }
                    else {
                        fetchResults();
                    }
                    break;
                case 4:
                    queryParamMetadata(procedureName);
                    if (!skipMetadata && paramsExist) {
                        if (tdsConnection.getTdsVersion() >= 3)
                            readParamDetails(paramNum);
                        else
                            readParamType(paramNum);
                    }
                    else {
                        fetchResults();
                    }
                    // Action 4 follows the name directly with a type 8 token, so after the first
                    // row it moves on and reads the next row for the next parameter.
                    paramNum++;
                    if (tdsConnection.getTdsVersion() >= 3)
                        readParamDetails(paramNum);
                    else
                        readParamType(paramNum);
                    break;
                case 5:
                    paramNum++;
                    break;
                case 6:
                    if (!skipMetadata)
                        paramNum++;
                    paramsExist = true;
                    break;
                case 7:
                    try { // only numeric tokens are accepted here
                        // Integer.parseInt only tests the text; on failure state becomes 11, which
                        // the loop checks next and stops on.
                        Integer.parseInt(sqlToken.text);
                        procedureName = procedureName + sqlToken.text;
                    }
                    catch (Exception e) {
                        state = 11;
                    }
                    break;
                case 8:
                    procedureName = procedureName + sqlToken.text;
                    break;
                case 9:
                    // Each further type 8 token advances to the next parameter and consumes the
                    // next metadata row for it.
                    paramNum++;
                    if (tdsConnection.getTdsVersion() >= 3)
                        readParamDetails(paramNum);
                    else
                        readParamType(paramNum);
                    break;
                case 11:
                    queryParamMetadata(procedureName);
                    if (!skipMetadata && paramsExist) {
                        if (tdsConnection.getTdsVersion() >= 3)
                            readParamDetails(paramNum);
                        else
                            readParamType(paramNum);
                    }
                    else {
                        fetchResults();
                    }
                    // Action 11 then reads one more row, so the type 14 or 16 token that ended the
                    // name consumes a row, as action 12 does later.
                    fetchResults();
                    break;
                case 12:
                    fetchResults();
                default:
                }
            }

            if (statement != null) {
                statement.close();
                statement = null;
            }
        }
        catch (SQLException e) {

            // The error carries the procedure name gathered so far as its message argument, and
            // that name may be partial or empty.
            String[] sqlMsgArgs = { procedureName };
            throw errors.create(e, 0, 7021, sqlMsgArgs);
        }
    }

    /**
     * Builds and runs the metadata call for one procedure name, leaving its rows in statement for
     * the readers.
     */
    private final void queryParamMetadata(String procedureName) throws SQLException
    {
        // the name is placed inside a quoted literal, so embedded quotes are doubled
        procedureName = procedureName.replace("'", "''");
        statement = new com.obvivio.jdbc.sqlserver.tds.TdsCommand(tdsConnection, reader, writer);
        if (tdsConnection.getTdsVersion() >= 3) {
            // The part after the last dot is the procedure, and any part between the first and
            // last dot is sent as the schema.
            int schemaIndex = procedureName.lastIndexOf('.');
            int catalogIndex = procedureName.indexOf('.');

            if (schemaIndex != -1) {
                // Adjacent dots, as in db..proc, leave an empty schema, so only the name is sent.
                if (schemaIndex == catalogIndex + 1) {
                    statement.setSql(
                            "sys.sp_procedure_params_managed @procedure_name = '" + procedureName.substring(schemaIndex + 1) + "'");
                }
                else {
                    // A single dot gives equal indexes, and resetting catalogIndex to -1 starts
                    // the schema at 0, so dbo.proc yields schema dbo and name proc.
                    if (schemaIndex == catalogIndex)
                        catalogIndex = -1;
                    statement.setSql("sys.sp_procedure_params_managed @procedure_name = '" + procedureName.substring(schemaIndex + 1)
                            + "',@procedure_schema = '" + procedureName.substring(catalogIndex + 1, schemaIndex) + "'");
                }
            }
            else {
                // With no dot schemaIndex is -1, so substring(0) sends the whole name.
                statement.setSql("sys.sp_procedure_params_managed @procedure_name = '" + procedureName.substring(schemaIndex + 1) + "'");
            }
        }
        else {
            // Older versions send the whole name, dots included, to sp_sproc_columns unsplit.
            statement.setSql("sp_sproc_columns @procedure_name = '" + procedureName + "'");

        }
        statement.setStatement(null);
        statement.execute(1, null);
    }

    private final void fetchResults() throws SQLException
    {
        // Reads and discards one row, keeping the row position in step with the parameters.
        statement.readRow(null);
    }

    private final void readParamType(int paramNum) throws SQLException
    {
        if (statement.readRow(null)) {
            statement.fetchColumn(7, 10);

            int sqlTypeLocation = 5;
            int sqlType = statement.getColumn(sqlTypeLocation).typeInfo.getIntValue();
            // Only rows whose type column holds 5 or 2 set a type name; other rows are consumed
            // without changing params.
            if ((sqlType == 5) || (sqlType == 2)) {
                int sqlLengthLocation = 7;
                // paramNum is 1-based, so entry paramNum - 1 is the parameter this row belongs to.
                TdsParameter param = (TdsParameter) params.get(paramNum - 1);
                param.typeName = statement.getColumn(sqlLengthLocation).typeInfo.getStringValue();

            }
        }
    }

    private final void readParamDetails(int paramNum) throws SQLException
    {
        if (statement.readRow(null)) {
            statement.fetchColumn(16, 10);
            int sqlTypeLocation = 6;
            int sqlType = statement.getColumn(sqlTypeLocation).typeInfo.getIntValue();

            int sqlLengthLocation = 12;
            int sqlLength = statement.getColumn(sqlLengthLocation).typeInfo.getIntValue();

            if ((sqlType == 5) || (sqlType == 2)) {
                int sqlDetailsTypeLocation = 16;
                TdsParameter param = (TdsParameter) params.get(paramNum - 1);
                param.typeName = statement.getColumn(sqlDetailsTypeLocation).typeInfo.getStringValue();

                // A length of -1 on these three types adds the (max) suffix and sets precision to
                // 65535, so varchar becomes varchar(max); other types keep their plain name.
                if (sqlLength == -1) // check for MAX length
                {
                    if (param.typeName.equalsIgnoreCase("varchar")) {
                        param.typeName = param.typeName + "(max)";
                        param.precision = 65535;
                    }
                    else if (param.typeName.equalsIgnoreCase("nvarchar")) {
                        param.typeName = param.typeName + "(max)";
                        param.precision = 65535;
                    }
                    else if (param.typeName.equalsIgnoreCase("varbinary")) {
                        param.typeName = param.typeName + "(max)";
                        param.precision = 65535;
                    }
                }
            }
        }
    }

    com.obvivio.sqlserverutil.ParameterList params;

    /**
     * When true, the leading parameter counted by action 6 is not counted and the first metadata
     * row of each block is always discarded.
     */
    boolean skipMetadata;

    TdsDataReader reader;

    private String sql;

    com.obvivio.jdbc.sqlserver.tds.TdsCommand statement;

    com.obvivio.jdbc.sqlserver.tds.TdsConnection tdsConnection;

    public ErrorFactory errors;

    TdsPacketWriter writer;
}
