package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.util.InterceptionMethodBuilder;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.ThreadLocalStack;

import java.nio.ByteBuffer;

/**
 * The class loader probe (id -5): classes loaded by class loaders. There is one for the agent.
 */
public class ClassLoaderProbe extends OperationProbe {
    private static final ClassLoaderProbe instance = new ClassLoaderProbe();

    /**
     * The classes the thread is defining; a class defined while another one is, such as its
     * superclass, is a load of its own.
     */
    private final ThreadLocalStack loads = new ThreadLocalStack();

    private ClassLoaderProbe() {
    }

    public static ClassLoaderProbe getInstance() {
        return instance;
    }

    @Override
    public ProbeMetaData getMetaData() {
        return createMetaData("Class Loaders", "Load");
    }

    /**
     * The two methods of ClassLoader that define a class from its bytes; they take the generic
     * path.
     */
    @Override
    public InterceptionMethod[] getInterceptionMethods() {
        return new InterceptionMethod[] {
        new InterceptionMethodBuilder("java.lang.ClassLoader", "defineClass", "(Ljava/lang/String;[BIILjava/security/ProtectionDomain;)Ljava/lang/Class;", 0),
        new InterceptionMethodBuilder("java.lang.ClassLoader", "defineClass", "(Ljava/lang/String;Ljava/nio/ByteBuffer;Ljava/security/ProtectionDomain;)Ljava/lang/Class;", 0)
        };
    }

    /**
     * A load is named by the class and its loader; its bytes are those of the class file. The
     * define of a class from a ByteBuffer that calls the one from a byte array is one load.
     */
    @Override
    public void interceptionEnter(InterceptorContext interceptorContext, Object target, Class cls, String className,
            String methodName, String signature, Object[] params) {
        long bytes = params[1] instanceof ByteBuffer ? ((ByteBuffer) params[1]).remaining() : (Integer) params[3];
        String name = params[0] + " (" + target.getClass().getName() + ")";
        Operation outer = (Operation) loads.peek();
        loads.push(outer != null && outer.name.equals(name) ? null : operation(0, name, bytes));
    }

    @Override
    public void interceptionExit(InterceptorContext interceptorContext, Object target, Class cls, String className,
            String methodName, String signature, Object returnValue) {
        Operation operation = (Operation) loads.pop();
        if (operation != null) {
            record(operation, detail(operation.bytes));
        }
    }

    @Override
    public void interceptionExceptionExit(InterceptorContext interceptorContext, Object target, Class cls,
            String className, String methodName, String signature, Throwable exception) {
        Operation operation = (Operation) loads.pop();
        if (operation != null) {
            record(operation, "failed: " + exception);
        }
    }
}
