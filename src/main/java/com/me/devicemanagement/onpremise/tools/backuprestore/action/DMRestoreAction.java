package com.me.devicemanagement.onpremise.tools.backuprestore.action;

/**
 * Static: assign it before each restore, as the example and the tests do.
 */
public class DMRestoreAction {

    /**
     * The backup archive a restore reads.
     */
    public static String sourceFile;
}
