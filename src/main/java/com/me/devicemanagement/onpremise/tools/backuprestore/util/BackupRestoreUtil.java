package com.me.devicemanagement.onpremise.tools.backuprestore.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.ResourceBundle;

public class BackupRestoreUtil {

    /**
     * Returns the value of the key in <server.home>/conf/general_properties.conf, or null when the
     * key or the file is absent.
     */
    public String getValueFromGenProps(String key) throws IOException {
        // With server.home unset, the parent is null and the path resolves against the working
        // directory.
        File genProps = new File(System.getProperty("server.home"), "conf" + File.separator + "general_properties.conf");
        Properties props = new Properties();
        if (genProps.isFile()) {
            try (InputStream in = new FileInputStream(genProps)) {
                props.load(in);
            }
        }
        return props.getProperty(key);
    }

    /**
     * Builds the exception for the error code, its message taken from backup_restore_errors.properties
     * and formatted with the args.
     */
    public static Exception createException(int errorCode, Object[] args, Throwable cause) {
        // Throws MissingResourceException when the bundle or the error code's key is absent.
        String pattern = ResourceBundle.getBundle("backup_restore_errors").getString(String.valueOf(errorCode));
        // MessageFormat treats single quotes as escapes, so a pattern needs '' for a literal
        // quote.
        return new Exception(MessageFormat.format(pattern, args), cause);
    }
}
