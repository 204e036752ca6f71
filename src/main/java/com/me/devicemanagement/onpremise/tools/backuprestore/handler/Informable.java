package com.me.devicemanagement.onpremise.tools.backuprestore.handler;

/**
 * Handed to the backup and restore classes and on to CompressUtil. None of them calls a member of it yet.
 */
public interface Informable {
}
