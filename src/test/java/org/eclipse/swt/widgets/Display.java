package org.eclipse.swt.widgets;

/**
 * Plays SWT's display for the weaving test: its sleep method is what the SWT interceptor names.
 */
public class Display {
    public boolean sleep() {
        return true;
    }
}
