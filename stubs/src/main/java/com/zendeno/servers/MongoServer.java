// Stands in for a MongoDB server, which cannot be had here: the smallest server on loopback that
// lets the legacy driver's calls complete. It answers only the wire messages those calls use
// (query, insert, update, delete, and the commands ismaster, getlasterror and count) and keeps the
// documents in memory; a query matches a field by equality or by the comparisons $gt, $gte, $lt and
// $lte. Its main runs a few driver calls against it, one of which fails.
package com.zendeno.servers;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.MongoClient;
import com.mongodb.MongoException;
import org.bson.BSONObject;
import org.bson.BasicBSONDecoder;
import org.bson.BasicBSONEncoder;
import org.bson.BasicBSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MongoServer {
    private final Map<String, List<BSONObject>> collections = new HashMap<>();
    private final ServerSocket serverSocket;

    public MongoServer() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (true) {
                Socket socket = serverSocket.accept();
                daemon(() -> serve(socket));
            }
        });
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public static void main(String[] args) throws Exception {
        MongoClient client = new MongoClient("127.0.0.1", new MongoServer().getPort());
        DBCollection users = client.getDB("shop").getCollection("users");
        users.insert(new BasicDBObject("_id", 11).append("name", "ann").append("age", 31));
        users.insert(new BasicDBObject("_id", 12).append("name", "bob").append("age", 42));
        System.out.println("found " + users.find(new BasicDBObject("name", "ann")).toArray());
        users.update(new BasicDBObject("_id", 12), new BasicDBObject("$set", new BasicDBObject("age", 43)));
        System.out.println("count " + users.count(new BasicDBObject("age", 43)));
        System.out.println("older " + users.find(new BasicDBObject("age", new BasicDBObject("$gt", 40))).toArray());
        users.remove(new BasicDBObject("_id", 11));
        try {
            users.insert(new BasicDBObject("_id", 12).append("name", "bob"));
        } catch (MongoException e) {
            System.out.println("failed: " + e.getMessage());
        }
        System.out.println("left " + users.find().toArray());
        client.close();
    }

    private void serve(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        BSONObject lastError = new BasicBSONObject("ok", 1).append("n", 0);
        while (true) {
            byte[] message = new byte[Integer.reverseBytes(in.readInt())];
            in.readFully(message, 4, message.length - 4);
            ByteBuffer header = ints(message);
            int requestId = header.getInt(4);
            int opCode = header.getInt(12);
            ByteArrayInputStream body = new ByteArrayInputStream(message, 16, message.length - 16);
            body.skip(4);
            String collection = cstring(body);
            if (opCode == 2001 || opCode == 2006 || opCode == 2004) {
                body.skip(opCode == 2004 ? 8 : 4);
            }
            List<BSONObject> documents = new ArrayList<>();
            BasicBSONDecoder decoder = new BasicBSONDecoder();
            while (body.available() > 0) {
                documents.add(decoder.readObject(body));
            }
            synchronized (collections) {
                List<BSONObject> stored = collections.computeIfAbsent(collection, k -> new ArrayList<>());
                if (opCode == 2004 && collection.endsWith(".$cmd")) {
                    reply(out, requestId, command(collection, documents.get(0), lastError));
                } else if (opCode == 2004) {
                    BSONObject query = documents.get(0);
                    // Skip and batch size are ignored, and every match comes back in one reply
                    // with cursor id 0. MongoDB instead may return only a first batch and a cursor
                    // for getmore.
                    reply(out, requestId, matching(stored, query.containsField("$query") ? (BSONObject) query.get("$query") : query));
                } else if (opCode == 2002) {
                    lastError = new BasicBSONObject("ok", 1).append("n", 0);
                    for (BSONObject document : documents) {
                        if (!matching(stored, new BasicBSONObject("_id", document.get("_id"))).isEmpty()) {
                            lastError.put("err", "E11000 duplicate key error index: " + collection + ".$_id_");
                            lastError.put("code", 11000);
                            break;
                        }
                        stored.add(document);
                    }
                } else if (opCode == 2001) {
                    List<BSONObject> found = matching(stored, documents.get(0));
                    // Every matching document is changed and the update flags are ignored, where
                    // MongoDB changes only the first match unless multi is set, and can upsert. An
                    // update without $set is merged in here, while MongoDB replaces the document's
                    // fields with it.
                    for (BSONObject document : found) {
                        BSONObject set = (BSONObject) documents.get(1).get("$set");
                        document.putAll(set != null ? set : documents.get(1));
                    }
                    lastError = new BasicBSONObject("ok", 1).append("n", found.size()).append("updatedExisting", !found.isEmpty());
                } else if (opCode == 2006) {
                    List<BSONObject> found = matching(stored, documents.get(0));
                    // All matches are removed even when the driver asks for a single removal, a
                    // flag MongoDB honours.
                    stored.removeAll(found);
                    lastError = new BasicBSONObject("ok", 1).append("n", found.size());
                }
            }
        }
    }

    private BSONObject command(String collection, BSONObject command, BSONObject lastError) {
        String name = command.keySet().iterator().next().toLowerCase();
        if (name.equals("getlasterror")) {
            return lastError;
        } else if (name.equals("count")) {
            String db = collection.substring(0, collection.indexOf('.'));
            List<BSONObject> stored = collections.getOrDefault(db + "." + command.get("count"), new ArrayList<>());
            BSONObject query = (BSONObject) command.get("query");
            return new BasicBSONObject("ok", 1).append("n", (double) matching(stored, query == null ? new BasicBSONObject() : query).size());
        } else if (name.equals("ismaster")) {
            return new BasicBSONObject("ok", 1).append("ismaster", true).append("maxBsonObjectSize", 16 * 1024 * 1024);
        }
        return new BasicBSONObject("ok", 0).append("errmsg", "no such cmd: " + name);
    }

    private static List<BSONObject> matching(List<BSONObject> stored, BSONObject query) {
        List<BSONObject> found = new ArrayList<>();
        for (BSONObject document : stored) {
            boolean matches = true;
            for (String key : query.keySet()) {
                matches &= meets(document.get(key), query.get(key));
            }
            if (matches) {
                found.add(document);
            }
        }
        return found;
    }

    /**
     * Whether a document's value meets a query field's condition: equal to it, or, where it holds
     * operators, ordered as they say, numbers against numbers and strings against strings.
     */
    private static boolean meets(Object value, Object condition) {
        if (!(condition instanceof BSONObject) || !((BSONObject) condition).keySet().stream().allMatch(key -> key.startsWith("$"))) {
            return condition.equals(value);
        }
        for (String operator : ((BSONObject) condition).keySet()) {
            Object operand = ((BSONObject) condition).get(operator);
            Integer order = value instanceof Number && operand instanceof Number
                    ? (Integer) Double.compare(((Number) value).doubleValue(), ((Number) operand).doubleValue())
                    : value instanceof String && operand instanceof String ? ((String) value).compareTo((String) operand) : null;
            // Any operator other than $gt, $gte, $lt and $lte (such as $ne or $in) makes the
            // condition fail here, where MongoDB evaluates it.
            if (order == null || !(operator.equals("$gt") ? order > 0 : operator.equals("$gte") ? order >= 0
                    : operator.equals("$lt") ? order < 0 : operator.equals("$lte") && order <= 0)) {
                return false;
            }
        }
        return true;
    }

    private static void reply(OutputStream out, int requestId, Object result) throws IOException {
        List<BSONObject> documents = result instanceof List ? (List<BSONObject>) result : List.of((BSONObject) result);
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        for (BSONObject document : documents) {
            encoded.write(new BasicBSONEncoder().encode(document));
        }
        ByteBuffer reply = ints(new byte[36 + encoded.size()]);
        reply.putInt(reply.capacity()).putInt(0).putInt(requestId).putInt(1).putInt(0).putLong(0).putInt(0).putInt(documents.size());
        reply.put(encoded.toByteArray());
        out.write(reply.array());
        out.flush();
    }

    private static ByteBuffer ints(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static String cstring(InputStream in) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        for (int b = in.read(); b > 0; b = in.read()) {
            text.write(b);
        }
        return text.toString("UTF-8");
    }

    interface Task {
        void run() throws IOException;
    }

    /**
     * Runs the task in a daemon thread; it ends when its connection closes.
     */
    static void daemon(Task task) {
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (IOException ignore) {
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
}
