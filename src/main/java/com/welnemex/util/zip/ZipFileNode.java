/*
 * Pairs a name filter with a destination and writes matching zip entries there. An empty filter
 * means match-all: each entry goes under destination at its own path, after a canonical-path check
 * that it stays inside. A non-empty filter writes each entry whose name contains it to destination
 * itself. find picks the node for an entry, and extractAsync copies one entry on a background
 * task, reporting progress as percentage deltas of the whole archive's size.
 */
package com.welnemex.util.zip;

import android.text.TextUtils;
import android.util.Log;

import com.welnemex.util.ProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import java8.util.Optional;
import java8.util.concurrent.CompletableFuture;
import java8.util.concurrent.CompletionException;
import java8.util.stream.StreamSupport;

/**
 * Node for a ZipFile node and it's destination
 */
public class ZipFileNode {
    private final String nameFilter;
    private final File destination;
    /**
     * Fixed at construction, so an empty filter switches both targetFor and resolveTarget to
     * path-keeping mode.
     */
    private final boolean matchAll;

    public ZipFileNode(String nameFilter, File destination) {
        this.nameFilter = nameFilter;
        this.destination = destination;
        this.matchAll = TextUtils.isEmpty(nameFilter);
    }

    private File targetFor(ZipEntry entry) {
        if (!matchAll) {
            // With a filter, destination names the output file itself, not a folder.
            return destination;
        }

        return new File(destination, entry.getName());
    }

    private File resolveTarget(ZipEntry entry) throws IOException {
        File target = targetFor(entry);

        if (matchAll) {
            String base = destination.getCanonicalPath();
            // Appending the separator stops a sibling folder whose name merely starts with the
            // destination's name from passing the prefix test.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;

            if (!target.getCanonicalPath().startsWith(prefix)) {
                throw new IOException("zip entry outside of destination: " + entry.getName());
            }
            // An entry inside folders needs them made first.
            target.getParentFile().mkdirs();
        }

        return target;
    }

    private static boolean matches(ZipEntry entry, ZipFileNode node) {
        // An empty filter is contained in every name, so a match-all node matches any entry.
        return entry.getName().contains(node.nameFilter);
    }

    /**
     * A one-node list that extracts the whole archive under destination.
     */
    public static final List<ZipFileNode> all(File destination) {
        return new ArrayList<ZipFileNode>() {{ add(new ZipFileNode("", destination)); }};
    }

    // Entry point for the asynchronous task started in extractAsync.
    private void runExtract(ZipFile zipFile, ZipEntry zipEntry, ProgressListener progress) {
        extract(zipFile, zipEntry, progress);
    }

    /**
     * Returns the first matching node in list order, or null when none matches.
     */
    public static ZipFileNode find(List<ZipFileNode> nodes, ZipEntry entry) {
        Optional<ZipFileNode> match = StreamSupport.stream(nodes).filter(n -> matches(entry, n)).findFirst();

        if (match.isPresent()) return match.get();
        else if (nodes.size() == 1 && TextUtils.isEmpty(nodes.get(0).nameFilter)) return nodes.get(0);

        return null;
    }

    void extract(ZipFile zfile, ZipEntry entry, ProgressListener progress) {
        // Sum of every entry's uncompressed size in the archive; this entry's progress is measured
        // against it, not against its own size.
        int totalSize = 0;

        {
            Enumeration<? extends ZipEntry> entries = zfile.entries();

            while (entries.hasMoreElements()) {
                ZipEntry contained = entries.nextElement();
                totalSize += contained.getSize();
            }
        }

        // resolveTarget runs before the output stream opens, so an entry outside destination fails
        // before any file is created.
        try (InputStream in = zfile.getInputStream(entry); FileOutputStream out = new FileOutputStream(resolveTarget(entry))) {
            byte[] byteBuffer = new byte[8096];
            long total = 0;
            int prevProgress = 0;
            int read = 0;

            while ((read = in.read(byteBuffer)) > 0) {
                out.write(byteBuffer, 0, read);
                total += read;

                if(progress != null) {
                    // Example: in a 1000-byte archive, 250 bytes of this entry give p = 25 and a
                    // delta of 25; the deltas of all entries add up to about 100.
                    int p = (int) Math.round(100 * (total * 1.0 / totalSize));
                    int delta = p - prevProgress;

                    if (p != prevProgress) {
                        progress.onProgress(delta);
                        prevProgress = p;
                    }
                }
            }
        } catch(IOException ex) {
            // The error is logged and fails the future, so the download reports it.
            Log.e("Variable-SDK", "decompression error", ex);
            throw new CompletionException(ex);
        }

    }

    CompletableFuture extractAsync(ZipFile zipFile, ZipEntry zipEntry, ProgressListener progress) {
        // Runs on the library's default async executor; the returned future completes
        // exceptionally when extract throws.
        return CompletableFuture.runAsync(() -> runExtract(zipFile, zipEntry, progress));
    }

}
