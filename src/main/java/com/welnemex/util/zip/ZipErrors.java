/*
 * Shared IOException instances that let callers tell a failed download, unreachable server,
 * missing remote file or failed extraction apart.
 */
package com.welnemex.util.zip;

import java.io.IOException;

public class ZipErrors {
    public static final IOException downloadFailure = new IOException("failed to download");
    public static final IOException serverUnreachable = new IOException("failed to reach server");
    public static final IOException fileNotFound = new IOException("failed to find remote file");
    public static final IOException decompressFailure = new IOException("failed to decompress file");
}
