/*
 * Turns rows of a metadata result into column values and rewrites some of them according to the
 * context's sqlType. advance reads each row. For sqlType 2 it also reads a type code from column 5
 * and a flag from column 7, and resolves a JDBC type into mappedType, which getValue later
 * reports. getValue first shifts requested column numbers for sqlTypes 23 and 24 and looks up the
 * stored column. It then either builds a replacement value or returns the column as received. A
 * row must be advanced before getValue, since the sqlType 2 branches use fields set by advance.
 */
package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserverbase.SqlServerConnectionBase;
import com.obvivio.jdbc.sqlserverbase.DataValue;

import java.sql.SQLException;
import java.sql.Types;

public class ColumnMetaDataCursor extends ResultCursorBase
{
    private static String footprint = "$Revision: #3 $";
    /**
     * Type code read from column 5 of the current row; 0 when there is no row or sqlType is not 2.
     */
    private short dataType;
    /**
     * Flag read from column 7; -1 until a sqlType 2 row sets it. A value of 0 with certain type
     * codes selects the max-size variants below.
     */
    private int typeFlag;
    // Short.MAX_VALUE until the column's data type has been resolved
    private short mappedType;
    
    ColumnMetaDataCursor() {
        this.mappedType = Short.MAX_VALUE;
        super.cursorType = 1;
    }
    
    @Override
    public boolean advance(final int row) throws SQLException {
        // Reset before every read so values from an earlier row are never reported.
        this.dataType = 0;
        this.typeFlag = -1;
        if (super.finished) {
            return false;
        }
        if (super.tdsResponse.readRow(super.warnings)) {
            // Fetches up to the row's last column before columns 5 and 7 are read.
            super.tdsResponse.fetchColumn(super.tdsResponse.columns.length, -1);
            if (super.context.sqlType == 2) {
                this.dataType = super.tdsResponse.fetchColumn(5, 3).typeInfo.getShort(super.errorFactory);
                this.typeFlag = super.tdsResponse.fetchColumn(7, 4).typeInfo.getInt(super.errorFactory);
                // Reset per row so the overrides or the mapper decide afresh each time.
                this.mappedType = Short.MAX_VALUE;
                // These overrides apply only at version level 3 or above. Below that, mappedType
                // always comes from SqlTypeMapper.
                if (((SQLServerImplConnection)super.context.connection).tdsConnection.getTdsVersion() >= 3) {
                    // Example: dataType 12 with typeFlag 0 becomes LONGVARCHAR, while dataType 12
                    // with typeFlag 5 matches no override and goes to SqlTypeMapper.
                    if (this.dataType == -152) {
                        this.mappedType = ((SQLServerImplConnection)super.context.connection).xmlColumnType;
                    }
                    else if (this.dataType == 12 && this.typeFlag == 0) {
                        this.mappedType = Types.LONGVARCHAR;
                    }
                    else if (this.dataType == -9 && this.typeFlag == 0) {
                        // A connection property chooses LONGVARCHAR over LONGNVARCHAR for this
                        // case.
                        this.mappedType = (short)(((SQLServerImplConnection)super.context.connection).properties.mapNvarcharToLongVarchar() ? Types.LONGVARCHAR : Types.LONGNVARCHAR);
                    }
                    else if (this.dataType == -3 && this.typeFlag == 0) {
                        this.mappedType = Types.LONGVARBINARY;
                    }
                }
                // When no override applied, the mapper gets the type code and the type name from
                // column 6.
                if (this.mappedType == Short.MAX_VALUE) {
                    super.tdsResponse.fetchColumn(6, 3);
                    final String typeName = super.tdsResponse.columns[5].typeInfo.getString(-1, super.errorFactory);
                    this.mappedType = SqlTypeMapper.toJdbcType(this.dataType, typeName, (SQLServerImplConnection)super.context.connection);
                }
            }
            return true;
        }
        // At the end of the rows this drains the response and marks the cursor finished, so later
        // calls return false.
        this.finish();
        return false;
    }
    
    @Override
    public DataValue getValue(int column, final int targetType) throws SQLException {
        DataValue result = null;
        ParameterValue columnInfo = null;
        // For sqlType 23, column 5 is always an int 0, and columns 4 and above 5 are read three
        // columns further on, e.g. column 4 from stored column 7.
        if (super.context.sqlType == 23) {
            if (column > 3) {
                if (column == 5) {
                    result = super.context.connection.createIntValue();
                    result.setInt(0);
                    return result;
                }
                column += 3;
            }
        }
        else if (super.context.sqlType == 24) {
            // For sqlType 24, columns from 14 up are read three further on, e.g. column 14 from
            // stored column 17.
            if (column > 13) {
                column += 3;
            }
        }
        // This lookup uses the column number after the shifts above. Later branches return it
        // unless they replace it.
        if (column <= super.tdsResponse.columns.length) {
            columnInfo = super.tdsResponse.columns[column - 1];
        }
        switch (super.context.sqlType) {
            case 1: {
                // For sqlType 1, columns 1 to 5 come from the row and any higher column is a null
                // string.
                if (column <= 5) {
                    break;
                }
                result = super.context.connection.createStringValue();
                result.setNull();
                return result;
            }
            case 2: {
                // Columns 5 and 14 both report the mappedType field resolved by advance, as a
                // short.
                if (column != 5 && column != 14) {
                    // Column 6 names the max types explicitly when the flag is 0. Other types use
                    // the received type name.
                    if (column == 6 && ((SQLServerImplConnection)super.context.connection).tdsConnection.getTdsVersion() >= 3) {
                        String typeName;
                        if (this.dataType == 12 && this.typeFlag == 0) {
                            typeName = "varchar(max)";
                        }
                        else if (this.dataType == -9 && this.typeFlag == 0) {
                            typeName = "nvarchar(max)";
                        }
                        else if (this.dataType == -3 && this.typeFlag == 0) {
                            typeName = "varbinary(max)";
                        }
                        else {
                            typeName = super.tdsResponse.columns[5].typeInfo.getString(-1, super.errorFactory);
                        }
                        result = super.context.connection.createStringValue();
                        result.setString(typeName);
                        return result;
                    }
                    if (column == 7) {
                        // The size is 19 plus scale + 1 when the scale is positive: scale 3 gives
                        // 23, scale 0 gives 19.
                        if (this.dataType == -154 && this.mappedType == Types.TIMESTAMP) {
                            int scaleDigits = 0;
                            final int scale = super.tdsResponse.fetchColumn(9, targetType).typeInfo.getScale();
                            if (scale > 0) {
                                scaleDigits = scale + 1;
                            }
                            result = super.context.connection.createIntValue();
                            result.setInt(19 + scaleDigits);
                            return result;
                        }
                        // With typeFlag 0, types 12 and -3 report Integer.MAX_VALUE and types -9
                        // and -152 report 1073741823. Anything else returns the received value.
                        if (((SQLServerImplConnection)super.context.connection).tdsConnection.getTdsVersion() >= 3) {
                            int size;
                            if ((this.dataType != 12 && this.dataType != -3) || this.typeFlag != 0) {
                                if ((this.dataType != -9 && this.dataType != -152) || this.typeFlag != 0) {
                                    return columnInfo.typeInfo;
                                }
                                size = 1073741823;
                            }
                            else {
                                size = Integer.MAX_VALUE;
                            }
                            result = super.context.connection.createIntValue();
                            result.setInt(size);
                            return result;
                        }
                    }
                    // Columns 8 and 16 report Integer.MAX_VALUE for all four of these type codes
                    // when the flag is 0.
                    if ((column == 8 || column == 16) && ((SQLServerImplConnection)super.context.connection).tdsConnection.getTdsVersion() >= 3) {
                        int size;
                        if ((this.dataType != 12 && this.dataType != -3 && this.dataType != -9 && this.dataType != -152) || this.typeFlag != 0) {
                            return columnInfo.typeInfo;
                        }
                        size = Integer.MAX_VALUE;
                        result = super.context.connection.createIntValue();
                        result.setInt(size);
                        return result;
                    }
                    else {
                        // Columns 19 to 22 are null strings. Column 23 says YES only when the type
                        // name contains identity.
                        if (column > 18 && column <= 23) {
                            result = super.context.connection.createStringValue();
                            if (column == 23) {
                                final String typeName = super.tdsResponse.columns[5].typeInfo.getString(-1, super.errorFactory);
                                if (typeName.indexOf("identity") == -1) {
                                    result.setString("NO");
                                    return result;
                                }
                                result.setString("YES");
                                return result;
                            }
                            else {
                                result.setNull();
                                return result;
                            }
                        }
                        else {
                            // Columns past 23 map five back, e.g. column 24 reads stored column
                            // 19.
                            if (column > 23) {
                                columnInfo = super.tdsResponse.fetchColumn(column - 5, targetType);
                                break;
                            }
                            break;
                        }
                    }
                }
                else {
                    result = super.context.connection.createShortValue();
                    result.setShort(this.mappedType);
                    return result;
                }
            }
            case 5:
            case 23: {
                // The name is split at the last separator character. When the procedure name mode
                // is 0 the numeric suffix is trimmed, and other modes keep the full name. A name
                // without the separator is returned as received. A non-numeric suffix throws
                // NumberFormatException out of getValue.
                if (column == 3) {
                    final String name = columnInfo.typeInfo.getString(-1, super.errorFactory);
                    final int separator = name.lastIndexOf(59);
                    if (separator == -1) {
                        break;
                    }
                    // the text after the separator must be a number
                    Integer.parseInt(name.substring(separator + 1));
                    String displayName = name;
                    if (((SqlServerConnectionBase)super.context.connection).properties.getProcedureNameMode() == 0) {
                        displayName = name.substring(0, separator);
                    }
                    result = super.context.connection.createStringValue();
                    result.setString(displayName);
                    return result;
                }
                else {
                    // Column 9 repeats stored column 3.
                    if (column == 9) {
                        return super.tdsResponse.fetchColumn(3, targetType).typeInfo;
                    }
                    break;
                }
            }
            case 6:
            case 24: {
                if (column == 3) {
                    final String name = columnInfo.typeInfo.getString(-1, super.errorFactory);
                    // Unlike the case above, the split is at the first separator, so everything
                    // after it must be numeric.
                    final int separator = name.indexOf(59);
                    if (separator == -1) {
                        break;
                    }
                    // the text after the separator must be a number
                    Integer.parseInt(name.substring(separator + 1));
                    String displayName = name;
                    if (((SqlServerConnectionBase)super.context.connection).properties.getProcedureNameMode() == 0) {
                        displayName = name.substring(0, separator);
                    }
                    result = super.context.connection.createStringValue();
                    result.setString(displayName);
                    return result;
                }
                else if (column == 6) {
                    // Column 6 maps the received type code, together with the type name from
                    // column 7, into a JDBC type.
                    final short dataType = SqlTypeMapper.toJdbcType(columnInfo.typeInfo.getShort(super.errorFactory), super.tdsResponse.fetchColumn(7, targetType).typeInfo.getString(-1, super.errorFactory), (SQLServerImplConnection)super.context.connection);
                    result = super.context.connection.createShortValue();
                    result.setShort(dataType);
                    return result;
                }
                else {
                    if (column == 20) {
                        // Column 20 repeats stored column 3.
                        return super.tdsResponse.fetchColumn(3, targetType).typeInfo;
                    }
                    break;
                }
            }
            case 7:
            case 18: {
                if (column != 3) {
                    break;
                }
                // Column 3 is remapped from its type code and the type name in column 4.
                final short dataType = SqlTypeMapper.toJdbcType(columnInfo.typeInfo.getShort(super.errorFactory), super.tdsResponse.fetchColumn(4, targetType).typeInfo.getString(-1, super.errorFactory), (SQLServerImplConnection)super.context.connection);
                result = super.context.connection.createShortValue();
                result.setShort(dataType);
                return result;
            }
            case 13: {
                if (column != 4) {
                    if (column != 8) {
                        break;
                    }
                    // A null column 8 reads as int 0.
                    if (columnInfo.typeInfo.isNull()) {
                        result = super.context.connection.createIntValue();
                        result.setInt(0);
                        return result;
                    }
                    break;
                }
                else {
                    // A null column 4 reads as false.
                    if (columnInfo.typeInfo.isNull()) {
                        result = super.context.connection.createBooleanValue();
                        result.setBoolean(false);
                        return result;
                    }
                    break;
                }
            }
            case 15: {
                if (column == 2) {
                    // A non-empty string at index 2 of the context holder overrides column 2.
                    final String text = (super.context.holder != null) ? (String)super.context.holder.get(2) : null;
                    if (text != null && !text.isEmpty()) {
                        result = super.context.connection.createStringValue();
                        result.setString(text);
                        return result;
                    }
                }
                int columnIndex;
                // For servers with major version below 9, columns 1 and 2 swap: column 1 reads
                // stored column 2 and column 2 reads stored column 1.
                if (((SQLServerImplConnection)super.context.connection).tdsConnection.getMajorVersion() < 9) {
                    columnIndex = 3 - column;
                }
                else {
                    columnIndex = column;
                }
                columnInfo = super.tdsResponse.fetchColumn(columnIndex, targetType);
                break;
            }
        }
        return columnInfo.typeInfo;
    }
}
