/*
 * Holds the Rocks data and backups folder paths, relative to server.home, joined with the
 * platform's file separator.
 */
package com.me.devicemanagement.onpremise.tools.backuprestore.util;

import java.io.File;

/**
 * Folders relative to server.home.
 */
public class BackupRestoreContants {

    public static final String ROCKS_DATA_FOLDER_LOC = "rocks" + File.separator + "data";
    public static final String ROCKS_BACKUP_FOLDER_LOC = "rocks" + File.separator + "backups";
}
