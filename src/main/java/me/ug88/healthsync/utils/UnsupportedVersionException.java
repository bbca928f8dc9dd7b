package me.ug88.healthsync.utils;

/**
 * Thrown when the server's version cannot be read or has no matching VersionSupport.
 */
public class UnsupportedVersionException extends Exception {

    public UnsupportedVersionException(String message) {
        super(message);
    }

    public UnsupportedVersionException(String message, Throwable cause) {
        super(message, cause);
    }
}
