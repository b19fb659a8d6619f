/*
 * Runs JDBC statements on an in-memory H2 database over a single connection, which keeps the
 * database and its table alive until that connection closes. In order, it creates the table,
 * queries a missing table, inserts one row, inserts a batch of three and runs two lookups.
 */
package com.zendeno.agent.probe.persistence;

import org.h2.jdbcx.JdbcDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A small JDBC application on an in-memory H2 database, connected through a data source: plain and
 * prepared statements, a batch and a statement that fails.
 */
public class JdbcApp {
    public static void main(String[] args) throws Exception {
        JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL("jdbc:h2:mem:jdbc");
        try (Connection connection = dataSource.getConnection()) {
            try (Statement statement = connection.createStatement()) {
                statement.execute("create table item (id int primary key, name varchar(20))");
                try {
                    // The table does not exist, so the query throws and its vendor error code is
                    // printed.
                    statement.executeQuery("select * from missing");
                } catch (SQLException e) {
                    System.out.println("error " + e.getErrorCode());
                }
            }
            // One prepared insert serves both the single executeUpdate and the batch; the
            // parameters are set again for each row.
            try (PreparedStatement insert = connection.prepareStatement("insert into item values (?, ?)")) {
                insert.setInt(1, 1);
                insert.setString(2, "one");
                insert.executeUpdate();
                for (int i = 2; i <= 4; i++) {
                    insert.setInt(1, i);
                    insert.setString(2, "item " + i);
                    // Rows 2 to 4 are queued and sent together by executeBatch.
                    insert.addBatch();
                }
                insert.executeBatch();
            }
            try (PreparedStatement select = connection.prepareStatement("select name from item where id = ?")) {
                for (int i = 1; i <= 2; i++) {
                    select.setInt(1, i);
                    // Each result set is closed at once without being read.
                    select.executeQuery().close();
                }
            }
        }
    }
}
