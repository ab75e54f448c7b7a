/*
 * Forward-only cursor over rows streamed by a TdsTokenReader, which setSource must supply before
 * advance or getValue. advance returns rows until the reader runs out. finish then drains what
 * remains, closes LOB columns and marks the cursor finished, so later advances return false.
 */
package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserver.tds.TdsTokenReader;
import com.obvivio.jdbc.sqlserverbase.CursorBase;
import com.obvivio.jdbc.sqlserverbase.DataValue;

import java.sql.SQLException;

public class ResultCursorBase extends CursorBase
{
    private static String footprint = "$Revision: #1 $";
    TdsTokenReader tdsResponse;
    /**
     * Set by finish and cleared by reset. close skips draining when it is already set.
     */
    boolean finished;
    int fetchDirection;
    
    @Override
    public void reset() {
        super.reset();
        this.finished = false;
        this.tdsResponse = null;
    }
    
    public void setSource(final TdsTokenReader tdsResponse, final int fetchDirection) {
        this.fetchDirection = fetchDirection;
        this.tdsResponse = tdsResponse;
    }
    
    public void finish() throws SQLException {
        this.tdsResponse.drainRows(super.warnings);
        this.tdsResponse.closeLobColumns();
        this.finished = true;
    }
    
    @Override
    public void close() throws SQLException {
        if (!this.finished) {
            this.finish();
        }
        this.reset();
    }
    
    @Override
    public void release() throws SQLException {
        this.reset();
    }
    
    @Override
    public int getCursorKind() {
        // NullableColumnCursor returns 1 instead.
        return 2;
    }
    
    @Override
    public boolean advance(final int row) throws SQLException {
        if (this.finished) {
            return false;
        }
        if (this.tdsResponse.readRow(super.warnings)) {
            return true;
        }
        this.finish();
        return false;
    }
    
    @Override
    public DataValue getValue(final int column, final int targetType) throws SQLException {
        // Columns are fetched by number from the current row.
        return this.tdsResponse.fetchColumn(column, targetType).typeInfo;
    }
}
