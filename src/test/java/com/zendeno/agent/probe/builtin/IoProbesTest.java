/*
 * Runs App in a child JVM under the agent, once per job, and checks the lines printed by the file,
 * socket, process and class-loader probes. App's main switches on the job name and does a fixed
 * sequence of I/O in the given folder. Most jobs include one call that is meant to fail, so that
 * failure events can be checked too. Each test matches payload and event lines with their counts
 * and byte sizes. A match counts only at the start of a line indented by two spaces.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.AgentProcess;
import com.zendeno.frontend.FrontEnd;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertTrue;

class IoProbesTest {
    /**
     * Does the job named by its first argument in the folder named by its second.
     */
    public static class App {
        public static void main(String[] args) throws Exception {
            // args[0] names the job and args[1] the folder, as passed by run.
            File dir = new File(args[1]);
            File a = new File(dir, "a.txt");
            File c = new File(dir, "c.txt");
            switch (args[0]) {
                case "file":
                    try (FileOutputStream out = new FileOutputStream(a)) {
                        // a.txt gets two writes: 10 bytes through the offset write, then 1 through
                        // the single-byte write, 11 bytes in all.
                        out.write("hello file".getBytes(), 0, 10);
                        out.write('!');
                    }
                    try (FileInputStream in = new FileInputStream(a); RandomAccessFile file = new RandomAccessFile(a, "r")) {
                        // The 100-byte buffer is larger than the 11-byte file, so the stream read
                        // returns 11 bytes. readFully then takes 5 from the RandomAccessFile,
                        // giving a.txt two reads.
                        in.read(new byte[100]);
                        file.readFully(new byte[5]);
                    }
                    try (FileOutputStream out = new FileOutputStream(c); RandomAccessFile file = new RandomAccessFile(c, "rw")) {
                        // c.txt gets 12 bytes from the stream and 3 from the RandomAccessFile,
                        // each recorded as its own write event.
                        out.write(new byte[12]);
                        file.write(new byte[3]);
                    }
                    // 7 bytes written to b.txt and read back through the Files helpers, one write
                    // and one read event.
                    Files.write(dir.toPath().resolve("b.txt"), new byte[7]);
                    Files.readAllBytes(dir.toPath().resolve("b.txt"));
                    try {
                        // Opening a file that does not exist throws FileNotFoundException, which
                        // the probe records as a failed open.
                        new FileInputStream(new File(dir, "missing.txt"));
                    } catch (FileNotFoundException expected) {
                    }
                    break;
                case "socket":
                    // Server on a free loopback port with a backlog of 5.
                    try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
                        // The echo thread accepts exactly two connections and sends back the first
                        // 4 bytes of each: one from the plain Socket and one from the
                        // SocketChannel below.
                        Thread echo = new Thread(() -> {
                            for (int i = 0; i < 2; i++) {
                                try (Socket s = server.accept()) {
                                    s.getOutputStream().write(s.getInputStream().readNBytes(4));
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        echo.start();
                        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getLocalPort());
                        // Plain socket: write 4 bytes, then read the 4 echoed bytes back.
                        try (Socket s = new Socket(address.getAddress(), address.getPort())) {
                            s.getOutputStream().write("ping".getBytes(), 0, 4);
                            s.getInputStream().readNBytes(4);
                        }
                        // The same exchange through a SocketChannel, which makes a second connect,
                        // write and read.
                        try (SocketChannel channel = SocketChannel.open(address)) {
                            channel.write(ByteBuffer.wrap("pong".getBytes()));
                            channel.read(ByteBuffer.allocate(4));
                        }
                        // Join before the server socket closes, so that both echoes have
                        // completed.
                        echo.join();
                    }
                    // Binding and then closing gives a port with nothing listening, so the connect
                    // below is refused.
                    ServerSocket closed = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
                    closed.close();
                    try {
                        new Socket(InetAddress.getLoopbackAddress(), closed.getLocalPort());
                    } catch (IOException expected) {
                    }
                    break;
                case "process":
                    // cat echoes its input, so the 3 bytes written come back as 3 bytes read.
                    // Closing the output stream ends cat's input, which lets readAllBytes and
                    // waitFor return.
                    Process process = new ProcessBuilder("cat").start();
                    try (OutputStream in = process.getOutputStream()) {
                        in.write("abc".getBytes(), 0, 3);
                    }
                    new BufferedInputStream(process.getInputStream()).readAllBytes();
                    process.waitFor();
                    break;
                case "classes":
                    // By name, so that the superclass is loaded while its subclass is defined
                    String loaded = App.class.getName().replace("App", "Loaded");
                    // Initializing Loaded$Sub with the application class loader also loads Loaded
                    // as its superclass.
                    Class.forName(loaded + "$Sub");
                    // A URLClassLoader over the same classes location with a null parent cannot
                    // delegate to the application loader, so it defines Loaded again itself.
                    URL classes = App.class.getProtectionDomain().getCodeSource().getLocation();
                    new URLClassLoader(new URL[] {classes}, null).loadClass(loaded);
                    // The class file is read as a resource relative to App's package.
                    byte[] bytes = App.class.getResourceAsStream("IoProbesTest$Loaded.class").readAllBytes();
                    // An anonymous loader, App$1, with a null parent, defines Loaded from those
                    // bytes in its initializer block through the ByteBuffer overload of
                    // defineClass.
                    new ClassLoader(null) {
                        {
                            defineClass(loaded, ByteBuffer.wrap(bytes), null);
                        }
                    };
                    break;
                default:
                    Files.write(a.toPath(), new byte[11]);
                    // transferTo reads the whole 11-byte file inside one call, which is recorded
                    // as a single read.
                    try (FileChannel channel = FileChannel.open(a.toPath())) {
                        channel.transferTo(0, 11, Channels.newChannel(new ByteArrayOutputStream()));
                    }
                    FileInputStream in = new FileInputStream(a);
                    in.close();
                    // Reading from a closed stream throws IOException with the message Stream
                    // Closed, which is recorded as a failed read.
                    try {
                        in.read();
                    } catch (IOException expected) {
                    }
            }
        }
    }

    public static class Loaded {
        public static class Sub extends Loaded {
        }
    }

    private static String run(Path dir, String job) throws Exception {
        Path config = AgentProcess.write(dir, AgentProcess.config(""));
        // After the class name come the job and the folder, which App sees as args[0] and args[1].
        return AgentProcess.run("config=" + config + ",id=1", List.of(), FrontEnd.class, App.class.getName(), job, dir.toString());
    }

    private static void assertLines(String output, String... lines) {
        for (String line : lines) {
            // Prefixing a newline and two spaces anchors each expected text at the start of an
            // indented output line.
            assertTrue(output.contains("\n  " + line), line + " in\n" + output);
        }
    }

    @Test
    void fileProbeRecordsReadsAndWritesByFileAndAFailedOpen(@TempDir Path dir) throws Exception {
        String a = dir.resolve("a.txt").toString();
        String b = dir.resolve("b.txt").toString();
        String c = dir.resolve("c.txt").toString();
        String missing = dir.resolve("missing.txt").toString();
        // a.txt shows two writes and two reads with their sizes, b.txt and c.txt their own events,
        // and the failed open counts once in telemetry.
        assertLines(run(dir, "file"), "payload Write: " + a + ", count 2, time ", "payload Read: " + a + ", count 2, time ",
                "event Write: " + c + ", 12 bytes, time ", "event Write: " + c + ", 3 bytes, time ",
                "event Write: " + a + ", 10 bytes, time ", "event Write: " + a + ", 1 bytes, time ",
                "event Read: " + a + ", 11 bytes, time ", "event Read: " + a + ", 5 bytes, time ",
                "event Write: " + b + ", 7 bytes, time ", "event Read: " + b + ", 7 bytes, time ",
                "event Open: " + missing + ", failed: java.io.FileNotFoundException: " + missing + " (No such file or directory), time ",
                "telemetry Open Operations: 1");
    }

    @Test
    void socketProbeRecordsConnectAcceptReadWriteAndARefusedConnect(@TempDir Path dir) throws Exception {
        String output = run(dir, "socket");
        // The accepting side's address is taken from the Accept payload and used as the expected
        // peer for the Connect and Write lines. If that line is missing, replaceAll leaves the
        // whole output and the checks that follow fail.
        String server = output.replaceAll("(?s).*\n  payload Accept: (localhost:\\d+), count 2, .*", "$1");
        assertLines(output, "payload Connect: " + server + ", count 2, time ", "payload Write: " + server + ", count 2, time ",
                "event Write: " + server + ", 4 bytes, time ", "event Read: " + server + ", 4 bytes, time ",
                "telemetry Accept Operations: 2");
        // The read on the accepting side is named by the numeric loopback address and a port that
        // is not known in advance, so it is matched by pattern.
        assertTrue(output.matches("(?s).*\n  event Read: 127\\.0\\.0\\.1:\\d+, 4 bytes, .*"), output);
        assertTrue(output.matches("(?s).*\n  event Connect: localhost:\\d+, failed: java.net.ConnectException: Connection refused, .*"), output);
    }

    @Test
    void processProbeRecordsTheStartTheStreamsAndTheWait(@TempDir Path dir) throws Exception {
        assertLines(run(dir, "process"), "payload Start: cat, count 1, time ", "event Write: cat, 3 bytes, time ",
                "event Read: cat, 3 bytes, time ", "event Wait: cat, exit value 0, time ");
    }

    @Test
    void classLoaderProbeRecordsEachClassDefinedAlsoWithinAnother(@TempDir Path dir) throws Exception {
        String loaded = Loaded.class.getName();
        // Four loads: Sub and Loaded by the application loader, then Loaded again by the
        // URLClassLoader and by App$1. Each is named together with its loader's class.
        assertLines(run(dir, "classes"), "payload Load: " + loaded + "$Sub (jdk.internal.loader.ClassLoaders$AppClassLoader), count 1, time ",
                "payload Load: " + loaded + " (jdk.internal.loader.ClassLoaders$AppClassLoader), count 1, time ",
                "payload Load: " + loaded + " (java.net.URLClassLoader), count 1, time ",
                "payload Load: " + loaded + " (" + App.class.getName() + "$1), count 1, time ");
    }

    @Test
    void nestedCallsCountOnceAndFailedCallsAreRecorded(@TempDir Path dir) throws Exception {
        String a = dir.resolve("a.txt").toString();
        // branches matches no case, so App runs its default job.
        String output = run(dir, "branches");
        // The transferTo read and the failing read on the closed stream make the Read count 2.
        assertLines(output, "payload Read: " + a + ", count 2, time ", "event Read: " + a + ", 11 bytes, time ",
                "event Read: " + a + ", failed: java.io.IOException: Stream Closed, time ");
    }
}
