/*
 * Sets two install4j system properties, then hands control to UnixLauncher with an application
 * class name, a mode string, an identifier, a Properties object of launcher settings and the
 * unchanged command-line arguments.
 */
package install4j;

import com.install4j.runtime.launcher.UnixLauncher;

import java.util.Properties;

public final class App1547643161Id8629 {
    /**
     * Only static members exist, so the private constructor blocks instantiation.
     */
    private App1547643161Id8629() {
    }

    public static void main(String[] args) {
        // Both properties are set before start is called, so they already exist when it runs.
        System.setProperty("install4j.launcherId", "8629");
        System.setProperty("install4j.swt", "false");
        UnixLauncher.start("com.install4j.runtime.installer.Application", "launch", "aebfb3d8", getProperties(), args);
    }

    // Launcher settings handed to UnixLauncher.start
    private static Properties getProperties() {
        Properties properties = new Properties();
        properties.setProperty("10005", "0");
        properties.setProperty("10011", "1");
        properties.setProperty("102", "0");
        properties.setProperty("104", "0");
        properties.setProperty("106", "1");
        properties.setProperty("125", "1");
        properties.setProperty("148", "0");
        properties.setProperty("158", "0");
        properties.setProperty("162", "1");
        properties.setProperty("164", "1");
        // The only non-numeric key, given as a relative path.
        properties.setProperty("executablePath", ".install4j/bgupdater");
        return properties;
    }
}
