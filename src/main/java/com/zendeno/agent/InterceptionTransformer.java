package com.zendeno.agent;

import com.zendeno.agent.util.InterceptionMethodBuilder;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;

import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Weaves the interceptions of InterceptionCallee's table into the classes they name. For each
 * matching method (signature "*" matches every overload) it calls, in the interception's target
 * class, __ejt_i_enter_NAME on entry, __ejt_i_exit_NAME before each return and
 * __ejt_i_exception_NAME when a throwable leaves the method, which is then thrown on. The flags
 * 0x400, 0x800 and 0x1000 leave out the enter, exit and exception hook; with 0x4000 the exit hook
 * runs, without a value, also when a throwable leaves the method, in place of the exception hook.
 * An interception that names an interface weaves the classes that implement it, also through
 * superclasses and superinterfaces. Where the flags leave one hook only, the hook method may also
 * be named NAME itself (an exception hook's first parameter is a Throwable, the others' is not); of several such
 * overloads, the one with as many parameters as the call fills is taken.
 * Parameters follow the hook method's own: the method's class, then this (null when static),
 * then the chosen arguments; an exit hook whose first parameter is not a Class gets the return
 * value first, an exception hook the throwable. A hook that returns a value replaces the first
 * chosen argument (enter) or the return value (exit). A patch hook __ejt_i_patch_NAME, whatever
 * the flags, runs on entry before the enter hook with the class and the chosen arguments, no this:
 * (Class, value, further chosen arguments...); the value it returns replaces the first chosen
 * argument (withArgumentIndices(i) patches argument i), a void one only sees it. It is how work
 * handed on (a Runnable, Callable, Supplier, Consumer...) is swapped for a wrapper that carries
 * the calling context. With withPatchedCalls(type) the patch hook runs, not on entry, but at
 * each call the method makes that takes the type at the chosen argument: (Class, that argument),
 * and what it returns is passed on in its place. An interception without a name takes the
 * generic path of InterceptionCallee. A class loaded after its interceptions are registered gets
 * the interfaces they name.
 */
public class InterceptionTransformer implements ClassFileTransformer {
    private static final String CALLEE = Type.getInternalName(InterceptionCallee.class);
    private static final Map<String, String[]> HEADERS = new ConcurrentHashMap<String, String[]>();

    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        if (className == null) {
            return null;
        }
        try {
            ClassReader reader = new ClassReader(classfileBuffer);
            List<InterceptionMethodBuilder> interceptions = interceptions(className, reader, loader);
            if (interceptions.isEmpty()) {
                return null;
            }
            ClassWriter writer = new HierarchyClassWriter(reader, loader);
            reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
                @Override
                public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                    List<String> all = new ArrayList<String>(Arrays.asList(interfaces));
                    for (InterceptionMethodBuilder builder : InterceptionCallee.getInterceptions(className)) {
                        for (String added : builder.getInterfaces()) {
                            if (classBeingRedefined == null && !all.contains(added.replace('.', '/'))) {
                                all.add(added.replace('.', '/'));
                            }
                        }
                    }
                    super.visit(version, access, name, signature, superName, all.toArray(new String[0]));
                }

                @Override
                public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                    MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
                    List<InterceptionMethodBuilder> matching = new ArrayList<InterceptionMethodBuilder>();
                    for (InterceptionMethodBuilder builder : interceptions) {
                        // an entry that calls the same hooks as one before it is woven once: the generic path
                        // looks up every entry of the probe itself, and a method named on its class and on an
                        // interface it implements runs its hooks once
                        if (builder.getMethodName().equals(name)
                                && (builder.getMethodSignature().equals("*") || builder.getMethodSignature().equals(descriptor))
                                && matching.stream().noneMatch(other -> Objects.equals(other.getName(), builder.getName())
                                        && (builder.getName() == null ? other.getProbeId() == builder.getProbeId()
                                                : Objects.equals(other.getTargetClass(), builder.getTargetClass())))) {
                            matching.add(builder);
                        }
                    }
                    if (matching.isEmpty() || (access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0) {
                        return mv;
                    }
                    return new Weaver(mv, access, name, descriptor, className, matching, loader);
                }
            }, ClassReader.EXPAND_FRAMES);
            return writer.toByteArray();
        } catch (Throwable t) {
            System.err.println("ZendeNo> Could not weave " + className + ": " + t);
            return null;
        }
    }

    /**
     * The interceptions of the class and of the interfaces it implements, directly or through its
     * superclasses and superinterfaces: a method named on an interface is woven into its
     * implementations.
     */
    private static List<InterceptionMethodBuilder> interceptions(String className, ClassReader reader, ClassLoader loader) {
        List<InterceptionMethodBuilder> result = new ArrayList<InterceptionMethodBuilder>(InterceptionCallee.getInterceptions(className));
        Deque<String> pending = new ArrayDeque<String>(Arrays.asList(reader.getInterfaces()));
        for (String type = reader.getSuperName(); type != null; ) {
            String[] header = header(type, loader);
            pending.addAll(Arrays.asList(header).subList(1, header.length));
            type = header[0];
        }
        Set<String> interfaces = new HashSet<String>();
        while (!pending.isEmpty()) {
            String type = pending.pop();
            if (interfaces.add(type)) {
                String[] header = header(type, loader);
                pending.addAll(Arrays.asList(header).subList(1, header.length));
                result.addAll(InterceptionCallee.getInterceptions(type));
            }
        }
        return result;
    }

    /**
     * The superclass (null at the top or when the class file cannot be read) and the interfaces of
     * a type, from the class file the loader sees.
     */
    private static String[] header(String type, ClassLoader loader) {
        String[] header = HEADERS.get(type);
        if (header == null) {
            header = new String[] {null};
            try (InputStream in = loader != null ? loader.getResourceAsStream(type + ".class") : ClassLoader.getSystemResourceAsStream(type + ".class")) {
                ClassReader reader = new ClassReader(in);
                List<String> names = new ArrayList<String>(Arrays.asList(reader.getInterfaces()));
                names.add(0, reader.getSuperName());
                header = names.toArray(new String[0]);
            } catch (Exception ignore) {
            }
            HEADERS.put(type, header);
        }
        return header;
    }

    /**
     * The hook method of the builder's target class as the woven class's loader sees it, or null
     * when it has none or the flags leave it out. Of plain-named overloads, the one with the
     * expected number of parameters is preferred.
     */
    private static Method findHook(InterceptionMethodBuilder builder, String kind, int excludingFlags, ClassLoader loader, int expected) {
        if ((builder.getFlags() & excludingFlags) != 0 || builder.getTargetClass() == null) {
            return null;
        }
        int flags = builder.getFlags();
        boolean onlyHook = Integer.bitCount(~flags & 0x1c00) - ((flags & 0x5000) == 0x4000 ? 1 : 0) == 1 && !kind.equals("patch");
        try {
            Class target = Class.forName(builder.getTargetClass().replace('/', '.'), false, loader);
            Method plain = null;
            for (Method method : target.getMethods()) {
                if (method.getName().equals("__ejt_i_" + kind + "_" + builder.getName())) {
                    return method;
                }
                if (onlyHook && method.getName().equals(builder.getName()) && method.getParameterCount() > 0
                        && (method.getParameterTypes()[0] == Throwable.class) == kind.equals("exception")
                        && (plain == null || method.getParameterCount() == expected)) {
                    plain = method;
                }
            }
            return plain;
        } catch (ClassNotFoundException ignore) {
        }
        return null;
    }

    private static class Weaver extends AdviceAdapter {
        private final String owner;
        private final String methodName;
        private final List<InterceptionMethodBuilder> builders;
        private final ClassLoader loader;
        private final Label tryStart = new Label();

        Weaver(MethodVisitor mv, int access, String name, String descriptor, String owner, List<InterceptionMethodBuilder> builders,
                ClassLoader loader) {
            super(Opcodes.ASM9, mv, access, name, descriptor);
            this.owner = owner;
            this.loader = loader;
            this.methodName = name;
            this.builders = builders;
        }

        @Override
        protected void onMethodEnter() {
            for (InterceptionMethodBuilder builder : builders) {
                if (builder.getName() == null) {
                    genericCall(builder, "enter", -1);
                    continue;
                }
                int[] chosen = chosenArguments(builder);
                for (String kind : new String[] {"patch", "enter"}) {
                    Method hook = kind.equals("patch") && builder.getPatchedCalls() != null ? null
                            : findHook(builder, kind, kind.equals("enter") ? 0x400 : 0, loader, 2 + chosen.length);
                    if (hook != null) {
                        callHook(hook, 0, builder, kind.equals("enter") ? -1 : 0);
                        if (hook.getReturnType() != void.class) {
                            if (chosen.length > 0) {
                                convert(Type.getType(hook.getReturnType()), getArgumentTypes()[chosen[0]]);
                                storeArg(chosen[0]);
                            } else {
                                pop(Type.getType(hook.getReturnType()));
                            }
                        }
                    }
                }
            }
            mark(tryStart);
        }

        /**
         * Before a call that takes a patched type at a builder's chosen argument, hands that
         * argument to the builder's patch hook and passes on what it returns; the arguments after
         * it wait in locals.
         */
        @Override
        public void visitMethodInsn(int opcode, String callOwner, String name, String descriptor, boolean isInterface) {
            Type[] arguments = Type.getArgumentTypes(descriptor);
            for (InterceptionMethodBuilder builder : builders) {
                int index = builder.getPatchedCalls() == null ? -1 : chosenArguments(builder)[0];
                Method hook = index >= 0 && index < arguments.length && arguments[index].getClassName().equals(builder.getPatchedCalls())
                        ? findHook(builder, "patch", 0, loader, 2) : null;
                if (hook != null && hook.getReturnType() != void.class) {
                    int[] later = new int[arguments.length - index - 1];
                    for (int i = later.length - 1; i >= 0; i--) {
                        later[i] = newLocal(arguments[index + 1 + i]);
                        storeLocal(later[i]);
                    }
                    push(Type.getObjectType(owner));
                    swap();
                    invokeStatic(Type.getType(hook.getDeclaringClass()), org.objectweb.asm.commons.Method.getMethod(hook));
                    convert(Type.getType(hook.getReturnType()), arguments[index]);
                    for (int local : later) {
                        loadLocal(local);
                    }
                }
            }
            super.visitMethodInsn(opcode, callOwner, name, descriptor, isInterface);
        }

        @Override
        protected void onMethodExit(int opcode) {
            if (opcode == ATHROW) {
                return;
            }
            Type returnType = getReturnType();
            int result = -1;
            if (returnType.getSort() != Type.VOID) {
                result = newLocal(returnType);
                storeLocal(result);
            }
            for (InterceptionMethodBuilder builder : builders) {
                if (builder.getName() == null) {
                    genericCall(builder, "exit", result);
                    continue;
                }
                exitCall(builder, result);
            }
            if (result >= 0) {
                loadLocal(result);
            }
        }

        /**
         * Calls the exit hook of the builder, if any, with the return value in the local result
         * (-1 for none).
         */
        private void exitCall(InterceptionMethodBuilder builder, int result) {
            Type returnType = getReturnType();
            Method hook = findHook(builder, "exit", 0x800, loader, (result >= 0 ? 3 : 2) + chosenArguments(builder).length);
            if (hook == null) {
                return;
            }
            boolean takesResult = hook.getParameterCount() > 0 && hook.getParameterTypes()[0] != Class.class;
            if (takesResult) {
                if (result >= 0) {
                    loadLocal(result);
                    convert(returnType, Type.getType(hook.getParameterTypes()[0]));
                } else {
                    pushDefault(Type.getType(hook.getParameterTypes()[0]));
                }
            }
            callHook(hook, takesResult ? 1 : 0, builder, -1);
            if (hook.getReturnType() != void.class) {
                if (result >= 0) {
                    convert(Type.getType(hook.getReturnType()), returnType);
                    storeLocal(result);
                } else {
                    pop(Type.getType(hook.getReturnType()));
                }
            }
        }

        @Override
        public void visitMaxs(int maxStack, int maxLocals) {
            Label tryEnd = new Label();
            Label handler = new Label();
            mark(tryEnd);
            visitTryCatchBlock(tryStart, tryEnd, handler, "java/lang/Throwable");
            mark(handler);
            int exception = newLocal(Type.getType(Throwable.class));
            storeLocal(exception);
            for (InterceptionMethodBuilder builder : builders) {
                if (builder.getName() == null) {
                    genericCall(builder, "exceptionExit", exception);
                    continue;
                }
                if ((builder.getFlags() & 0x4000) != 0) {
                    exitCall(builder, -1);
                }
                Method hook = findHook(builder, "exception", 0x1000 | 0x4000, loader, 3 + chosenArguments(builder).length);
                if (hook != null) {
                    loadLocal(exception);
                    callHook(hook, 1, builder, -1);
                    if (hook.getReturnType() != void.class) {
                        pop(Type.getType(hook.getReturnType()));
                    }
                }
            }
            loadLocal(exception);
            throwException();
            super.visitMaxs(maxStack, maxLocals);
        }

        private int[] chosenArguments(InterceptionMethodBuilder builder) {
            if (builder.getArgumentIndices() != null) {
                return builder.getArgumentIndices();
            }
            int[] all = new int[getArgumentTypes().length];
            for (int i = 0; i < all.length; i++) {
                all[i] = i;
            }
            return all;
        }

        /**
         * Pushes the hook's parameters from the given one on: its first Class parameter gets the
         * woven class, the next ones this (a Class parameter there gets the class; value 0 leaves
         * this out) and the chosen arguments; what is left gets the class when it is a Class, else
         * null or 0. An interception with all arguments hands them on as one Object[].
         */
        private void callHook(Method hook, int first, InterceptionMethodBuilder builder, int value) {
            int[] chosen = chosenArguments(builder);
            Class[] parameters = hook.getParameterTypes();
            for (int i = first; i < parameters.length; i++) {
                Type parameter = Type.getType(parameters[i]);
                if (i == first || ((value < 0 || value >= chosen.length) && parameters[i] == Class.class)) {
                    push(Type.getObjectType(owner));
                } else if (value < 0) {
                    loadThisOrNull();
                    value++;
                } else if (value < chosen.length && builder.isAllArguments()) {
                    loadArgArray();
                    value = chosen.length;
                } else if (value < chosen.length) {
                    loadArg(chosen[value]);
                    convert(getArgumentTypes()[chosen[value]], parameter);
                    value++;
                } else {
                    pushDefault(parameter);
                }
            }
            invokeStatic(Type.getType(hook.getDeclaringClass()), org.objectweb.asm.commons.Method.getMethod(hook));
        }

        /**
         * Calls InterceptionCallee.enter, exit or exceptionExit with the interception's probe id;
         * value is the local of the return value or throwable, -1 for none.
         */
        private void genericCall(InterceptionMethodBuilder builder, String kind, int value) {
            push(builder.getProbeId());
            String descriptor;
            if (kind.equals("enter")) {
                descriptor = "(ILjava/lang/Class;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;)V";
            } else {
                if (value >= 0) {
                    loadLocal(value);
                    if (kind.equals("exit")) {
                        convert(getReturnType(), Type.getType(Object.class));
                    }
                } else {
                    push((Type)null);
                }
                descriptor = kind.equals("exit")
                        ? "(ILjava/lang/Object;Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)V"
                        : "(ILjava/lang/Throwable;Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)V";
            }
            push(Type.getObjectType(owner));
            loadThisOrNull();
            push(methodName);
            push(methodDesc);
            if (kind.equals("enter")) {
                loadArgArray();
            }
            visitMethodInsn(INVOKESTATIC, CALLEE, kind, descriptor, false);
        }

        private void loadThisOrNull() {
            if ((methodAccess & ACC_STATIC) != 0) {
                push((Type)null);
            } else {
                loadThis();
            }
        }

        private void pushDefault(Type type) {
            switch (type.getSort()) {
                case Type.LONG: push(0L); break;
                case Type.FLOAT: push(0f); break;
                case Type.DOUBLE: push(0d); break;
                case Type.OBJECT: case Type.ARRAY: push((Type)null); break;
                default: push(0);
            }
        }

        private void pop(Type type) {
            if (type.getSize() == 2) {
                pop2();
            } else {
                pop();
            }
        }

        /**
         * Converts the value on the stack: primitives are boxed into and unboxed from references,
         * references are cast.
         */
        private void convert(Type from, Type to) {
            boolean fromPrimitive = from.getSort() < Type.ARRAY;
            boolean toPrimitive = to.getSort() < Type.ARRAY;
            if (fromPrimitive && !toPrimitive) {
                box(from);
            } else if (!fromPrimitive && toPrimitive) {
                unbox(to);
            } else if (!toPrimitive && !to.getDescriptor().equals("Ljava/lang/Object;")) {
                checkCast(to);
            }
        }
    }

    /**
     * Finds common superclasses from the class files the class loader sees, without loading
     * classes.
     */
    private static class HierarchyClassWriter extends ClassWriter {
        private final ClassLoader loader;

        HierarchyClassWriter(ClassReader reader, ClassLoader loader) {
            super(reader, ClassWriter.COMPUTE_FRAMES);
            this.loader = loader;
        }

        @Override
        protected String getCommonSuperClass(String type1, String type2) {
            List<String> ancestors = superClasses(type1);
            for (String type : superClasses(type2)) {
                if (ancestors.contains(type)) {
                    return type;
                }
            }
            return "java/lang/Object";
        }

        /**
         * The type and its superclasses, as far as their class files can be read.
         */
        private List<String> superClasses(String type) {
            List<String> chain = new ArrayList<String>();
            for (; type != null; type = header(type, loader)[0]) {
                chain.add(type);
            }
            return chain;
        }
    }
}
