/*
 * Downloads a zip archive through a Retrofit call and unpacks its entries into the places
 * described by a list of ZipFileNode targets. download runs the blocking call, streams the body
 * into a uniquely named temp zip in the app's files folder, then hands it to extractAll, which
 * starts one asynchronous extraction per matching entry and waits for them all. Progress goes to
 * the optional listener on one 0 to 100 scale: about the first third comes from downloaded bytes
 * and the rest from extraction deltas. cancel sets a volatile flag that stops the byte copy
 * between reads.
 */
package com.welnemex.util.zip;

import android.content.Context;

import com.welnemex.util.CancelableTask;
import com.welnemex.util.ProgressListener;
import com.welnemex.util.ThreadMarshaller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import java8.util.concurrent.CompletableFuture;
import java8.util.concurrent.CompletionException;

import javax.annotation.Nullable;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class ZipFileDownloadTask implements CancelableTask {

    // Share of the overall progress taken by the download; extraction reports the rest.
    private static float downloadWeight = 0.33f;
    private final Context context;
    private final Call<ResponseBody> call;
    private final List<ZipFileNode> nodes;
    @Nullable
    private final ProgressListener listener;
    /**
     * Written by cancel from another thread and read inside the copy loop; volatile makes that
     * write visible there.
     */
    private volatile boolean cancelled = false;

    public ZipFileDownloadTask(
        Context context,
        Call<ResponseBody> call,
        List<ZipFileNode> nodes,
        @Nullable ProgressListener listener
    ) {
        this.context = context;
        this.call = call;
        this.nodes = nodes;
        this.listener = listener;
    }

    /**
     * Returns the temp file, which extractAll later deletes. Example: 50 of 100 bytes gives p =
     * 50, scaled by 0.33 to 16.5, which rounds to 17.
     */
    private File downloadBodyToTempZip(Context context, ResponseBody body) throws IOException {
        // A random name keeps concurrent downloads from writing the same file.
        File output = new File(context.getFilesDir(), UUID.randomUUID() + ".zip");

        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(output)) {
            byte[] byteBuffer = new byte[8096];
            long downloaded = 0;
            long contentLength = body.contentLength();
            long prevProgress = -1;

            while (true) {
                int read = in.read(byteBuffer);
                if (read == -1) break;

                // Checked after a successful read, so that read's bytes are dropped and the file
                // keeps what was written so far.
                if (cancelled) break;

                out.write(byteBuffer, 0, read);

                // An unknown length (-1, as for a chunked body) reports no download progress.
                if (listener != null && contentLength > 0) {
                    downloaded += read;
                    int p = (int) Math.round(downloaded * 1.0 / contentLength * 100.0);
                    int progress = Math.round(downloadWeight * p);

                    // Only a change in the whole-number value is dispatched, so a large body does
                    // not flood the listener with repeats.
                    if (progress != prevProgress) {
                        ThreadMarshaller.dispatch(() -> reportDownloadProgress(progress));
                        prevProgress = progress;
                    }
                }
            }

            out.flush();
        } catch (IOException ex) {
            // Every IOException becomes the shared downloadFailure; the partial file is removed.
            output.delete();
            throw ZipErrors.downloadFailure;
        }

        return output;
    }

    private void reportDownloadProgress(int progress) {
        listener.onProgress(progress);
    }

    /**
     * The local listener wraps the field: each node reports per-entry deltas, and
     * reportExtractProgress adds them to one shared counter.
     */
    private void extractAll(File zfile, List<ZipFileNode> nodes) throws IOException {

        List<CompletableFuture<?>> taskList = new ArrayList<>();

        try (ZipFile zip = new ZipFile(zfile)) {
            ProgressListener listener = null;

            if (this.listener != null) {
                // Progress kept in hundredths of a percent, starting after the download share.
                AtomicInteger progress = new AtomicInteger(Math.round(10000 * downloadWeight));
                // Every node shares this one counter, so deltas from all entries accumulate on top
                // of the download share.
                listener = p -> reportExtractProgress(progress, p);
            }

            Enumeration<? extends ZipEntry> entries = zip.entries();

            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();

                // Entries that no node claims are skipped.
                ZipFileNode target = ZipFileNode.find(nodes, entry);

                // Folders are made as the entries inside them are extracted.
                if (target == null || entry.isDirectory()) continue;

                taskList.add(target.extractAsync(zip, entry, listener));
            }

            // Waits for every entry to finish, even after one fails, before the try closes the zip
            // and the temp file is deleted. A failed entry fails the whole extraction.
            CompletableFuture.allOf(taskList.toArray(new CompletableFuture<?>[0])).join();
        } catch (IOException | CompletionException io) {
            // A failure opening the zip, or any entry's failure that join wraps in
            // CompletionException, becomes the shared decompressFailure.
            throw ZipErrors.decompressFailure;
        } finally {
            zfile.delete();
        }

    }

    // Synchronized, so entries extracted in parallel hand on their values in the order counted.
    private synchronized void reportExtractProgress(AtomicInteger progress, int p) {
        // A delta is turned into hundredths and scaled by the remaining share: deltas of 1 add 67
        // each, so 3300 plus 100 of them reaches 10000, and the integer division gives 100.
        int hundredths = progress.addAndGet(Math.round(p * 100 * 0.6667f));
        int percentage = hundredths / 100;

        listener.onProgress(percentage);
    }

    @Override
    public void cancel() {
        this.cancelled = true;
    }

    /**
     * call.execute blocks until the response arrives, and the extraction is also waited on before
     * this returns.
     */
    public void download() throws IOException {
        Response<ResponseBody> response = null;

        try {
            response = call.execute();

            if (!response.isSuccessful()) {
                throw new IOException("download failed");
            }
        } catch (IOException ex) {
            // A null response means execute itself failed and maps to serverUnreachable; a
            // response that came back unsuccessful maps to fileNotFound.
            if (response == null) throw ZipErrors.serverUnreachable;
            else if (!response.isSuccessful()) throw ZipErrors.fileNotFound;
        }

        ResponseBody body = response.body();

        try {
            if (body != null) {
                File outputFile = downloadBodyToTempZip(context, body);
                extractAll(outputFile, nodes);
            } else {
                // A successful response with no body fails with a plain IOException, not one of
                // the shared ZipErrors.
                throw new IOException("download failed");
            }
        } finally {
            // The body is closed whether the copy and extraction succeeded or failed.
            if (body != null) {
                body.close();
            }
        }
    }

    @Override
    public boolean isRunning() {
        // Reports true until cancel is called; finishing the download does not change it.
        return !this.cancelled;
    }
}
