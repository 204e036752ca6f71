package com.me.devicemanagement.onpremise.tools.backuprestore.util;

public class DMBackupPasswordHandler {

    /**
     * Created eagerly; it has no fields, so all callers share one instance.
     */
    private static final DMBackupPasswordHandler INSTANCE = new DMBackupPasswordHandler();

    public static DMBackupPasswordHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the backup archive's password, given as the system property backup.password, or null
     * for an archive without password. The flag changes nothing here.
     */
    public String getPassword(boolean flag) {
        return System.getProperty("backup.password");
    }
}
