package com.zendeno.agent.triggers.actions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class Util {
    /**
     * The file name with the suffix appended when it does not end with it. With number, a running
     * number goes before the suffix: the first of name_1, name_2, ... that does not exist yet.
     */
    static String getSnapshotFilename(String fileName, String suffix, boolean number) {
        if (fileName.endsWith(suffix))
            fileName = fileName.substring(0, fileName.length() - suffix.length());
        if (!number)
            return fileName + suffix;
        int i = 1;
        while (new File(fileName + "_" + i + suffix).exists())
            i++;
        return fileName + "_" + i + suffix;
    }

    static void pumpStream(InputStream in, OutputStream out) throws IOException {
        in.transferTo(out);
    }
}
