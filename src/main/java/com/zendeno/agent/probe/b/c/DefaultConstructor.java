/*
 * Emits through ASM a public no-argument constructor that loads this and invokes the superclass's
 * no-argument constructor.
 */
package com.zendeno.agent.probe.b.c;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Adds a public no-argument constructor that calls the one of the superclass.
 */
public class DefaultConstructor {
    /**
     * superInternalName takes the slash-separated internal form.
     */
    public static void add(ClassWriter cw, String superInternalName) {
        MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        mv.visitCode();
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitMethodInsn(Opcodes.INVOKESPECIAL, superInternalName, "<init>", "()V", false);
        mv.visitInsn(Opcodes.RETURN);
        // The zeros are real sizes only if cw was built to compute maxs.
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }
}
