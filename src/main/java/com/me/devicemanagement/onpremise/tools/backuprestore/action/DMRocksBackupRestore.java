/*
 * Backs up and restores the RocksDB data and backups folders under the server home directory, as
 * one step of a larger backup and restore flow. For backup, it checks that both folders exist and
 * registers each one as a copy entry in the static list DMBackupAction.backupList, under keys 3001
 * and 3002. For restore, doRocksRestore first renames each existing live folder aside with a
 * caller-given suffix. It then extracts that folder from the archive named by
 * DMRestoreAction.sourceFile. If the data extraction fails, it falls back to restoring each store
 * through RocksDBManager. doRocksRevert uses the same suffix to put the renamed folders back, so
 * both calls must receive the same suffix.
 */
package com.me.devicemanagement.onpremise.tools.backuprestore.action;

import com.me.devicemanagement.onpremise.tools.backuprestore.handler.Informable;
import com.me.devicemanagement.onpremise.tools.backuprestore.util.BackupRestoreContants;
import com.me.devicemanagement.onpremise.tools.backuprestore.util.BackupRestoreUtil;
import com.me.devicemanagement.onpremise.tools.backuprestore.util.CompressUtil;
import com.me.devicemanagement.onpremise.tools.backuprestore.util.DMBackupPasswordHandler;
import com.me.devicemanagement.onpremise.tools.backuprestore.util.FileUtil;
import com.zoho.toolkit.rocksdb.RocksDBManager;

import java.io.File;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DMRocksBackupRestore {

    /**
     * Passed to every CompressUtil this class creates; serverHome is read once, at construction,
     * and is the root for all extraction and renaming.
     */
    private Informable informable;
    private String serverHome;
    private static final Logger LOGGER = Logger.getLogger("ScheduleDBBackup");

    public DMRocksBackupRestore(Informable informable) {
        this.informable = informable;
        this.serverHome = System.getProperty("server.home");
    }

    /**
     * Throws error code -13, carrying the product display name, when the data folder is missing,
     * so nothing is added for a folder that is not there. Because put replaces an existing key,
     * calling this twice still leaves only one 3001 entry.
     */
    public void includeRocksDataFolder(HashMap<Integer, Properties> backupList) throws Exception {
        LOGGER.log(Level.INFO, "Going to add Rocks DB data folder Pre-check list");
        Properties rocksProps = new Properties();
        String serverHome = System.getProperty("server.home");
        File dataPath = new File(serverHome, BackupRestoreContants.ROCKS_DATA_FOLDER_LOC);
        if (!dataPath.exists()) {
            LOGGER.log(Level.SEVERE, "Rocks DB data folder {0} does not exist, going to throw file missing exception...", new Object[]{BackupRestoreContants.ROCKS_DATA_FOLDER_LOC});
            BackupRestoreUtil backupRestoreUtil = new BackupRestoreUtil();
            String displayName = backupRestoreUtil.getValueFromGenProps("displayname");
            throw BackupRestoreUtil.createException(-13, new Object[]{displayName}, null);
        }
        rocksProps.setProperty("ignore_error", "false");
        rocksProps.setProperty("backup_type", "copy");
        rocksProps.setProperty("file_path", BackupRestoreContants.ROCKS_DATA_FOLDER_LOC);
        rocksProps.setProperty("file_type", "1");
        backupList.put(3001, rocksProps);
        LOGGER.log(Level.INFO, "Rocks data folder is added in Pre-check list");
    }

    /**
     * Same check and entry shape as includeRocksDataFolder, but for the backups folder and under
     * key 3002.
     */
    public void includeRocksBackupFolder(HashMap<Integer, Properties> backupList) throws Exception {
        LOGGER.log(Level.INFO, "Going to add Rocks DB backup folder Pre-check list");
        Properties rocksProps = new Properties();
        String serverHome = System.getProperty("server.home");
        File backupPath = new File(serverHome, BackupRestoreContants.ROCKS_BACKUP_FOLDER_LOC);
        if (!backupPath.exists()) {
            LOGGER.log(Level.SEVERE, "Rocks DB backups folder {0} does not exist, going to throw file missing exception...", new Object[]{BackupRestoreContants.ROCKS_BACKUP_FOLDER_LOC});
            BackupRestoreUtil backupRestoreUtil = new BackupRestoreUtil();
            String displayName = backupRestoreUtil.getValueFromGenProps("displayname");
            throw BackupRestoreUtil.createException(-13, new Object[]{displayName}, null);
        }
        rocksProps.setProperty("ignore_error", "false");
        rocksProps.setProperty("backup_type", "copy");
        rocksProps.setProperty("file_path", BackupRestoreContants.ROCKS_BACKUP_FOLDER_LOC);
        rocksProps.setProperty("file_type", "1");
        backupList.put(3002, rocksProps);
        LOGGER.log(Level.INFO, "Rocks DB backups folder is added in Pre-check list");
    }

    /**
     * The data folder is registered first, so a missing data folder throws before the backups
     * folder is checked and leaves neither entry added. The entries are written into the shared
     * static list, so this must run before that list is consumed.
     */
    public void backupRocks() throws Exception {
        LOGGER.log(Level.INFO, "########## Starting Rocks DB data copy backup ##########");
        includeRocksDataFolder(DMBackupAction.backupList);
        includeRocksBackupFolder(DMBackupAction.backupList);
        LOGGER.log(Level.INFO, "########## Copy backup completed. Rocks DB data and backups folders entry are added in compression list ##########");
    }

    /**
     * Returns true when the archive extraction succeeds, or when the fallback gets through every
     * entry of the newest backup folder. A false decompress result is turned into an exception so
     * that it reaches the same fallback as any thrown failure.
     */
    private boolean restoreRocksData() {
        boolean restoreStatus = Boolean.FALSE;
        try {
            CompressUtil compressUtil = new CompressUtil(informable, DMBackupPasswordHandler.getInstance().getPassword(Boolean.FALSE));
            boolean decompressStatus = compressUtil.decompress(DMRestoreAction.sourceFile, BackupRestoreContants.ROCKS_DATA_FOLDER_LOC, serverHome);
            if (!decompressStatus) {
                throw new Exception("Unable to decompress Rocks DB data folder" + BackupRestoreContants.ROCKS_DATA_FOLDER_LOC);
            }
            LOGGER.log(Level.INFO, "Rocks DB data folder decompressed successfully");
            restoreStatus = Boolean.TRUE;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in restoreRocksData: ", ex);

            //do conventional rocks restore
            try {
                // If no backup folder is found this is null, and new File(null) throws
                // NullPointerException; the inner catch below then logs it and the method returns
                // false.
                String backupDirectory = getLatestBackupFolder();
                String newDataDirectory = getBaseSourceDirectory();

                final File[] storeNames = new File(backupDirectory).listFiles();
                // When listFiles returns null, as for a plain file, no store is restored and the
                // fallback reports failure.
                if (storeNames != null) {
                    for (final File store : storeNames) {

                        // For example, with newDataDirectory /srv/rocks/data and a store folder
                        // named s1, this gives /srv/rocks/data/s1.
                        String storeDataDirectory = newDataDirectory + File.separator + store.getName();

                        if (store.isDirectory()) {
                            File storeDataDirFile = new File(storeDataDirectory);
                            boolean deleteStoreDataDirFile = Boolean.TRUE;
                            if (storeDataDirFile.exists()) {
                                // The store directory is deleted with everything in it. If that
                                // fails, the store is skipped with a warning.
                                deleteStoreDataDirFile = FileUtil.deleteFileOrFolder(storeDataDirFile);
                            }
                            // Restore only once no existing store data is left in place
                            if (deleteStoreDataDirFile) {
                                // Each store is restored on its own. An exception from one store
                                // ends the loop in the inner catch and leaves restoreStatus false,
                                // while the stores already restored stay in place.
                                RocksDBManager.getInstance().restoreDB(store.getName(), Paths.get(backupDirectory), Paths.get(newDataDirectory));
                            } else {
                                LOGGER.log(Level.WARNING, "Deletion of rocks store file failed: {0} ", new Object[]{storeDataDirFile.getName()});
                            }
                        } else {
                            // Any plain file among the backup entries ends the whole fallback with
                            // false; stores processed before it remain restored.
                            LOGGER.log(Level.INFO, "Invalid path for backupDirectory {0} or newDataDirectory {1}. Failed to restore Rocks DB ", new Object[]{backupDirectory, newDataDirectory});
                            return Boolean.FALSE;
                        }
                    }
                }
                // This is true even when the folder was empty or when some stores were skipped
                // because their old data could not be deleted.
                restoreStatus = storeNames != null;
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception in Conventional Rocks DB restore: ", e);
            }
        }
        return restoreStatus;
    }

    /**
     * Unlike restoreRocksData, there is no fallback here: any extraction failure or exception
     * simply returns false.
     */
    private boolean restoreRocksBackups() {
        boolean restoreStatus = Boolean.FALSE;
        try {
            CompressUtil compressUtil = new CompressUtil(informable, DMBackupPasswordHandler.getInstance().getPassword(Boolean.FALSE));
            boolean decompressStatus = compressUtil.decompress(DMRestoreAction.sourceFile, BackupRestoreContants.ROCKS_BACKUP_FOLDER_LOC, serverHome);
            if (!decompressStatus) {
                throw new Exception("Unable to decompress Rocks DB backups folder " + BackupRestoreContants.ROCKS_BACKUP_FOLDER_LOC);
            }
            LOGGER.log(Level.INFO, "Rocks DB backups folder decompressed successfully");
            restoreStatus = Boolean.TRUE;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in restoreRocksBackups: ", ex);
        }
        return restoreStatus;
    }

    /**
     * The return value reflects only the data folder. The result for the backups folder is logged
     * and not returned. When no saved data copy exists, the live data folder is deleted and false
     * is returned.
     */
    public boolean doRocksRevert(String tempSuffix) {
        File dataFolder = new File(serverHome, BackupRestoreContants.ROCKS_DATA_FOLDER_LOC);
        File backupFolder = new File(serverHome, BackupRestoreContants.ROCKS_BACKUP_FOLDER_LOC);

        // For example, a tempSuffix of bak gives the absolute data path followed by -bak; it must
        // match the suffix given to doRocksRestore.
        String tempDataFolderPath = dataFolder.getAbsolutePath() + "-" + tempSuffix;
        String tempBackupFolderPath = backupFolder.getAbsolutePath() + "-" + tempSuffix;

        LOGGER.log(Level.INFO, "Reverting Rocks DB restore ..");

        // If the saved copy exists, it replaces whatever live folder is there. If there is no
        // saved copy, the folder did not exist before the restore, so whatever the restore
        // created is deleted.
        if (FileUtil.isFileExists(tempBackupFolderPath)) {
            FileUtil.deleteFileOrFolder(backupFolder);
            boolean backupCopySuccess = FileUtil.renameFolder(tempBackupFolderPath, backupFolder.getAbsolutePath());
            LOGGER.log(Level.INFO, "Revert operation status for Rocks DB backups folder: {0}", new Object[]{backupCopySuccess});
        } else {
            FileUtil.deleteFileOrFolder(backupFolder);
        }

        if (FileUtil.isFileExists(tempDataFolderPath)) {
            FileUtil.deleteFileOrFolder(dataFolder);
            boolean dataCopySuccess = FileUtil.renameFolder(tempDataFolderPath, dataFolder.getAbsolutePath());
            LOGGER.log(Level.INFO, "Revert operation status for Rocks DB data folder: {0}", new Object[]{dataCopySuccess});
            return dataCopySuccess;
        } else {
            FileUtil.deleteFileOrFolder(dataFolder);
        }
        return Boolean.FALSE;
    }

    /**
     * Backups are restored before data. A failed backups restore only logs a warning, but a failed
     * data restore throws. Folders already renamed aside keep their temporary names after a
     * failure, so the caller can hand the same suffix to doRocksRevert.
     */
    public void doRocksRestore(String tempSuffix) throws Exception {
        boolean restoreDataSuccess = Boolean.FALSE;
        boolean restoreBackupSuccess = Boolean.FALSE;

        File dataFolder = new File(serverHome, BackupRestoreContants.ROCKS_DATA_FOLDER_LOC);
        File backupFolder = new File(serverHome, BackupRestoreContants.ROCKS_BACKUP_FOLDER_LOC);

        String tempDataFolderPath = dataFolder.getAbsolutePath() + "-" + tempSuffix;
        String tempBackupFolderPath = backupFolder.getAbsolutePath() + "-" + tempSuffix;
        try {
            if (backupFolder.exists()) {
                // The live folder is moved rather than copied, and if that move fails the restore
                // stops before anything is extracted over it.
                boolean backupCopySuccess = FileUtil.renameFolder(backupFolder.getAbsolutePath(), tempBackupFolderPath);
                if (!backupCopySuccess) {
                    throw new Exception("Rocks DB backups folder copy failed. Hence, cannot proceed with the restore process ...");
                }
                if (restoreRocksBackups()) {
                    restoreBackupSuccess = Boolean.TRUE;
                    LOGGER.log(Level.INFO, "Rocks DB backups folder copy is successful");
                }
            } else if (restoreRocksBackups()) {
                restoreBackupSuccess = Boolean.TRUE;
                LOGGER.log(Level.INFO, "Rocks DB backups folder copy is successful");
            }

            if (!restoreBackupSuccess) {
                LOGGER.log(Level.WARNING, "Rocks DB backups restore failed !!!");
            }

            if (dataFolder.exists()) {
                boolean dataCopySuccess = FileUtil.renameFolder(dataFolder.getAbsolutePath(), tempDataFolderPath);
                if (!dataCopySuccess) {
                    throw new Exception("Rocks DB data folder copy failed. Hence, cannot proceed with the restore process ...");
                }
                if (restoreRocksData()) {
                    restoreDataSuccess = Boolean.TRUE;
                    LOGGER.log(Level.INFO, "Rocks DB data folder copy is successful");
                }
            } else if (restoreRocksData()) {
                restoreDataSuccess = Boolean.TRUE;
                LOGGER.log(Level.INFO, "Rocks DB data folder copy is successful");
            }

            if (!restoreDataSuccess) {
                throw new Exception("Rocks DB restore failure");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in doRocksRestore: ", e);
            // Rethrown after logging so that the caller sees the failure and can decide to revert.
            throw e;
        }
    }

    /**
     * Entries are sorted newest first by lastModified, and plain files are included as well as
     * directories. For example, entries with times 100, 300 and 200 sort to 300, 200, 100, and the
     * entry at 300 is returned. The sort is stable, so entries with equal times keep their
     * listFiles order. Returns null when the base path is not a directory, when it is empty, or on
     * an exception.
     */
    public String getLatestBackupFolder() {
        try {
            String baseBackupDirectory = getBaseBackupDirectory();
            File baseBackupDir = new File(baseBackupDirectory);

            if (!baseBackupDir.isDirectory()) {
                return null;
            }

            File[] files = baseBackupDir.listFiles();
            if (files != null && files.length > 0) {
                Arrays.sort(files, (o1, o2) -> Long.compare(o2.lastModified(), o1.lastModified()));
                return files[0].getAbsolutePath();
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception in getLatestBackupFolder: ", ex);
        }
        return null;
    }

    /**
     * Builds the path from the canonical server.home followed by rocks and backups. If server.home
     * is unset, new File(null) throws NullPointerException, and an IOException can come from
     * getCanonicalPath; either is caught and null is returned.
     */
    public String getBaseBackupDirectory() {
        try {
            return new File(System.getProperty("server.home")).getCanonicalPath() + File.separator + "rocks" + File.separator + "backups";
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception in getBaseBackupDirectory: ", ex);
        }
        return null;
    }

    /**
     * Same construction and null result on failure as getBaseBackupDirectory, but ending in rocks
     * and data.
     */
    public String getBaseSourceDirectory() {
        try {
            return new File(System.getProperty("server.home")).getCanonicalPath() + File.separator + "rocks" + File.separator + "data";
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception in getBaseSourceDirectory: ", ex);
        }
        return null;
    }
}
