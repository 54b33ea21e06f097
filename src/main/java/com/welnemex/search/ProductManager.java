package com.welnemex.search;

import android.preference.PreferenceManager;

import com.welnemex.Configuration;
import com.welnemex.error.OnErrorListener;
import com.welnemex.util.CancelableTask;
import com.welnemex.util.ProgressListener;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * ProductManager is responsible for managing the local copy of
 * the product catalog. The search API relies on product
 * info being available locally, the donwload method on this
 * class is outfitted with an event listener that follows
 * progress and supports cancelling this potentially long-running
 * task.
 *
 */
public class ProductManager {
    private final Configuration configuration;

    /**
     * The catalog update date is requested here and stored through saveLastUpdate, so
     * isDownloadRequired depends only on that stored value.
     */
    public ProductManager(Configuration configuration) {
        this.configuration = configuration;

        // fetch the date of the most recent product update.
        SearchApi.fetchProductsUpdatedAt(configuration.getSessionToken(), configuration.getSubscriptionID(), this::saveLastUpdate, e -> { });
    }

    /**
     * Stored as epoch milliseconds under the package id followed by "last_product_update";
     * isDownloadRequired reads the same key. apply() writes to disk asynchronously.
     */
    private void saveLastUpdate(Date productsUpdatedAt) {
        PreferenceManager.getDefaultSharedPreferences(configuration.getApplicationContext())
                .edit().putLong(configuration.getPackageId() + "last_product_update", productsUpdatedAt.getTime()).apply();
    }

    /**
     * Download the product catalog to the device.
     * This operation may be expensive, network wise, and long-running.
     * We recommend showing a progress indicator to the end user and
     * making it cancellable.
     *
     * @param downloadListener An event listener that handles success/failure and progress
     * @param listener         Callback to respond to onError events
     * @return A task you can use to cancel the download
     */
    public CancelableTask download(DownloadListener downloadListener, OnErrorListener listener) {
        // The returned task is the only handle for cancelling this download.
        return new ProductDownloader(this.configuration,
                downloadListener,
                listener).start();
    }

    /**
     * Checks if the local product catalog is likely out of date. This method will
     * not trigger a network request, it relies on cached data fetched when this
     * ProductManager was created. If you are not certain the
     * local cache is fresh you may call this method to see if it looks outdated, however
     * if this method replies with false (no update required) that does not
     * necessarily mean the local copy is the most recent version, it just means there isn't
     * any evidence of that not being the case.
     *
     * @return True when the local data cache needs updating.
     */
    public boolean isDownloadRequired() {
        final Long lastProductUpdate = PreferenceManager.getDefaultSharedPreferences((this.configuration).getApplicationContext())
                .getLong(this.configuration.getPackageId() + "last_product_update", -1L);

        // Both values default to -1 when never stored. The download counts as stale only when it
        // is more than one second older than the update. For example, download 1000 and update
        // 2500 give -1500, which is below -1000, so the result is true. With update 1800 the
        // difference is -800, so the result is false.
        final Long lastProductCatalogDownload = PreferenceManager
                .getDefaultSharedPreferences((this.configuration).getApplicationContext())
                .getLong(this.configuration.getPackageId() + "last_product_download", -1L);

        
        // return true when nothing was downloaded yet or the last product download predates the last product update.
        return lastProductCatalogDownload == -1L || (lastProductCatalogDownload - lastProductUpdate) < (TimeUnit.SECONDS.toMillis(1) * -1);
    }

    /**
     * Receives progress updates and a single completion result for a catalog download.
     */
    public interface DownloadListener extends ProgressListener {

        /**
         * Triggered when the download task finishes.
         * @param success True when all data was downloaded
         */
        void onComplete(boolean success);

        /**
         * Triggered as data is downloaded.
         * @param progress The current progress
         */
        @Override
        void onProgress(int progress);
    }
}
