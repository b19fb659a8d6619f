/*
 * Returns the directory named by the java.io.tmpdir system property as a File.
 */
package com.zendeno.agent;

import java.io.File;

public class AgentEnvironment {
    /**
     * The JVM's temporary directory.
     */
    public static File getTempDir() {
        return new File(System.getProperty("java.io.tmpdir"));
    }
}
