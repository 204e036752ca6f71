package com.me.devicemanagement.onpremise.tools.backuprestore.util;

import java.io.File;

public class FileUtil {

    public static boolean isFileExists(String path) {
        return new File(path).exists();
    }

    /**
     * Deletes a file, or a folder with everything in it. Returns whether it was deleted.
     */
    public static boolean deleteFileOrFolder(File file) {
        // listFiles gives null for a plain file or an unreadable folder, so recursion stops there.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // Child results are ignored; a child left behind makes the folder's own delete
                // return false.
                deleteFileOrFolder(child);
            }
        }
        return file.delete();
    }

    /**
     * Returns whether the folder was moved.
     */
    public static boolean renameFolder(String from, String to) {
        // renameTo can fail when the target exists or lies on another file system.
        return new File(from).renameTo(new File(to));
    }
}
