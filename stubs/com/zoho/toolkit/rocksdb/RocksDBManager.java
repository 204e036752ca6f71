/*
 * Stand-in for the toolkit's RocksDBManager, which no registry serves: only the members this project
 * calls, restoring through rocksdbjni's BackupEngine.
 */
package com.zoho.toolkit.rocksdb;

import org.rocksdb.BackupEngine;
import org.rocksdb.BackupEngineOptions;
import org.rocksdb.Env;
import org.rocksdb.RestoreOptions;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class RocksDBManager {

    private static final RocksDBManager INSTANCE = new RocksDBManager();

    static {
        RocksDB.loadLibrary();
    }

    public static RocksDBManager getInstance() {
        return INSTANCE;
    }

    /**
     * Restores the latest backup in backupDirectory/storeName into dataDirectory/storeName.
     */
    public void restoreDB(String storeName, Path backupDirectory, Path dataDirectory) throws IOException, RocksDBException {
        String storeDirectory = Files.createDirectories(dataDirectory.resolve(storeName)).toString();
        try (BackupEngineOptions options = new BackupEngineOptions(backupDirectory.resolve(storeName).toString());
             BackupEngine engine = BackupEngine.open(Env.getDefault(), options);
             RestoreOptions restoreOptions = new RestoreOptions(false)) {
            engine.restoreDbFromLatestBackup(storeDirectory, storeDirectory, restoreOptions);
        }
    }
}
