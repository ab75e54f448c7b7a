/*
 * Wraps a server-side cursor so that navigation, position checks and row changes either go to the
 * TdsCursorCommand (cursor mode 0) or fall back to the row-streaming base class. The rowAvailable
 * flag records whether the last server move ended on a row, and later checks read it. A per-row
 * column cache collects values from cacheValue. getValue serves cached columns first, updateRow
 * and insertRow send the cache through modifyRow, and completeCache makes reads of uncached
 * columns fail. Forward-only result sets take a count-based path built on fetchedRows instead of
 * asking the server.
 */
package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserver.tds.TdsCursorCommand;
import com.obvivio.jdbc.sqlserverbase.DataValue;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Cursor backed by a server-side TdsCursorCommand. In cursor mode 0, navigation goes to the server
 * cursor; in any other mode it goes to the base class. Values set with cacheValue are sent by
 * updateRow and insertRow.
 */
public final class CachedRowCursor extends ResultCursorBase
{
    private static String footprint = "$Revision: #1 $";
    /**
     * Same object as the base tdsResponse once setSource runs, and null after reset, so every call
     * that reaches the server cursor needs setSource first.
     */
    TdsCursorCommand serverCursor;
    /**
     * True while the last mode-0 server move ended on a row. moveAbsolute(0) and the forward-only
     * position checks depend on it.
     */
    boolean rowAvailable;
    /**
     * Indexed by column number minus one. It is sized to the server cursor's column count on first
     * use and kept across clearCache.
     */
    private DataValue[] cachedValues;
    /**
     * Counts cacheValue calls, not distinct columns, so setting the same column twice counts 2.
     * Zero means nothing is cached.
     */
    private int cachedCount;
    /**
     * Set by completeCache. While set, getValue raises error 6102 for a column with no cached
     * value instead of reading the row.
     */
    private boolean cacheComplete;
    
    CachedRowCursor() {
        // Cursor type code 2; ColumnMetaDataCursor sets 1 and NullableColumnCursor sets 3.
        super.cursorType = 2;
    }
    
    @Override
    public void reset() {
        // The base reset clears finished and tdsResponse; the server cursor, the row flag and the
        // cache contents are dropped after it.
        super.reset();
        this.serverCursor = null;
        this.rowAvailable = false;
        this.clearCache();
    }
    
    public void setSource(final TdsCursorCommand serverCursor, final int direction) {
        super.setSource(serverCursor, direction);
        // The base class holds the same object as tdsResponse, and advance casts it back to
        // TdsCursorCommand.
        this.serverCursor = serverCursor;
    }
    
    @Override
    public void close() throws SQLException {
        if (!super.finished) {
            // The base finish drains unread rows and closes LOB columns before the state is
            // dropped.
            this.finish();
        }
        this.reset();
    }
    
    @Override
    public void release() throws SQLException {
        // Unlike close, this drops the state without draining the remaining rows.
        this.reset();
    }
    
    @Override
    public void setRowCount(final int count) {
        // Passes the context's current cursor mode so the server cursor applies the count for that
        // mode.
        this.serverCursor.setRowCount(super.context.getCursorMode(), count);
    }
    
    @Override
    public int getRowCount() {
        // Errors read as -1 instead of being thrown. getResultSetType does the same, so -1 matches
        // neither the 1003 nor the 1005 checks.
        try {
            return this.serverCursor.getRowCount();
        }
        catch (SQLException ex) {
            return -1;
        }
    }
    
    @Override
    public int getResultSetType() {
        try {
            return this.serverCursor.getResultSetType();
        }
        catch (SQLException ex) {
            return -1;
        }
    }
    
    @Override
    public void completeCache() throws SQLException {
        this.clearCache();
        this.cacheComplete = true;
    }
    
    @Override
    public DataValue getValue(final int column, final int targetType) throws SQLException {
        // A cached value wins only when something has been cached, the column lies inside the
        // array and its slot is set. Example: after cacheValue(3, v), getValue(3, t) returns v
        // while getValue(2, t) reads the row.
        if (this.cachedCount != 0 && this.cachedValues != null && column <= this.cachedValues.length && this.cachedValues[column - 1] != null) {
            return this.cachedValues[column - 1];
        }
        // Columns not cached since completeCache raise 6102 with the column number as text, until
        // clearCache resets the flag.
        if (this.cacheComplete) {
            throw super.errorFactory.createException(6102, new String[] { Integer.toString(column) });
        }
        return super.getValue(column, targetType);
    }
    
    @Override
    public boolean advance(final int row) throws SQLException {
        if (super.finished) {
            return false;
        }
        // Forward-only sets read the next streamed row; scrollable ones move the server cursor by
        // the given count.
        if (this.getResultSetType() == ResultSet.TYPE_FORWARD_ONLY) {
            return super.advance(row);
        }
        final boolean moved = ((TdsCursorCommand)super.tdsResponse).moveRelative(row, super.warnings, super.fetchDirection);
        // When the move fails and row equals the current row, the current row number is re-read
        // from the server so it matches where the cursor stayed.
        if (!moved && row == super.currentRow) {
            super.currentRow = this.serverCursor.getCurrentRow(super.warnings);
        }
        return moved;
    }
    
    @Override
    protected boolean moveNext() throws SQLException {
        if (super.context.getCursorMode() != 0) {
            return super.moveNext();
        }
        // In mode 0 the server cursor moves one row on.
        return this.moveRelative(1);
    }
    
    @Override
    protected boolean movePrevious() throws SQLException {
        if (super.context.getCursorMode() != 0) {
            return super.movePrevious();
        }
        if (super.finished) {
            return false;
        }
        // On success a forward-only set also counts the row in fetchedRows, which getRowPosition
        // and isBeforeFirst read.
        if (this.serverCursor.movePrevious(super.warnings, super.fetchDirection)) {
            boolean rowAvailable = true;
            if (this.getResultSetType() == ResultSet.TYPE_FORWARD_ONLY) {
                ++super.fetchedRows;
                rowAvailable = true;
            }
            return this.rowAvailable = rowAvailable;
        }
        // A failed backward move ends a forward-only cursor: finish drains the rest of the stream,
        // and later moves return false.
        if (this.getResultSetType() == ResultSet.TYPE_FORWARD_ONLY) {
            this.finish();
        }
        this.rowAvailable = false;
        return false;
    }
    
    @Override
    protected boolean moveFirst() throws SQLException {
        if (super.context.getCursorMode() != 0) {
            return super.moveFirst();
        }
        if (super.finished) {
            return false;
        }
        if (this.serverCursor.moveFirst(super.warnings, super.fetchDirection)) {
            return this.rowAvailable = true;
        }
        return this.rowAvailable = false;
    }
    
    @Override
    protected boolean moveLast() throws SQLException {
        if (super.context.getCursorMode() != 0) {
            return super.moveLast();
        }
        if (super.finished) {
            return false;
        }
        if (this.serverCursor.moveLast(super.warnings, super.fetchDirection)) {
            return this.rowAvailable = true;
        }
        return this.rowAvailable = false;
    }
    
    @Override
    protected boolean beforeFirst() throws SQLException {
        if (super.context.getCursorMode() != 0) {
            return super.beforeFirst();
        }
        if (super.finished) {
            return false;
        }
        // The server's answer becomes rowAvailable here too.
        if (this.serverCursor.beforeFirst(super.warnings, super.fetchDirection)) {
            return this.rowAvailable = true;
        }
        return this.rowAvailable = false;
    }
    
    @Override
    protected void afterLast() throws SQLException {
        if (super.context.getCursorMode() != 0) {
            super.afterLast();
            return;
        }
        if (super.finished) {
            return;
        }
        // No row is current past the end, so the flag is cleared whatever the server does.
        this.serverCursor.afterLast(super.warnings);
        this.rowAvailable = false;
    }
    
    @Override
    protected void leaveCurrentRow() throws SQLException {
        if (super.context.getCursorMode() != 0) {
            super.leaveCurrentRow();
            return;
        }
        if (super.finished) {
            return;
        }
        // Clearing the flag means a following moveAbsolute(0) raises HY109.
        this.serverCursor.leaveCurrentRow(super.warnings);
        this.rowAvailable = false;
    }
    
    @Override
    protected boolean moveRelative(final int rows) throws SQLException {
        if (super.context.getCursorMode() != 0) {
            return super.moveRelative(rows);
        }
        if (super.finished) {
            return false;
        }
        // moveNext reaches this call with rows = 1.
        if (this.serverCursor.moveRelative(rows, super.warnings, super.fetchDirection)) {
            return this.rowAvailable = true;
        }
        return this.rowAvailable = false;
    }
    
    @Override
    protected boolean moveAbsolute(final int row) throws SQLException {
        if (super.context.getCursorMode() != 0) {
            return super.moveAbsolute(row);
        }
        if (super.finished) {
            return false;
        }
        // refetchCurrent calls this with 0, which needs a current row; without one this raises a
        // state error with SQLSTATE HY109.
        if (row == 0 && !this.rowAvailable) {
            throw super.errorFactory.createException(6042, "HY109");
        }
        // Any other row number goes to the server, and its result sets rowAvailable.
        if (this.serverCursor.moveAbsolute(row, super.warnings, super.fetchDirection)) {
            return this.rowAvailable = true;
        }
        return this.rowAvailable = false;
    }
    
    @Override
    protected int getRowPosition() throws SQLException {
        if (super.context.getCursorMode() != 0) {
            return super.getRowPosition();
        }
        if (super.finished) {
            // A finished cursor reports position 0.
            return 0;
        }
        if (this.getResultSetType() == ResultSet.TYPE_FORWARD_ONLY) {
            // Forward-only sets report how many rows have been fetched so far.
            return super.fetchedRows;
        }
        return this.serverCursor.getRowPosition(super.warnings);
    }
    
    @Override
    protected boolean hasCurrentRowCheck() throws SQLException {
        if (super.context.getCursorMode() != 0) {
            return super.hasCurrentRowCheck();
        }
        if (this.getResultSetType() == ResultSet.TYPE_FORWARD_ONLY) {
            // For forward-only sets this returns true only when at least one row was fetched and
            // no row is available now, e.g. fetchedRows 3 with rowAvailable false.
            if (super.fetchedRows == 0 || this.rowAvailable) {
                return false;
            }
            return true;
        }
        else {
            if (super.finished) {
                return false;
            }
            return this.serverCursor.hasCurrentRowCheck(super.warnings);
        }
    }
    
    @Override
    protected boolean isBeforeFirst() throws SQLException {
        if (super.context.getCursorMode() != 0) {
            return super.isBeforeFirst();
        }
        if (this.getResultSetType() == ResultSet.TYPE_FORWARD_ONLY) {
            // A forward-only set counts as before the first row only while nothing has been
            // fetched.
            if (super.fetchedRows == 0) {
                return true;
            }
            return false;
        }
        else {
            if (super.finished) {
                return false;
            }
            return this.serverCursor.isBeforeFirst(super.warnings);
        }
    }
    
    @Override
    protected boolean isAfterLast() throws SQLException {
        // Forward-only sets use the base check even in cursor mode 0.
        if (super.context.getCursorMode() != 0 || this.getResultSetType() == ResultSet.TYPE_FORWARD_ONLY) {
            return super.isAfterLast();
        }
        if (super.finished) {
            return false;
        }
        return this.serverCursor.isAfterLast(super.warnings);
    }
    
    @Override
    protected boolean isOnLastRow() throws SQLException {
        if (super.context.getCursorMode() != 0) {
            return super.isOnLastRow();
        }
        if (super.finished) {
            return false;
        }
        return this.serverCursor.isOnLastRow(super.warnings);
    }
    
    @Override
    protected void refetchCurrent() throws SQLException {
        if (super.context.getCursorMode() != 0) {
            super.refetchCurrent();
            return;
        }
        // Re-reads the current row through moveAbsolute(0), which raises HY109 when no row is
        // available.
        if (!this.moveAbsolute(0)) {}
    }
    
    @Override
    public boolean hasNextResult() throws SQLException {
        // A result status on the server cursor decides. Without one, only scroll-sensitive sets
        // look further: they read the current row's status column as an int and report true when
        // it equals 2.
        if (this.serverCursor.hasResultStatus()) {
            return this.serverCursor.hasNextResult();
        }
        if (this.getResultSetType() != ResultSet.TYPE_SCROLL_SENSITIVE) {
            return false;
        }
        if (this.getValue(this.serverCursor.getStatusColumn(), 4).getInt(super.errorFactory) == 2) {
            return true;
        }
        return false;
    }
    
    @Override
    public void clearCache() {
        // The slots are nulled but the array is kept, so later rows reuse it without allocating.
        if (this.cachedValues != null) {
            for (int i = 0; i < this.cachedValues.length; ++i) {
                this.cachedValues[i] = null;
            }
        }
        this.cachedCount = 0;
        this.cacheComplete = false;
    }
    
    @Override
    public void cacheValue(final int column, final DataValue dataValue) throws SQLException {
        // The array is sized to the server cursor's column count. If a later column exceeds the
        // current length, a new array of that count replaces it and the earlier entries are copied
        // over, e.g. a 4-slot array keeps slots 0 to 3 when column 6 is set.
        if (this.cachedValues == null) {
            this.cachedValues = new DataValue[this.serverCursor.columns.length];
        }
        else if (column > this.cachedValues.length) {
            final DataValue[] cachedValues = new DataValue[this.serverCursor.columns.length];
            for (int i = 0; i < this.cachedValues.length; ++i) {
                cachedValues[i] = this.cachedValues[i];
            }
            this.cachedValues = cachedValues;
        }
        this.cachedValues[column - 1] = dataValue;
        ++this.cachedCount;
    }
    
    @Override
    public void updateRow() throws SQLException {
        // Operation code 1 sends the cached values. With nothing cached, no request is made.
        if (this.cachedCount > 0) {
            this.serverCursor.modifyRow(1, this.cachedValues, super.warnings, super.fetchDirection);
        }
    }
    
    @Override
    public void deleteRow() throws SQLException {
        // Operation code 2 passes no values.
        this.serverCursor.modifyRow(2, null, super.warnings, super.fetchDirection);
    }
    
    @Override
    public void insertRow() throws SQLException {
        // Operation code 4 sends the cached values, or null when none were set.
        if (this.cachedCount > 0) {
            this.serverCursor.modifyRow(4, this.cachedValues, super.warnings, super.fetchDirection);
        }
        else {
            this.serverCursor.modifyRow(4, null, super.warnings, super.fetchDirection);
        }
    }
    
    @Override
    protected int getRowIndex() throws SQLException {
        // Dispatches on cursor mode and result set type exactly as getRowPosition does.
        return this.getRowPosition();
    }
}
