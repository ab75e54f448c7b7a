package com.obvivio.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

class ExecuteSmokeTest extends ServerFixture
{
    @Test
    void createInsertSelect() throws Exception
    {
        try (Connection c = connect(";databaseName=smoke"); Statement st = c.createStatement())
        {
            st.execute("create table t (id int, name varchar(20))");
            assertEquals(1, st.executeUpdate("insert into t values (1, 'apple')"));
            ResultSet rs = st.executeQuery("select id, name from t");
            assertTrue(rs.next());
            assertEquals("apple", rs.getString("name"));
        }
    }
}
