/*
 * Records file traffic as operations: hooks on file streams, random access files and file channels
 * call the handlers here. The handlers name each object by its file, open an operation of one kind
 * on it, and finish it with a byte count or a failure. A name is set on the file object when it
 * opens its file and is passed on to the channels and streams it hands out, so later reads and
 * writes are labelled by the path. A failed open is recorded at once under the file's name. The
 * naming and recording work is done by the inherited OperationProbe methods.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * The file probe (id -10): file opens, reads and writes.
 */
public class ProbeListener2 extends OperationProbe {
    /**
     * Operation kinds. Each value is the position of its label in the list passed to
     * createMetaData, with Read first.
     */
    private static final int READ = 0;
    private static final int WRITE = 1;
    private static final int OPEN = 2;

    /**
     * CHANNEL is a JDK-internal class, so all targets are named by string.
     */
    private static final String IN = "java.io.FileInputStream";
    private static final String OUT = "java.io.FileOutputStream";
    private static final String RANDOM = "java.io.RandomAccessFile";
    private static final String CHANNEL = "sun.nio.ch.FileChannelImpl";

    @Override
    public ProbeMetaData getMetaData() {
        return createMetaData("Files", "Read", "Write", "Open");
    }

    /**
     * Streams and random access files are named when they open their file, channels when they are
     * made. The hooks of a read or write start it, give its bytes or its failure.
     */
    @Override
    public InterceptionMethod[] getInterceptionMethods() {
        List<InterceptionMethod> list = new ArrayList<InterceptionMethod>();
        hooks(list, IN, "open", "(Ljava/lang/String;)V", "dispatchNamed", null, "dispatchThrow", 0);
        hooks(list, OUT, "open", "(Ljava/lang/String;Z)V", "dispatchNamedExit", null, "dispatchThrowExit", 0);
        hooks(list, RANDOM, "open", "(Ljava/lang/String;I)V", "dispatchNamedHook", null, "dispatchThrowHook", 0);
        // Channels are named in their constructor, whose String argument is the path.
        hooks(list, CHANNEL, "<init>", "(Ljava/io/FileDescriptor;Ljava/lang/String;ZZZLjava/lang/Object;)V", "dispatchNamedHook", null, null, 1);
        // A channel obtained from a stream or random access file takes that object's name.
        for (String cls : new String[] {IN, OUT, RANDOM}) {
            hooks(list, cls, "getChannel", "()Ljava/nio/channels/FileChannel;", null, "dispatchFileChannel", null);
        }
        for (String cls : new String[] {IN, RANDOM}) {
            hooks(list, cls, "read", "()I", "dispatchExit", "dispatchIntEvent", "dispatchThrowDetail");
            hooks(list, cls, "read", "([B)I", "dispatchHook", "dispatchIntExit", "dispatchThrowDetail");
            hooks(list, cls, "read", "([BII)I", "dispatchHook", "dispatchIntExit", "dispatchThrowDetail");
        }
        for (String cls : new String[] {OUT, RANDOM}) {
            hooks(list, cls, "write", "(I)V", "dispatchEnterAlt", "dispatchExitAlt", "dispatchThrowEnter");
            hooks(list, cls, "write", "([B)V", "dispatchJump", "dispatchExitAlt", "dispatchThrowEnter", 0);
            hooks(list, cls, "write", "([BII)V", "dispatchHookExit", "dispatchCodeEvent", "dispatchThrowCode", 2);
        }
        // Channel reads and writes with and without a file position share hooks, because both
        // forms return an int count.
        for (String descriptor : new String[] {"(Ljava/nio/ByteBuffer;)I", "(Ljava/nio/ByteBuffer;J)I"}) {
            hooks(list, CHANNEL, "read", descriptor, "dispatchDetail", "dispatchIntEnter", "dispatchThrowFinal");
            hooks(list, CHANNEL, "write", descriptor, "dispatchFinish", "dispatchIntHook", "dispatchThrowAlt");
        }
        hooks(list, CHANNEL, "read", "([Ljava/nio/ByteBuffer;II)J", "dispatchEnter", "dispatchLongEvent", "dispatchThrowFinal");
        // transferTo uses the same hooks as the scattering read, so bytes sent out of this file
        // count as a read.
        hooks(list, CHANNEL, "transferTo", "(JJLjava/nio/channels/WritableByteChannel;)J", "dispatchEnter", "dispatchLongEvent", "dispatchThrowFinal");
        hooks(list, CHANNEL, "write", "([Ljava/nio/ByteBuffer;II)J", "dispatchCompletion", "dispatchLongExit", "dispatchThrowAlt");
        // transferFrom uses the gathering write's hooks, so bytes taken into this file count as a
        // write.
        hooks(list, CHANNEL, "transferFrom", "(Ljava/nio/channels/ReadableByteChannel;JJ)J", "dispatchCompletion", "dispatchLongExit", "dispatchThrowAlt");
        return list.toArray(new InterceptionMethod[0]);
    }

    // A file stream, random access file or channel is named by the file it opens.

    public void handleNamed(Class c, Object file, String name) {
        name(file, name);
    }

    public void handleNamedExit(Class c, Object file, String name) {
        name(file, name);
    }

    public void handleNamedHook(Class c, Object file, String name) {
        name(file, name);
    }

    // A failed open of a named file.

    public void handleThrow(Throwable t, Class c, Object file) {
        // A failed open has no matching finish. A single Open operation is therefore recorded at
        // once under nameOf(file), with "failed: " followed by the exception.
        recordNow(OPEN, nameOf(file), "failed: " + t);
    }

    public void handleThrowExit(Throwable t, Class c, Object file) {
        handleThrow(t, c, file);
    }

    public void handleThrowHook(Throwable t, Class c, Object file) {
        handleThrow(t, c, file);
    }

    // What a file object returns works on the same file.

    public void handleFileChannel(FileChannel channel, Class c, Object file) {
        name(channel, nameOf(file));
    }

    public void handleInputStream(InputStream in, Class c, Object file) {
        name(in, nameOf(file));
    }

    public void handleOutputStream(OutputStream out, Class c, Object file) {
        name(out, nameOf(file));
    }

    // Reads: read() gives a byte or -1, the others the bytes read or -1.

    public void handleExit(Class c, Object file) {
        start(file, READ);
    }

    public void handleIntEvent(int value, Class c, Object file) {
        // read() returns the byte it read or -1. A value of 65 counts 1 byte, and -1 at end of
        // file counts 0.
        finish(file, value < 0 ? 0 : 1, null);
    }

    public void handleHook(Class c, Object file) {
        start(file, READ);
    }

    public void handleIntExit(int bytes, Class c, Object file) {
        // -1 at end of file is clamped to 0 bytes.
        finish(file, Math.max(bytes, 0), null);
    }

    public void handleDetail(Class c, Object file) {
        start(file, READ);
    }

    public void handleIntEnter(int bytes, Class c, Object file) {
        finish(file, Math.max(bytes, 0), null);
    }

    public void handleEnter(Class c, Object file) {
        start(file, READ);
    }

    public void handleLongEvent(long bytes, Class c, Object file) {
        finish(file, Math.max(bytes, 0), null);
    }

    // Writes: write(int) writes one byte, write(byte[]) the bytes of its array.

    public void handleEnterAlt(Class c, Object file) {
        // write(int) always writes one byte, so the count 1 is passed to begin together with the
        // file's name.
        begin(WRITE, nameOf(file), 1);
    }

    public void handleJump(Class c, Object file, byte[] bytes) {
        // write(byte[]) writes the whole array, so the array's length is the count passed to
        // begin.
        begin(WRITE, nameOf(file), bytes.length);
    }

    public void handleExitAlt(Class c, Object file) {
        finish(file, -1, null);
    }

    public void handleHookExit(Class c, Object file) {
        start(file, WRITE);
    }

    public void handleCodeEvent(Class c, Object file, int length) {
        // This write returns nothing, so the length handed to the hook is the byte count.
        finish(file, length, null);
    }

    public void handleFinish(Class c, Object file) {
        start(file, WRITE);
    }

    public void handleIntHook(int bytes, Class c, Object file) {
        finish(file, Math.max(bytes, 0), null);
    }

    public void handleCompletion(Class c, Object file) {
        start(file, WRITE);
    }

    public void handleLongExit(long bytes, Class c, Object file) {
        finish(file, Math.max(bytes, 0), null);
    }

    // A failed read or write.

    public void handleThrowDetail(Throwable t, Class c, Object file) {
        // A failed read or write finishes with count -1 and the throwable, and so do the exception
        // handlers below.
        finish(file, -1, t);
    }

    public void handleThrowEnter(Throwable t, Class c, Object file) {
        finish(file, -1, t);
    }

    public void handleThrowCode(Throwable t, Class c, Object file, int length) {
        finish(file, -1, t);
    }

    public void handleThrowFinal(Throwable t, Class c, Object file) {
        finish(file, -1, t);
    }

    public void handleThrowAlt(Throwable t, Class c, Object file) {
        finish(file, -1, t);
    }
}
