/*
 * Follows a started process and the buffered streams it hands out by giving each one a name. The
 * start hook names the Process after its command line, and the stream getters name each returned
 * stream after that process. The read and write hooks of the buffered streams call start and
 * finish of OperationProbe, which skip any stream without a name. A start or a waitFor is recorded
 * at once with recordNow, while a read or write is timed from its enter hook to its exit or
 * exception hook. The hook methods carry the interception's name with enter, exit or exception in
 * front.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.util.InterceptionMethodBuilder;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * The process probe (id -12): started processes and their streams.
 */
public class IoProbeListener extends OperationProbe {
    /**
     * Each number is the position of its type name in the createMetaData call below, so the two
     * lists must keep the same order.
     */
    private static final int READ = 0;
    private static final int WRITE = 1;
    private static final int START = 2;
    private static final int WAIT = 3;

    private static final String PROCESS = "java.lang.ProcessImpl";
    private static final String IN = "java.io.BufferedInputStream";
    private static final String OUT = "java.io.BufferedOutputStream";

    @Override
    public ProbeMetaData getMetaData() {
        return createMetaData("Processes", "Read", "Write", "Start", "Wait");
    }

    /**
     * A started process is named by its command line, its streams by the process. The streams
     * of a process are buffered streams, whose reads and writes are recorded for those streams.
     */
    @Override
    public InterceptionMethod[] getInterceptionMethods() {
        // The start hook takes arguments 0 to 2: the command array, the environment and the
        // directory. write([BII) takes argument 2, its length, which is the extra parameter of the
        // exit and exception hooks of writeBytesIo.
        return new InterceptionMethod[] {
        new InterceptionMethodBuilder(PROCESS, "start",
        "([Ljava/lang/String;Ljava/util/Map;Ljava/lang/String;[Ljava/lang/ProcessBuilder$Redirect;Z)Ljava/lang/Process;", 0)
        .withName("start").withArgumentIndices(0, 1, 2),
        new InterceptionMethodBuilder(PROCESS, "getOutputStream", "()Ljava/io/OutputStream;", 0).withName("processGetOut"),
        new InterceptionMethodBuilder(PROCESS, "getInputStream", "()Ljava/io/InputStream;", 0).withName("processGetIn"),
        new InterceptionMethodBuilder(PROCESS, "getErrorStream", "()Ljava/io/InputStream;", 0).withName("processGetIn"),
        new InterceptionMethodBuilder(PROCESS, "waitFor", "()I", 0).withName("wait"),
        new InterceptionMethodBuilder(IN, "read", "()I", 0).withName("readIo"),
        new InterceptionMethodBuilder(IN, "read", "([BII)I", 0).withName("readBytesIo"),
        new InterceptionMethodBuilder(OUT, "write", "(I)V", 0).withName("writeIo"),
        new InterceptionMethodBuilder(OUT, "write", "([BII)V", 0).withName("writeBytesIo").withArgumentIndices(2)
        };
    }

    public void exitStart(Process process, Class c, Object instance, String[] cmdarray, Map environment, String dir) {
        String commandLine = String.join(" ", cmdarray);
        // Without this name the process's streams get no name in the getters either, and their
        // reads and writes are skipped.
        name(process, commandLine);
        // For the command ls -l run in /tmp the event reads "ls -l, in /tmp"; with no directory it
        // is just the command line.
        recordNow(START, commandLine, dir == null ? null : "in " + dir);
    }

    public void exitProcessGetOut(OutputStream out, Class c, Object process) {
        name(out, nameOf(process));
    }

    public void exitProcessGetIn(InputStream in, Class c, Object process) {
        name(in, nameOf(process));
    }

    public void exitWait(int exitValue, Class c, Object process) {
        recordNow(WAIT, nameOf(process), "exit value " + exitValue);
    }

    public void enterReadIo(Class c, Object stream) {
        start(stream, READ);
    }

    /**
     * A byte or -1 at the end of the stream.
     */
    public void exitReadIo(int value, Class c, Object stream) {
        // read() counts 1 byte for any value from 0 to 255, and 0 bytes for the -1 that ends the
        // stream.
        finish(stream, value < 0 ? 0 : 1, null);
    }

    public void exceptionReadIo(Throwable t, Class c, Object stream) {
        finish(stream, -1, t);
    }

    public void enterReadBytesIo(Class c, Object stream) {
        start(stream, READ);
    }

    public void exitReadBytesIo(int bytes, Class c, Object stream) {
        finish(stream, Math.max(bytes, 0), null);
    }

    public void exceptionReadBytesIo(Throwable t, Class c, Object stream) {
        finish(stream, -1, t);
    }

    public void enterWriteIo(Class c, Object stream) {
        start(stream, WRITE);
    }

    public void exitWriteIo(Class c, Object stream) {
        finish(stream, 1, null);
    }

    public void exceptionWriteIo(Throwable t, Class c, Object stream) {
        finish(stream, -1, t);
    }

    public void enterWriteBytesIo(Class c, Object stream) {
        start(stream, WRITE);
    }

    public void exitWriteBytesIo(Class c, Object stream, int length) {
        finish(stream, length, null);
    }

    public void exceptionWriteBytesIo(Throwable t, Class c, Object stream, int length) {
        finish(stream, -1, t);
    }
}
