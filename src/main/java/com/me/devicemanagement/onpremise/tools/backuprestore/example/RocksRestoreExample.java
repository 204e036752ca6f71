/*
 * Registers the Rocks folders of server.home for backup and prints the resulting list. It then
 * restores from the archive named by the first argument, and on any exception reports the message
 * and tries a revert with the same suffix "old".
 */
package com.me.devicemanagement.onpremise.tools.backuprestore.example;

import com.me.devicemanagement.onpremise.tools.backuprestore.action.DMBackupAction;
import com.me.devicemanagement.onpremise.tools.backuprestore.action.DMRestoreAction;
import com.me.devicemanagement.onpremise.tools.backuprestore.action.DMRocksBackupRestore;
import com.me.devicemanagement.onpremise.tools.backuprestore.handler.Informable;

/**
 * Registers the Rocks DB folders of -Dserver.home for a backup, then restores them from the archive
 * given as argument, reverting on failure.
 */
public class RocksRestoreExample {

    public static void main(String[] args) throws Exception {
        DMRocksBackupRestore rocksBackupRestore = new DMRocksBackupRestore(new Informable() { });
        rocksBackupRestore.backupRocks();
        System.out.println("Backup list: " + DMBackupAction.backupList);
        // Set before the restore, since a restore reads its archive from this static field; with
        // no argument this line throws ArrayIndexOutOfBoundsException.
        DMRestoreAction.sourceFile = args[0];
        try {
            rocksBackupRestore.doRocksRestore("old");
            System.out.println("Restore succeeded");
        } catch (Exception e) {
            System.out.println("Restore failed: " + e.getMessage());
            System.out.println("Revert returned: " + rocksBackupRestore.doRocksRevert("old"));
        }
    }
}
