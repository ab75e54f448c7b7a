/*
 * Reads sql_variant values from TDS rows. A 4-byte length of 0 means NULL; otherwise a type byte,
 * a property-length byte and type-specific properties (a two-byte max length, a 5-byte collation
 * or a scale) come before the value bytes. createValueReader maps the variant type to an inner
 * BaseData, which reads the remaining bytes through readVariantData. The getters forward to the
 * inner value or return null or zero defaults when NULL. The copy, populate and serialization
 * methods carry the type, collation bytes, max length and scale so the inner value can be rebuilt,
 * and the ColumnMetadata methods report them back.
 */
package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserver.tds.TdsTokenReader;
import com.obvivio.jdbc.sqlserverbase.BaseConnection;
import com.obvivio.jdbc.sqlserverbase.BaseData;
import com.obvivio.jdbc.sqlserverbase.ColumnMetadata;
import com.obvivio.jdbc.sqlserverbase.DataReader;
import com.obvivio.jdbc.sqlserverbase.DataWriter;
import com.obvivio.jdbc.sqlserverbase.DateTimeFields;
import com.obvivio.jdbc.sqlserverbase.ErrorFactory;
import com.obvivio.sqlserverutil.Assertions;
import com.obvivio.sqlserverutil.CharsetHandler;
import com.obvivio.sqlserverutil.DataException;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;
import java.util.Properties;

/**
 * SQL Server implementation of the sql_variant data type abstraction.
 */
public class SQLServerVariantData extends BaseData
    implements ResultHandler, ColumnMetadata
{
    /**
     * Stored as a signed byte, which is why several case labels are negative; createValueReader
     * switches on it, so it must be set before that call.
     */
    byte variantType;
    int maxLength;
    int scale;
    /**
     * Filled only for collated types and never cleared, so for other types it keeps whatever an
     * earlier value left there.
     */
    byte[] collationBytes = new byte[5];
    CharsetHandler collation;

    /**
     * Null whenever isNull is true; otherwise the inner value that every getter forwards to.
     */
    BaseData valueReader;

    public SQLServerVariantData(BaseConnection con)
    {
        super.connection = con;
        super.type = 169;
    }

    public void handleRow(TdsTokenReader tds) throws SQLException
    {
        try
        {
            TdsDataReader tdsin = tds.input;

            //Length of the context.
            int variantCL = tdsin.readIntLE();

            //an empty variant value is same as SQL NULL
            if (0 == variantCL)
            {
                this.isNull = true;
                this.valueReader = null;
            }
            else
            {
                this.isNull = false;

                //1 byte variant type.
                variantType = tdsin.readByteFast();

                //count of extra type specific metadata
                int variantPropLen = tdsin.readUnsignedByte();
                // remain counts the type byte, the property-length byte and the properties, so
                // variantCL - remain is the value's byte count. For example a length of 20 with 7
                // property bytes leaves 11 bytes of value.
                int remain = variantPropLen + 2; //including cpbProp and type

                switch (variantType)
                {
                // These types carry only a two-byte max length as their property.
                case -91:
                case -83:
                case 37:
                case 45:
                    //maximum length of the data
                    maxLength = tdsin.readUnsignedShortLE();
                    break;
                // These types carry a 5-byte collation and then a two-byte max length; the
                // collation is turned into a charset handler through its code page name.
                case -89:
                case -81:
                case -25:
                case -17:
                case 39:
                case 47:
                    //collation of the data
                    tdsin.readBytes(collationBytes, 0, 5);

                    //load up the charset handler
                    collation = tds.conn.lookupCharsetHandler(
                        tds.conn.getCodePageName(collationBytes));

                    //maximum length of the data
                    maxLength = tdsin.readUnsignedShortLE();
                    break;
                // These types fail the assertion, and their properties are not read.
                case -15:
                case 34:
                case 35:
                case 38:
                case 55:
                case 63:
                case 98:
                case 99:
                case 104:
                case 109:
                case 110:
                case 111:
                    Assertions.check("Unexpected sql_variant type.", false);
                    break;
                // These types must have no properties; the assertion checks that the property
                // length is 0.
                case 36:
                case 40:
                case 48:
                case 50:
                case 52:
                case 56:
                case 58:
                case 59:
                case 60:
                case 61:
                case 62:
                case 122:
                case 127:
                    Assertions.check(
                        "Unexpected sql_variant property", 0 == variantPropLen);
                    break;
                // These types carry a single scale byte.
                case 41:
                case 42:
                case 43:
                    scale = tdsin.readUnsignedByte();
                    break;
                // These types carry two bytes: the first goes into maxLength and the second into
                // scale.
                case 106:
                case 108:
                    maxLength = tdsin.readUnsignedByte();
                    scale = tdsin.readUnsignedByte();
                    break;
                // Unknown types read no properties; createValueReader then fails its assertion for
                // them.
                default:
                    break;
                }

                // The inner value must implement ResultHandler, because the cast to it is what
                // lets it read the value bytes that remain.
                this.valueReader = this.createValueReader();
                ((ResultHandler) this.valueReader).readVariantData(tds,
                    variantCL - remain);
            }
        }
        catch (DataException de)
        {
            throw this.connection.getErrorFactory().create(de);
        }
    }

    /**
     * The whole variant, header included, is skipped using its length; a length of 0 means NULL
     * and nothing follows.
     */
    public void skipValue(TdsTokenReader tds) throws SQLException
    {
        try
        {
            TdsDataReader tdsin = tds.input;

            //skip the whole variant value
            int variantCL = tdsin.readIntLE();

            //an empty variant value is same as SQL NULL
            if (0 != variantCL)
                tdsin.skip(variantCL);
        }
        catch (DataException de)
        {
            throw this.connection.getErrorFactory().create(de);
        }
    }

    /**
     * A variant cannot be nested inside another variant, so this method always throws with state
     * HY000.
     */
    public void readVariantData(TdsTokenReader tds, int cbData) throws SQLException
    {
        throw new SQLException(
            "It is a development-time error to call 'readVariantData' on this BaseData object.", "HY000");
    }

    /**
     * Creates the data object that reads the value of the current variant type.
     */
    final BaseData createValueReader()
    {
        // Maps the wire type to the internal data type passed to createData. Types 41 and 43
        // depend on the connection's fetchTWFSasTime and fetchTSWTZasTimestamp flags, and any
        // unlisted type fails the assertion and uses 0.
        int extractType = 0;
        switch (variantType)
        {
        case -91:
        case 37:
            extractType = 164; break;
        case -89:
        case 39:
            extractType = 53; break;
        case -83:
        case 45:
            extractType = 163; break;
        case -81:
        case 47:
            extractType = 54; break;
        case -25:
            extractType = 69; break;
        case -17:
            extractType = 70; break;
        case 36:
            extractType = 151; break;
        case 40:
            extractType = 162; break;
        case 41:
            extractType = ((SQLServerImplConnection) this.connection.impl).fetchTWFSasTime ? 160 : 161;
            break;
        case 42:
            extractType = 166; break;
        case 43:
            extractType = ((SQLServerImplConnection) this.connection.impl).fetchTSWTZasTimestamp ? 167 : 168;
            break;
        case 48:
            extractType = 55; break;
        case 50:
            extractType = 71; break;
        case 52:
            extractType = 57; break;
        case 56:
            extractType = 51; break;
        case 58:
            extractType = 153; break;
        case 59:
            extractType = 61; break;
        case 60:
            extractType = 67; break;
        case 61:
            extractType = 152; break;
        case 62:
            extractType = 63; break;
        case 106:
        case 108:
            extractType = 159; break;
        case 122:
            extractType = 65; break;
        case 127:
            extractType = 59; break;
        default:
            Assertions.check("Unexpected sql_variant type.", false);
            break;
        }

        // Passes this object to createData; its ColumnMetadata methods report the variant's max
        // length, scale and collation.
        return this.connection.impl.createData(extractType, this);
    }

//  ===========================================================================
//  BaseData null handling
//  ===========================================================================

    @Override
    public void setNull()
        throws SQLException
    {
        // The inner value is dropped so that no stale value can be read after NULL is set.
        this.isNull = true;
        this.valueReader = null;
    }

//  ---------------------------------------------------------------------------
//  ColumnMetadata
//  ---------------------------------------------------------------------------

    @Override
    public int getScale()
    {
        return scale;
    }

    @Override
    public int getPadding()
    {
        return 0;
    }

    @Override
    public int getMaxLength()
    {
        return this.maxLength;
    }

    @Override
    public CharsetHandler getCollation(Properties props)
    {
        // The properties are ignored; the collation is the one read from the current value, or
        // null if no collated value has been read.
        return this.collation;
    }

//  ---------------------------------------------------------------------------
//  Type-specific accessor methods
//  ---------------------------------------------------------------------------

    @Override
    public BigDecimal getBigDecimal(ErrorFactory errFactory) throws SQLException
    {
        // Each getter returns the Java default for NULL (null, false or zero) and otherwise
        // delegates to the inner value, which does any conversion.
        return this.isNull ? null : this.valueReader.getBigDecimal(errFactory);
    }

    @Override
    public boolean getBoolean(ErrorFactory errFactory) throws SQLException
    {
        return this.isNull ? false : this.valueReader.getBoolean(errFactory);
    }

    @Override
    public byte getByte(ErrorFactory errFactory) throws SQLException
    {
        return this.isNull ? (byte)0 : this.valueReader.getByte(errFactory);
    }

    @Override
    public byte[] getBytes(
        int type, CharsetHandler collation, ErrorFactory errFactory)
        throws SQLException
    {
        return this.isNull ? null :
            this.valueReader.getBytes(type, collation, errFactory);
    }

    @Override
    public Reader getCharacterStream(
        int converter, BaseConnection connection, ErrorFactory errFactory)
        throws SQLException
    {
        return this.isNull ? null :
            this.valueReader.getCharacterStream(converter, connection, errFactory);
    }

    @Override
    public Reader getCharacterStreamEncoded(
        int converter, BaseConnection connection, ErrorFactory errFactory,
        boolean deferConversion)
        throws SQLException
    {
        return this.isNull ? null :
            this.valueReader.getCharacterStreamEncoded(converter, connection, errFactory, deferConversion);
    }

    @Override
    public InputStream getBinaryStream(
        int converter, BaseConnection connection, ErrorFactory errFactory)
        throws SQLException
    {
        return this.isNull ? null :
            this.valueReader.getBinaryStream(converter, connection, errFactory);
    }

    @Override
    public InputStream getBinaryStreamEncoded(
        int converter, BaseConnection connection, ErrorFactory errFactory,
        boolean deferConversion)
        throws SQLException
    {
        return this.isNull ? null :
            this.valueReader.getBinaryStreamEncoded(
                converter, connection, errFactory, deferConversion);
    }

    @Override
    public short getShort(ErrorFactory errFactory) throws SQLException
    {
        return this.isNull ? (short)0 : this.valueReader.getShort(errFactory);
    }

    @Override
    public int getInt(ErrorFactory errFactory) throws SQLException
    {
        return this.isNull ? 0 : this.valueReader.getInt(errFactory);
    }

    @Override
    public long getLong(ErrorFactory errFactory) throws SQLException
    {
        return this.isNull ? 0L : this.valueReader.getLong(errFactory);
    }

    @Override
    public float getFloat(ErrorFactory errFactory) throws SQLException
    {
        return this.isNull ? 0.0f : this.valueReader.getFloat(errFactory);
    }

    @Override
    public double getDouble(ErrorFactory errFactory) throws SQLException
    {
        return this.isNull ? 0.0d : this.valueReader.getDouble(errFactory);
    }

    @Override
    public String getString(int columType, ErrorFactory errFactory) throws SQLException
    {
        return this.isNull ? null : this.valueReader.getString(columType, errFactory);
    }

    @Override
    public Date getDate(
        int columType, ErrorFactory errFactory) throws SQLException
    {
        return this.isNull ? null : this.valueReader.getDate(columType, errFactory);
    }

    @Override
    public Date getDate(
        int columType,Calendar cal, ErrorFactory errFactory) throws SQLException{
        return this.isNull ? null : this.valueReader.getDate(columType, cal, errFactory);
    }

    @Override
    public Time getTime(
        int columnType, ErrorFactory errFactory) throws SQLException
    {
        return this.isNull ? null : this.valueReader.getTime(columnType, errFactory);
    }

    @Override
    public Time getTime(
        int columnType, Calendar cal, ErrorFactory errFactory) throws SQLException
    {
        return this.isNull ? null : this.valueReader.getTime(columnType, cal, errFactory);
    }

    @Override
    public DateTimeFields getDateTime(
        int columnType, ErrorFactory errFactory) throws SQLException
    {
        return this.isNull ? null : this.valueReader.getDateTime(columnType, errFactory);
    }

    @Override
    public DateTimeFields getCalendarValue(
        int columnType, Calendar cal, ErrorFactory errFactory) throws SQLException
    {
        return this.isNull ? null : this.valueReader.getCalendarValue(columnType, cal, errFactory);
    }

//  ---------------------------------------------------------------------------
//  BaseData implementation
//  ---------------------------------------------------------------------------

    @Override
    public BaseData copy() throws SQLException
    {
        // The new object shares the connection; populateFrom then rebuilds its own inner value.
        SQLServerVariantData storage = new SQLServerVariantData(this.connection);
        storage.populateFrom(this);
        return storage;
    }

    @Override
    public void populateFrom(BaseData storage) throws SQLException
    {
        // isNull is checked below after the base class has populated this object from storage.
        super.populateFrom(storage);

        if (!this.isNull)
        {
            if (storage instanceof SQLServerVariantData)
            {
                SQLServerVariantData variantStorage = (SQLServerVariantData)storage;

                // The type and properties are copied first because createValueReader depends on
                // variantType to choose the inner type.
                System.arraycopy(variantStorage.collationBytes, 0, this.collationBytes, 0, 5);
                this.maxLength = variantStorage.maxLength;
                this.scale = variantStorage.scale;
                this.variantType = variantStorage.variantType;
                this.collation = variantStorage.collation;

                this.valueReader = this.createValueReader();
                // The inner value is populated from the source's inner value, not shared with it.
                this.valueReader.populateFrom(variantStorage.valueReader);
            }
            else
                throw new SQLException(
                    "It is a development-time error to call 'populate' with this BaseData object.", "HY000");
        }
    }

    @Override
    public void writeValue(DataWriter output) throws SQLException
    {
        // The order is the NULL flag, type, 5 collation bytes, max length, scale and then the
        // inner value; readValue must read in exactly this order.
        output.writeBoolean(this.isNull);

        if (!this.isNull)
        {
            output.writeByte(this.variantType);
            output.writeBytes(this.collationBytes, 0, 5);
            output.writeInt(this.maxLength);
            output.writeInt(this.scale);
            this.valueReader.writeValue(output);
        }
    }

    @Override
    public void readValue(DataReader input) throws SQLException
    {
        this.isNull = input.readBoolean();

        if (this.isNull)
            this.valueReader = null;
        else
        {
            this.variantType = input.readByte();
            input.readBytes(this.collationBytes, 0, 5);
            this.maxLength = input.readInt();
            this.scale = input.readInt();

            SQLServerImplConnection implConnection = (SQLServerImplConnection)this.connection.impl;

            try
            {
                // The charset handler itself is not serialized; it is looked up again from the
                // collation bytes, and a lookup failure becomes a SQLException.
                this.collation = implConnection.tdsConnection.lookupCharsetHandler(
                    implConnection.tdsConnection.getCodePageName(this.collationBytes));
            }
            catch (DataException dae)
            {
                throw this.connection.getErrorFactory().create(dae);
            }

            // variantType has already been restored above, so the matching inner type is created
            // before it reads its own data.
            this.valueReader = this.createValueReader();
            this.valueReader.readValue(input);
        }
    }

    @Override
    public Object getObject() throws SQLException
    {
        return this.isNull ? null : this.valueReader.getObject();
    }
}
