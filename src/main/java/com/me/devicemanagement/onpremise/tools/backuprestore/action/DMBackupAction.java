package com.me.devicemanagement.onpremise.tools.backuprestore.action;

import java.util.HashMap;
import java.util.Properties;

/**
 * Static, so entries added in one run stay until cleared, as the tests do.
 */
public class DMBackupAction {

    /**
     * The entries to back up, by key.
     */
    public static HashMap<Integer, Properties> backupList = new HashMap<>();
}
