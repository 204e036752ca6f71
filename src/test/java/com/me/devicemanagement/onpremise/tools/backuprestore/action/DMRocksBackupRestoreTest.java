/*
 * Runs DMRocksBackupRestore against real folders under a temporary server.home, covering backup
 * registration, restore from plain and AES archives, store recovery from RocksDB backups, revert,
 * and choosing the newest backup folder. Each test points server.home at its own temp folder and
 * clears the static backup list first, because both are process-wide state. Archives are zipped
 * from a rocks tree under work and reach the restore through the static
 * DMRestoreAction.sourceFile. A restore is expected to move the live folders aside with the suffix
 * so a revert can bring them back.
 */
package com.me.devicemanagement.onpremise.tools.backuprestore.action;

import com.me.devicemanagement.onpremise.tools.backuprestore.handler.Informable;
import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.rocksdb.BackupEngine;
import org.rocksdb.BackupEngineOptions;
import org.rocksdb.Env;
import org.rocksdb.Options;
import org.rocksdb.RocksDB;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

class DMRocksBackupRestoreTest {

    @TempDir
    Path home;
    @TempDir
    Path work;

    @BeforeEach
    void setUp() {
        System.setProperty("server.home", home.toString());
        // The list is static and shared by every instance, so entries left by an earlier test
        // would break the emptiness check here.
        DMBackupAction.backupList.clear();
    }

    @AfterEach
    void tearDown() {
        // DMBackupPasswordHandler returns this property as the archive password, so if it stayed
        // set, later tests would open their unencrypted archives with an old password.
        System.clearProperty("backup.password");
    }

    private DMRocksBackupRestore rocks() {
        // Informable declares no members, so an empty anonymous class is enough.
        return new DMRocksBackupRestore(new Informable() { });
    }

    private static Path write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        // The returned path lets a caller pass the written file on, as the damaged zip entry does.
        return Files.writeString(file, text);
    }

    /** Zips the folder rocks under work into work/backup.zip as DMRestoreAction.sourceFile. */
    private void archive(String password) throws Exception {
        ZipParameters params = new ZipParameters();
        if (password != null) {
            params.setEncryptFiles(true);
            params.setEncryptionMethod(EncryptionMethod.AES);
        }
        File zip = work.resolve("backup.zip").toFile();
        try (ZipFile zipFile = new ZipFile(zip, password == null ? null : password.toCharArray())) {
            // Entries are stored as "rocks/...", the prefix CompressUtil.decompress matches once
            // separators become '/'.
            zipFile.addFolder(work.resolve("rocks").toFile(), params);
        }
        DMRestoreAction.sourceFile = zip.getPath();
    }

    private void liveFolders() throws Exception {
        // Known text in the live folders tells them apart from restored files after restore and
        // revert.
        write(home.resolve("rocks/data/live.txt"), "live data");
        write(home.resolve("rocks/backups/1/live.txt"), "live backup");
    }

    @Test
    void registersBothFoldersAndFailsWithDisplayNameWhenDataFolderIsMissing() throws Exception {
        write(home.resolve("conf/general_properties.conf"), "displayname=Test Server\n");
        // rocks/data does not exist yet, so backupRocks is expected to throw with the configured
        // displayname in its message and to register nothing.
        Exception missing = assertThrows(Exception.class, rocks()::backupRocks);
        assertTrue(missing.getMessage().contains("Test Server"), missing.getMessage());
        assertTrue(DMBackupAction.backupList.isEmpty());

        liveFolders();
        rocks().backupRocks();
        // Key 3001 is expected to be the data folder and 3002 the backups folder, with 3002
        // checked to hold exactly four properties.
        Properties data = DMBackupAction.backupList.get(3001);
        assertEquals("rocks" + File.separator + "data", data.getProperty("file_path"));
        assertEquals("false", data.getProperty("ignore_error"));
        assertEquals("copy", data.getProperty("backup_type"));
        assertEquals("1", data.getProperty("file_type"));
        assertEquals("rocks" + File.separator + "backups", DMBackupAction.backupList.get(3002).getProperty("file_path"));
        assertEquals(4, DMBackupAction.backupList.get(3002).size());
    }

    @Test
    void restoresFromPasswordProtectedArchiveAndRevertBringsOriginalsBack() throws Exception {
        liveFolders();
        write(work.resolve("rocks/data/s1/x"), "restored data");
        write(work.resolve("rocks/backups/2/s1/y"), "restored backup");
        archive("secret");
        System.setProperty("backup.password", "secret");

        DMRocksBackupRestore rocks = rocks();
        rocks.doRocksRestore("old");
        assertEquals("restored data", Files.readString(home.resolve("rocks/data/s1/x")));
        assertEquals("restored backup", Files.readString(home.resolve("rocks/backups/2/s1/y")));
        // The old folders are expected beside the new ones, named after the folder, a hyphen and
        // the suffix passed in.
        assertEquals("live data", Files.readString(home.resolve("rocks/data-old/live.txt")));
        assertEquals("live backup", Files.readString(home.resolve("rocks/backups-old/1/live.txt")));

        // Revert is expected to return true, put the -old folders back under their names and
        // remove what the restore extracted.
        assertTrue(rocks.doRocksRevert("old"));
        assertEquals("live data", Files.readString(home.resolve("rocks/data/live.txt")));
        assertEquals("live backup", Files.readString(home.resolve("rocks/backups/1/live.txt")));
        assertFalse(Files.exists(home.resolve("rocks/data/s1")));
        assertFalse(Files.exists(home.resolve("rocks/data-old")));
    }

    @Test
    void restoresStoresFromLatestRocksBackupWhenArchiveDataIsMissingOrDamaged() throws Exception {
        for (String storeName : new String[]{"store1", "store2"}) {
            // Each store gets its own BackupEngine folder inside one backup set, matching the
            // backupDirectory/storeName layout RocksDBManager.restoreDB reads.
            Path engineFolder = Files.createDirectories(work.resolve("rocks/backups/20261212/" + storeName));
            try (Options options = new Options().setCreateIfMissing(true);
                 RocksDB db = RocksDB.open(options, work.resolve("db-" + storeName).toString());
                 BackupEngineOptions engineOptions = new BackupEngineOptions(engineFolder.toString());
                 BackupEngine engine = BackupEngine.open(Env.getDefault(), engineOptions)) {
                db.put("key".getBytes(), storeName.getBytes());
                // The true flag flushes the memtable first, so the put is in the backed-up files.
                engine.createNewBackup(db, true);
            }
        }
        // The archive's store1 data is damaged: its first file extracts, the one after it fails its check
        write(work.resolve("rocks/data/store1/a"), "partial");
        archive(null);
        ZipParameters stored = new ZipParameters();
        // STORE keeps the text uncompressed, so it can be found and altered byte by byte.
        stored.setCompressionMethod(CompressionMethod.STORE);
        stored.setFileNameInZip("rocks/data/store1/b");
        try (ZipFile zipFile = new ZipFile(DMRestoreAction.sourceFile)) {
            zipFile.addFile(write(work.resolve("b"), "damaged").toFile(), stored);
        }
        byte[] zip = Files.readAllBytes(work.resolve("backup.zip"));
        // ISO-8859-1 maps each byte to one char, so the string index is the byte offset; changing
        // 'd' to 'D' leaves the entry's recorded CRC stale.
        zip[new String(zip, StandardCharsets.ISO_8859_1).indexOf("damaged")] = 'D';
        Files.write(work.resolve("backup.zip"), zip);
        liveFolders();

        rocks().doRocksRestore("old");
        // store2 has no data in the archive and store1's is damaged, so each key reading back its
        // own store name shows the data came from the latest RocksDB backup.
        for (String storeName : new String[]{"store1", "store2"}) {
            try (RocksDB db = RocksDB.openReadOnly(home.resolve("rocks/data/" + storeName).toString())) {
                assertArrayEquals(storeName.getBytes(), db.get("key".getBytes()));
            }
        }
    }

    @Test
    void failsWhenArchiveHoldsNothingToRestoreAndRevertBringsOriginalsBack() throws Exception {
        liveFolders();
        // Nothing lies under rocks/data or rocks/backups in this archive, so the restore is
        // expected to throw.
        write(work.resolve("rocks/other.txt"), "nothing");
        archive(null);
        DMRocksBackupRestore rocks = rocks();
        assertThrows(Exception.class, () -> rocks.doRocksRestore("old"));
        // Revert is expected to succeed even after a failed restore.
        assertTrue(rocks.doRocksRevert("old"));
        assertEquals("live data", Files.readString(home.resolve("rocks/data/live.txt")));
        assertEquals("live backup", Files.readString(home.resolve("rocks/backups/1/live.txt")));

        // The newest entry under rocks/backups is a plain file, so no store can be restored
        write(work.resolve("rocks/backups/notes.txt"), "not a backup");
        archive(null);
        assertThrows(Exception.class, () -> rocks.doRocksRestore("old"));
    }

    @Test
    void latestBackupFolderIsNewestByModificationTime() throws Exception {
        // With no rocks/backups folder under home, null is expected.
        assertNull(rocks().getLatestBackupFolder());
        Path backups = home.resolve("rocks/backups");
        // Creating the folders out of order means the last one made, b200000, is not the newest.
        // The times are milliseconds since the epoch, and the canonical path is the expected form.
        for (long time : new long[]{300_000, 100_000, 200_000}) {
            Files.createDirectories(backups.resolve("b" + time)).toFile().setLastModified(time);
        }
        assertEquals(backups.resolve("b300000").toFile().getCanonicalPath(), rocks().getLatestBackupFolder());
    }
}
