package com.welnemex.search;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welnemex.Configuration;
import com.welnemex.RealmManager;
import com.welnemex.error.NetworkException;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.search.cache.ProductFilterDatabase;
import com.welnemex.util.CancelableTask;
import com.welnemex.util.ProgressListener;
import com.welnemex.util.ThreadMarshaller;
import com.welnemex.util.zip.ZipFileDownloadTask;
import com.welnemex.util.zip.ZipFileNode;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import java8.util.concurrent.CompletableFuture;

/**
 * Product downloader and unpacker.
 */
class ProductDownloader implements CancelableTask {

    @Nullable
    private final OnErrorListener errorListener;
    @Nullable
    private final ProductManager.DownloadListener downloadListener;
    @Nullable
    private ZipFileDownloadTask downloadTask;
    /**
     * Records a cancel that arrives before the zip task exists; download passes it on to the task
     * once created.
     */
    private volatile boolean cancelled = false;
    @NonNull
    private Configuration configuration;

    ProductDownloader(@NonNull Configuration configuration,
                      @Nullable ProductManager.DownloadListener downloadListener,
                      @Nullable OnErrorListener errorListener) {

        this.configuration = configuration;
        this.downloadListener = downloadListener;
        this.errorListener = errorListener;
    }

    /**
     * Maps archive entries by suffix: the ".db" entry goes to the filter database file and the
     * ".realm" entry to the product Realm file.
     */
    @NonNull
    private static List<ZipFileNode> createZipNodes(@NonNull Configuration configuration,
                                                    @Nullable ProgressListener progressListener) {
        List<ZipFileNode> nodes = new ArrayList<>();
        nodes.add(new ZipFileNode(".db",
                        ProductFilterDatabase.getDatabaseFile(configuration)));
        nodes.add(new ZipFileNode(".realm",
                RealmManager.getRealmFile(configuration)));
        return nodes;
    }

    private void dispatchProgress(int progress) {
        if (downloadListener != null) {
            downloadListener.onProgress(progress);
        }
    }

    private static void reportError(@Nullable OnErrorListener errorListener) {
        if (errorListener != null) {
            errorListener.onError(new NetworkException(VariableException.NETWORK_FAILURE,
                    "failed downloading products"));
        }
    }

    /**
     * Runs after both success and failure, so onComplete always follows, with false after a failed
     * download or when the update time cannot be fetched. The Realm is validated before the update
     * time is fetched.
     */
    private void fetchProductsAndFinish(boolean error) {
        RealmManager.validateProductRealm(configuration, true);
        SearchApi.fetchProductsUpdatedAt(configuration.getSessionToken(), configuration.getSubscriptionID(),
                updatedAt -> finishDownload(error, updatedAt), e -> finishDownload(true, null));
    }

    /**
     * Finish download.
     *
     * @param error     if download failed with an error.
     * @param updatedAt product upload time, null when it could not be fetched (then error is true)
     */
    private void finishDownload(boolean error, @Nullable Date updatedAt) {
        // The update time is stored only after success, as epoch milliseconds. The key is prefixed
        // with the package id, so each package keeps its own value.
        if (!error) {
            // Store datetime of successful download.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(configuration.getApplicationContext());
            preferences.edit().putLong(configuration.getPackageId() + "last_product_download",
                    updatedAt.getTime()).apply();
        }

        if (downloadListener != null) {
            System.gc();
            downloadListener.onComplete(!error);
        }
    }

    private Runnable downloadRunnable() {
        return this::download;
    }


    private static Runnable errorRunnable(@Nullable OnErrorListener errorListener) {
        return () -> reportError(errorListener);
    }

    /**
     * Progress from the zip task is handed to ThreadMarshaller, so the listener is called on its
     * dispatch thread and not on the download thread.
     */
    private void reportProgress(int progress) {
        ThreadMarshaller.dispatch(() -> dispatchProgress(progress));
    }

    /**
     * On IOException the error listener is notified first, and the download listener still gets
     * onComplete(false) afterwards.
     */
    private void download() {
        try {
            retrofit2.Call<okhttp3.ResponseBody> productDbCall = SearchApi.downloadProductDb(configuration);
            List<ZipFileNode> zipFileNodes = createZipNodes(configuration, downloadListener);
            downloadTask = new ZipFileDownloadTask(configuration.getApplicationContext(),
                    productDbCall,
                    zipFileNodes,
                    this::reportProgress);
            if (cancelled) downloadTask.cancel();
            downloadTask.download();
            fetchProductsAndFinish(false);
        } catch (IOException e) {
            Log.e("Variable-SDK", "network request failed", e);
            // Notify failure.
            ThreadMarshaller.dispatch(errorRunnable(errorListener));
            fetchProductsAndFinish(true);
        }
    }

    /**
     * Blocks the calling thread until download finishes on the CompletableFuture default
     * executor.
     */
    private void runDownloadAndWait() {
        CompletableFuture.runAsync(downloadRunnable()).join();
    }

    private Runnable blockingRunnable() {
        return this::runDownloadAndWait;
    }

    @SuppressWarnings("UnusedReturnValue")
    @NonNull
    CancelableTask start() {
        new Thread(blockingRunnable(), "Download Manager").start();
        return this;
    }

    @Override
    public void cancel() {
        // Before the zip task exists only the flag is set; download cancels the task it creates.
        if (downloadTask == null) {
            cancelled = true;
            return;
        }
        downloadTask.cancel();
    }

    @Override
    public boolean isRunning() {
        // Before the zip task exists, a started downloader counts as running unless cancel was
        // called.
        if (downloadTask == null) {
            return !cancelled;
        }
        return downloadTask.isRunning();
    }
}
