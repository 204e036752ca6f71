package com.me.devicemanagement.onpremise.tools.backuprestore.util;

import com.me.devicemanagement.onpremise.tools.backuprestore.handler.Informable;
import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import java.io.File;
import java.io.IOException;

public class CompressUtil {

    private Informable informable;
    private String password;

    public CompressUtil(Informable informable, String password) {
        this.informable = informable;
        this.password = password;
    }

    /**
     * Extracts every entry of the zip archive under folder into destination, keeping its relative
     * path. Returns false when the archive holds nothing under folder.
     */
    public boolean decompress(String archive, String folder, String destination) throws IOException {
        // Zip entry names use forward slashes, so rocks\data on Windows becomes rocks/data/. The
        // trailing slash keeps rocks/data from matching rocks/data-old.
        String prefix = folder.replace(File.separatorChar, '/') + "/";
        boolean found = false;
        try (ZipFile zipFile = new ZipFile(archive, password == null ? null : password.toCharArray())) {
            for (FileHeader header : zipFile.getFileHeaders()) {
                if (header.getFileName().startsWith(prefix)) {
                    // An entry that fails its check throws and ends the loop. Entries extracted
                    // before it stay in destination.
                    zipFile.extractFile(header, destination);
                    found = true;
                }
            }
        }
        return found;
    }
}
