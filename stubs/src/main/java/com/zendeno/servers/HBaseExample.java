// Stands in for an HBase cluster, which cannot be had here and whose client needs ZooKeeper, a
// master and region servers: a short example that plays the client table's part. Its Table keeps
// the rows in memory and calls the probe's hook class with the client's real Put, Get, Delete and
// Scan objects, as the woven HTable methods do: the enter hook first, the exit hook also when the
// call fails. Its main runs a few table calls, one of which fails.
package com.zendeno.servers;

import com.zendeno.agent.probe.builtin.ExtendedTraceHooks;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.TableNotFoundException;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class HBaseExample {
    private static final Map<String, Table> TABLES = new TreeMap<>();

    public static class Table {
        private final TableName name;
        private final Map<String, List<Cell>> rows = new TreeMap<>();

        Table(String name) {
            this.name = TableName.valueOf(name);
        }

        public TableName getName() {
            return name;
        }

        public void put(Put put) throws Throwable {
            ExtendedTraceHooks.enterDepth1Full(HTable.class, this, put, null);
            try {
                List<Cell> cells = new ArrayList<>();
                put.getFamilyCellMap().values().forEach(cells::addAll);
                rows.put(Bytes.toString(put.getRow()), cells);
            } finally {
                ExtendedTraceHooks.exitDepth1Full(HTable.class, this);
            }
        }

        /**
         * Puts each row in turn, so the probe sees the single puts nested in the list.
         */
        public void put(List<Put> puts) throws Throwable {
            ExtendedTraceHooks.enterDepth1WithList(HTable.class, this, puts);
            try {
                for (Put put : puts) {
                    put(put);
                }
            } finally {
                ExtendedTraceHooks.exitDepth1(HTable.class, this);
            }
        }

        public Result get(Get get) throws Throwable {
            ExtendedTraceHooks.enterDepth0Full(HTable.class, this, get, null);
            try {
                if (!TABLES.containsKey(name.getNameAsString())) {
                    throw new TableNotFoundException(name);
                }
                return Result.create(rows.getOrDefault(Bytes.toString(get.getRow()), new ArrayList<>()));
            } finally {
                ExtendedTraceHooks.exitDepth0Full(HTable.class, this);
            }
        }

        public void delete(Delete delete) throws Throwable {
            ExtendedTraceHooks.enterDepth2Full(HTable.class, this, delete, null);
            try {
                rows.remove(Bytes.toString(delete.getRow()));
            } finally {
                ExtendedTraceHooks.exitDepth2Full(HTable.class, this);
            }
        }

        /**
         * The number of rows from the scan's start row on.
         */
        public int scan(Scan scan) throws Throwable {
            ExtendedTraceHooks.enterDepth3Full(HTable.class, this, scan, null);
            try {
                return ((TreeMap<String, List<Cell>>) rows).tailMap(Bytes.toString(scan.getStartRow())).size();
            } finally {
                ExtendedTraceHooks.exitDepth3Full(HTable.class, this);
            }
        }
    }

    public static void main(String[] args) throws Throwable {
        byte[] family = Bytes.toBytes("d");
        Table users = new Table("users");
        TABLES.put("users", users);
        users.put(new Put(Bytes.toBytes("ann")).addColumn(family, Bytes.toBytes("city"), Bytes.toBytes("Oslo")));
        users.put(List.of(new Put(Bytes.toBytes("bob")).addColumn(family, Bytes.toBytes("city"), Bytes.toBytes("Rome")),
                new Put(Bytes.toBytes("cid")).addColumn(family, Bytes.toBytes("city"), Bytes.toBytes("Bern"))));
        Result ann = users.get(new Get(Bytes.toBytes("ann")));
        System.out.println("found " + Bytes.toString(ann.getValue(family, Bytes.toBytes("city"))));
        users.put(new Put(Bytes.toBytes("bob")).addColumn(family, Bytes.toBytes("city"), Bytes.toBytes("Bonn")));
        users.delete(new Delete(Bytes.toBytes("ann")));
        System.out.println("scanned " + users.scan(new Scan()) + " rows");
        try {
            new Table("orders").get(new Get(Bytes.toBytes("o1")));
        } catch (TableNotFoundException e) {
            System.out.println("failed: table " + e.getMessage() + " not found");
        }
    }
}
