/*
 * File helpers for the ads' cached media. delete removes a file when it exists and logs who asked
 * (caller) under the given log tag; a null path does nothing.
 */
package com.seltevel.tools.utils;

import com.seltevel.utils.Logger;

import java.io.File;

public class FileUtils {
    public static void delete(String path, String caller, String tag) {
        if (path == null)
            return;
        File file = new File(path);
        if (file.exists()) {
            boolean deleted = file.delete();
            Logger.d(tag, caller + " " + (deleted ? "deleted " : "couldn't delete ") + path);
        }
    }
}
