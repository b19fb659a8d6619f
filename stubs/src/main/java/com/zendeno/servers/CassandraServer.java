// Stands in for a Cassandra server, which cannot be had here: the smallest Thrift server on loopback
// that lets the client's CQL calls complete. It answers only execute_cql3_query and
// execute_cql_query, understands plain INSERT, SELECT, UPDATE and DELETE statements on one key
// column, and keeps the rows in memory. Its main runs a few client calls against it, one of which
// fails.
package com.zendeno.servers;

import org.apache.cassandra.thrift.Cassandra;
import org.apache.cassandra.thrift.Column;
import org.apache.cassandra.thrift.Compression;
import org.apache.cassandra.thrift.ConsistencyLevel;
import org.apache.cassandra.thrift.CqlMetadata;
import org.apache.cassandra.thrift.CqlResult;
import org.apache.cassandra.thrift.CqlResultType;
import org.apache.cassandra.thrift.CqlRow;
import org.apache.cassandra.thrift.InvalidRequestException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TSimpleServer;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TSocket;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CassandraServer {
    private static final Pattern STATEMENT = Pattern.compile("(?i)(?:INSERT INTO (\\w+) \\((.*)\\) VALUES \\((.*)\\)"
            + "|SELECT \\* FROM (\\w+)|UPDATE (\\w+) SET (.*?)|DELETE FROM (\\w+))(?: WHERE (\\w+) = (\\S+))?");

    /**
     * The rows of each table by the value of their first column.
     */
    private final Map<String, Map<String, Map<String, String>>> tables = new HashMap<>();
    private final TServerSocket serverSocket;

    public CassandraServer() throws Exception {
        serverSocket = new TServerSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        Cassandra.Iface handler = (Cassandra.Iface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {Cassandra.Iface.class}, (proxy, method, args) -> {
                    // Only execute_cql3_query and execute_cql_query are served. Every other Thrift
                    // call fails here with InvalidRequestException, unlike Cassandra, which serves
                    // the whole interface. The compression and consistency arguments are ignored,
                    // and args[0] is always decoded as plain UTF-8.
                    if (!method.getName().startsWith("execute_cql")) {
                        throw new InvalidRequestException(method.getName() + " is not served here");
                    }
                    return execute(StandardCharsets.UTF_8.decode((ByteBuffer) args[0]).toString());
                });
        TSimpleServer server = new TSimpleServer(new TSimpleServer.Args(serverSocket)
                .processor(new Cassandra.Processor<>(handler)).transportFactory(new TFramedTransport.Factory()));
        MongoServer.daemon(server::serve);
    }

    public int getPort() {
        return serverSocket.getServerSocket().getLocalPort();
    }

    public static void main(String[] args) throws Exception {
        TFramedTransport transport = new TFramedTransport(new TSocket("127.0.0.1", new CassandraServer().getPort()));
        transport.open();
        Cassandra.Client client = new Cassandra.Client(new TBinaryProtocol(transport));
        cql(client, "INSERT INTO users (id, name, city) VALUES (1, 'ann', 'Oslo')");
        cql(client, "INSERT INTO users (id, name, city) VALUES (2, 'bob', 'Rome')");
        System.out.println("found " + cql(client, "SELECT * FROM users WHERE id = 1").getRowsSize() + " row");
        cql(client, "UPDATE users SET city = 'Bern' WHERE id = 2");
        cql(client, "DELETE FROM users WHERE id = 1");
        try {
            cql(client, "SELECT * FROM orders");
        } catch (InvalidRequestException e) {
            System.out.println("failed: " + e.getWhy());
        }
        System.out.println("left " + client.execute_cql_query(bytes("SELECT * FROM users"), Compression.NONE).getRowsSize() + " row");
        transport.close();
    }

    private static CqlResult cql(Cassandra.Client client, String query) throws Exception {
        return client.execute_cql3_query(bytes(query), Compression.NONE, ConsistencyLevel.ONE);
    }

    private synchronized CqlResult execute(String query) throws InvalidRequestException {
        Matcher m = STATEMENT.matcher(query.trim());
        if (!m.matches()) {
            throw new InvalidRequestException("cannot parse " + query);
        }
        String table = m.group(1) != null ? m.group(1) : m.group(4) != null ? m.group(4) : m.group(5) != null ? m.group(5) : m.group(7);
        // INSERT creates an unknown table here, while Cassandra rejects any statement on a table
        // never made with CREATE TABLE. In this stub only SELECT, UPDATE and DELETE give
        // "unconfigured table".
        if (m.group(1) == null && !tables.containsKey(table)) {
            throw new InvalidRequestException("unconfigured table " + table);
        }
        Map<String, Map<String, String>> rows = tables.computeIfAbsent(table, k -> new LinkedHashMap<>());
        String key = m.group(9) == null ? null : value(m.group(9));
        if (m.group(1) != null) {
            String[] names = m.group(2).split(",\\s*");
            String[] values = m.group(3).split(",\\s*");
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < names.length; i++) {
                row.put(names[i], value(values[i]));
            }
            // Rows are keyed by the first column the INSERT names, not by a declared primary key
            // as in Cassandra.
            rows.put(row.get(names[0]), row);
        } else if (m.group(5) != null && rows.containsKey(key)) {
            for (String assignment : m.group(6).split(",\\s*")) {
                String[] nameValue = assignment.split("\\s*=\\s*");
                rows.get(key).put(nameValue[0], value(nameValue[1]));
            }
        } else if (m.group(7) != null) {
            rows.remove(key);
        } else if (m.group(4) != null) {
            CqlResult result = new CqlResult(CqlResultType.ROWS).setRows(new ArrayList<>());
            result.setSchema(new CqlMetadata(new HashMap<>(), new HashMap<>(), "UTF8Type", "UTF8Type"));
            for (Map.Entry<String, Map<String, String>> row : rows.entrySet()) {
                if (key == null || key.equals(row.getKey())) {
                    List<Column> columns = new ArrayList<>();
                    row.getValue().forEach((name, value) -> columns.add(new Column(bytes(name)).setValue(bytes(value))));
                    result.addToRows(new CqlRow(bytes(row.getKey()), columns));
                }
            }
            return result;
        }
        return new CqlResult(CqlResultType.VOID);
    }

    private static String value(String literal) {
        return literal.startsWith("'") ? literal.substring(1, literal.length() - 1) : literal;
    }

    private static ByteBuffer bytes(String text) {
        return ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
    }
}
