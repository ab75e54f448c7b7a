/*
 * Checks what DatabaseMetaData reports about the server, the driver and objects each test creates,
 * by reading named columns of the metadata result sets. Names created without quotes come back in
 * upper case, so md_t is checked as MD_T. Two tests change the setup: mapNvarcharToLongVarchar
 * changes the type reported for nvarchar(max), and a second server started at version 8 checks the
 * schema list below version 9.
 */
package com.obvivio.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;

import org.junit.jupiter.api.Test;

import stubs.StandInOptions;
import stubs.StandInServer;

class DatabaseMetaDataTest extends ServerFixture
{
    @Test
    void describesServerDriverAndUser() throws Exception
    {
        try (Connection c = connect(";databaseName=md"))
        {
            DatabaseMetaData md = c.getMetaData();
            // The product version string must be the major and minor numbers joined by a dot.
            assertEquals("Microsoft SQL Server", md.getDatabaseProductName());
            assertEquals(md.getDatabaseMajorVersion() + "." + md.getDatabaseMinorVersion(), md.getDatabaseProductVersion());
            assertTrue(md.getDatabaseMajorVersion() >= 9);
            // The user name is compared without regard to case.
            assertTrue("sa".equalsIgnoreCase(md.getUserName()));
            // getURL must equal the fixture's URL built with the same properties.
            assertEquals(url(";databaseName=md"), md.getURL());
            assertTrue(md.supportsResultSetType(ResultSet.TYPE_SCROLL_INSENSITIVE));
        }
    }

    @Test
    void findsTablesColumnsKeysAndIndexes() throws Exception
    {
        try (Connection c = connect(";databaseName=md"); Statement st = c.createStatement())
        {
            st.execute("create table md_t (id int identity primary key, name nvarchar(40) not null, note nvarchar(max),"
                + " amount decimal(10,2))");
            st.execute("create index md_ix on md_t (name)");
            DatabaseMetaData md = c.getMetaData();
            // The lowercase pattern md_t% finds the table reported as MD_T, and only that one.
            ResultSet rs = md.getTables(null, null, "md_t%", new String[] {"TABLE"});
            assertTrue(rs.next());
            assertEquals("MD_T", rs.getString("TABLE_NAME"));
            assertEquals("TABLE", rs.getString("TABLE_TYPE"));
            assertNull(rs.getString("REF_GENERATION"));
            assertFalse(rs.next());
            rs = md.getColumns(null, null, "MD_T", null);
            // Columns come in declaration order: ID, NAME, NOTE, AMOUNT.
            assertTrue(rs.next());
            assertEquals("ID", rs.getString("COLUMN_NAME"));
            assertEquals(Types.INTEGER, rs.getInt("DATA_TYPE"));
            // The identity column is marked auto-increment; the next column is not.
            assertEquals("YES", rs.getString("IS_AUTOINCREMENT"));
            assertTrue(rs.next());
            assertEquals(Types.NVARCHAR, rs.getInt("DATA_TYPE"));
            assertEquals(40, rs.getInt("COLUMN_SIZE"));
            assertEquals("NO", rs.getString("IS_AUTOINCREMENT"));
            // not null on name gives columnNoNulls.
            assertEquals(DatabaseMetaData.columnNoNulls, rs.getInt("NULLABLE"));
            assertTrue(rs.next());
            assertEquals(Types.LONGNVARCHAR, rs.getInt("DATA_TYPE"));
            assertEquals("nvarchar(max)", rs.getString("TYPE_NAME"));
            // nvarchar(max) reports LONGNVARCHAR with size 1073741823, which is 2^30 - 1.
            assertEquals(1073741823, rs.getInt("COLUMN_SIZE"));
            assertTrue(rs.next());
            assertEquals(Types.DECIMAL, rs.getInt("DATA_TYPE"));
            assertEquals(2, rs.getInt("DECIMAL_DIGITS"));
            assertEquals(4, rs.getInt("ORDINAL_POSITION"));
            assertFalse(rs.next());
            // The primary key id is the only best row identifier.
            rs = md.getBestRowIdentifier(null, null, "MD_T", DatabaseMetaData.bestRowSession, false);
            assertTrue(rs.next());
            assertEquals("ID", rs.getString("COLUMN_NAME"));
            assertEquals(Types.INTEGER, rs.getInt("DATA_TYPE"));
            assertFalse(rs.next());
            // This table has no row-version columns.
            assertFalse(md.getVersionColumns(null, null, "MD_T").next());
            // With unique false and approximate true, the first row is the table statistic row:
            // TYPE tableIndexStatistic, NON_UNIQUE false and ORDINAL_POSITION 0.
            rs = md.getIndexInfo(null, null, "MD_T", false, true);
            assertTrue(rs.next());
            assertEquals(DatabaseMetaData.tableIndexStatistic, rs.getShort("TYPE"));
            assertFalse(rs.getBoolean("NON_UNIQUE"));
            assertEquals(0, rs.getInt("ORDINAL_POSITION"));
            boolean found = false;
            // Scans the remaining index rows for md_ix, which is non-unique and on NAME.
            while (rs.next())
            {
                found |= "MD_IX".equals(rs.getString("INDEX_NAME")) && rs.getBoolean("NON_UNIQUE")
                    && "NAME".equals(rs.getString("COLUMN_NAME"));
            }
            assertTrue(found);
            // The catalog argument md comes back in TABLE_CATALOG.
            rs = md.getSchemas("md", "INFORMATION%");
            assertTrue(rs.next());
            assertEquals("INFORMATION_SCHEMA", rs.getString("TABLE_SCHEM"));
            assertEquals("md", rs.getString("TABLE_CATALOG"));
        }
    }

    @Test
    void nvarcharMaxIsLongVarcharWhenMapped() throws Exception
    {
        try (Connection c = connect(";databaseName=md;mapNvarcharToLongVarchar=true"); Statement st = c.createStatement())
        {
            st.execute("create table md_m (note nvarchar(max))");
            ResultSet rs = c.getMetaData().getColumns(null, null, "MD_M", "NOTE");
            assertTrue(rs.next());
            // With the mapping option, the same kind of column reports LONGVARCHAR and an octet
            // length of Integer.MAX_VALUE.
            assertEquals(Types.LONGVARCHAR, rs.getInt("DATA_TYPE"));
            assertEquals(Integer.MAX_VALUE, rs.getInt("CHAR_OCTET_LENGTH"));
        }
    }

    /** Below version 9 the schema query gives its two columns the other way round; the cursor turns them back. */
    @Test
    void schemasBelowVersion9() throws Exception
    {
        // A second server started at version 8. Try-with-resources closes the connection first and
        // then this server.
        try (StandInServer old = StandInServer.start(0, StandInServer.DEFAULT_USER, StandInServer.DEFAULT_PASSWORD,
                StandInOptions.parse("--version=8"));
             Connection c = DriverManager.getConnection("jdbc:obvivio:sqlserver://localhost:" + old.getPort(),
                 StandInServer.DEFAULT_USER, StandInServer.DEFAULT_PASSWORD))
        {
            ResultSet rs = c.getMetaData().getSchemas(null, "INFORMATION%");
            assertTrue(rs.next());
            assertEquals("INFORMATION_SCHEMA", rs.getString("TABLE_SCHEM"));
            // Here the catalog reads PUBLIC, and TABLE_SCHEM still holds the schema name.
            assertEquals("PUBLIC", rs.getString("TABLE_CATALOG"));
        }
    }

    @Test
    void findsProceduresAndTheirParameters() throws Exception
    {
        try (Connection c = connect(";databaseName=md"); Statement st = c.createStatement())
        {
            // md_p has an input @a and an output @b.
            st.execute("create procedure md_p @a int, @b nvarchar(10) output as set @b = 'x'");
            DatabaseMetaData md = c.getMetaData();
            ResultSet rs = md.getProcedures(null, null, "md_p");
            assertTrue(rs.next());
            assertEquals("MD_P", rs.getString("PROCEDURE_NAME"));
            // SPECIFIC_NAME is the name with ;1 appended.
            assertEquals("MD_P;1", rs.getString("SPECIFIC_NAME"));
            assertFalse(rs.next());
            rs = md.getProcedureColumns(null, null, "md_p", null);
            // The return value comes first, ahead of the declared parameters.
            assertTrue(rs.next());
            assertEquals(DatabaseMetaData.procedureColumnReturn, rs.getInt("COLUMN_TYPE"));
            assertTrue(rs.next());
            assertEquals("@A", rs.getString("COLUMN_NAME"));
            assertEquals(DatabaseMetaData.procedureColumnIn, rs.getInt("COLUMN_TYPE"));
            assertEquals(Types.INTEGER, rs.getInt("DATA_TYPE"));
            assertTrue(rs.next());
            // The output parameter is reported as procedureColumnInOut.
            assertEquals(DatabaseMetaData.procedureColumnInOut, rs.getInt("COLUMN_TYPE"));
            assertEquals(Types.NVARCHAR, rs.getInt("DATA_TYPE"));
            assertEquals("MD_P", rs.getString("PROCEDURE_NAME"));
            assertEquals("MD_P;1", rs.getString("SPECIFIC_NAME"));
            rs = md.getFunctions(null, null, "md_p");
            assertTrue(rs.next());
            assertEquals("MD_P", rs.getString("FUNCTION_NAME"));
            // getFunctions lists the procedure as well, with an unknown result type.
            assertEquals(DatabaseMetaData.functionResultUnknown, rs.getInt("FUNCTION_TYPE"));
            assertEquals("MD_P;1", rs.getString("SPECIFIC_NAME"));
            // Filtering on @b returns just that parameter, at ordinal 2 after @a.
            rs = md.getFunctionColumns(null, null, "md_p", "@b");
            assertTrue(rs.next());
            assertEquals(2, rs.getInt("ORDINAL_POSITION"));
            assertEquals("YES", rs.getString("IS_NULLABLE"));
            assertEquals("MD_P;1", rs.getString("SPECIFIC_NAME"));
            assertFalse(rs.next());
        }
    }

    @Test
    void answersKeysTypesCatalogsAndCapabilities() throws Exception
    {
        try (Connection c = connect(";databaseName=md"); Statement st = c.createStatement())
        {
            st.execute("create table md_pk (id int primary key)");
            // md_ref links md_fk.pid to md_pk.id, so imported and exported keys should both report
            // this single link.
            st.execute("create table md_fk (pid int, constraint md_ref foreign key (pid) references md_pk (id))");
            DatabaseMetaData md = c.getMetaData();
            ResultSet rs = md.getPrimaryKeys(null, null, "MD_PK");
            assertTrue(rs.next());
            assertEquals("ID", rs.getString("COLUMN_NAME"));
            assertEquals(1, rs.getShort("KEY_SEQ"));
            for (ResultSet keys : new ResultSet[] {md.getImportedKeys(null, null, "MD_FK"),
                md.getExportedKeys(null, null, "MD_PK")})
            {
                assertTrue(keys.next());
                // Both views must give the same table, column and constraint names, checked
                // together as one string.
                assertEquals("MD_PK.ID MD_FK.PID MD_REF", keys.getString("PKTABLE_NAME") + "." + keys.getString(
                    "PKCOLUMN_NAME") + " " + keys.getString("FKTABLE_NAME") + "." + keys.getString("FKCOLUMN_NAME")
                    + " " + keys.getString("FK_NAME"));
                assertFalse(keys.next());
            }
            // Names are padded with spaces so that contains(" int ") matches a whole type name,
            // not one that merely ends in int.
            String names = " ";
            for (rs = md.getTypeInfo(); rs.next(); )
            {
                names += rs.getString("TYPE_NAME") + " ";
            }
            assertTrue(names.contains(" int ") && names.contains(" nvarchar "), names);
            boolean found = false;
            for (rs = md.getCatalogs(); rs.next(); )
            {
                // The current catalog must be among those listed, compared without regard to case.
                found |= c.getCatalog().equalsIgnoreCase(rs.getString("TABLE_CAT"));
            }
            assertTrue(found);
            assertEquals("\"", md.getIdentifierQuoteString());
            assertTrue(md.supportsResultSetConcurrency(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY));
            // Scroll-sensitive read-only is supported, while forward-only updatable is not.
            assertFalse(md.supportsResultSetConcurrency(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE));
            assertTrue(md.supportsOrderByUnrelated() && md.supportsTransactionIsolationLevel(16));
        }
    }
}
