// Stand-in for the installer runtime's Unix launcher: it starts no application and prints the
// launch it was asked for, with the launcher system properties that are set at that time.
package com.install4j.runtime.launcher;

import java.util.Properties;
import java.util.TreeMap;

public final class UnixLauncher {
    private UnixLauncher() {
    }

    public static void start(String mainClassName, String mode, String id, Properties settings, String[] args) {
        System.out.println("main class: " + mainClassName);
        System.out.println("method: " + mode);
        System.out.println("id: " + id);
        new TreeMap<>(settings).forEach((key, value) -> System.out.println("property " + key + " = " + value));
        for (String arg : args) {
            System.out.println("argument: " + arg);
        }
        System.getProperties().stringPropertyNames().stream().filter(name -> name.startsWith("install4j.")).sorted()
                .forEach(name -> System.out.println("system property " + name + " = " + System.getProperty(name)));
    }
}
