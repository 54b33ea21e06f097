/*
 * Sets up the SDK singleton asynchronously. initialize skips the work when an instance with the
 * same developer token or subscription id exists. Otherwise it runs InitializationTask off the
 * calling thread, then finishSetup and initializeProductSearch, and finally publishes the instance
 * and notifies a listener through ThreadMarshaller. The task restores cached credentials, asks
 * AuthApi for fresh ones, saves them and binds the ConnectionManager service, falling back to the
 * cache only on network errors. A null Variable passed along the chain marks failure.
 */
package com.welnemex;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.JsonObject;
import com.welnemex.bluetooth.ConnectionManager;
import com.welnemex.error.NetworkException;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.search.ProductManager;
import com.welnemex.search.cache.ProductFilterDatabase;
import com.welnemex.util.ThreadMarshaller;
import com.welnemex.util.VariableUtil;

import io.realm.Realm;

import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import java8.util.concurrent.CompletableFuture;
import java8.util.function.Supplier;

public class Variable {
    /**
     * Assigned only after a successful initialization, so instance() throws NullPointerException
     * until then.
     */
    private static Variable INSTANCE;

    private final Configuration             mConfig;
    private ConnectionManager     connectionManager = null;
    private ProductManager        productManager;

    /**
     * Runs on the thread that calls initialize, because InitializationTask builds the Variable in
     * its constructor. Realm is therefore initialized before the task opens any realm.
     */
    private Variable(Configuration config) {
        mConfig = config;

        VariableUtil.setupKeys(config.getApplicationContext());
        Realm.init(config.getApplicationContext());
    }

    public static Variable instance() {
        Variable instance = INSTANCE;
        return Objects.requireNonNull(instance);
    }

    private static Variable finishSetup(Configuration configuration, Variable variable) {
        if (variable == null) {
            return null;
        }

        // Runs before the product realm check and only for a non-null variable. productManager is
        // always set by this point, because get returns a variable only after connectServices.
        variable.applyFilterDatabaseNameChangeBugFix();

        boolean isDownloadRequired = variable.productManager.isDownloadRequired();
        // The product file is opened only when no download is pending.
        RealmManager.validateProductRealm(configuration, !isDownloadRequired);

        return variable;
    }

    private static void notifyAlreadyInitialized(OnVariableColorInitializeListener listener) {
        listener.onInitialize(INSTANCE);
    }

    private static void notifyInitialized(OnVariableColorInitializeListener listener, Variable variable) {
        listener.onInitialize(variable);
    }

    private static void notifyInitializationFailed(OnErrorListener<VariableException> listener) {
        listener.onError(new VariableException(9002, "Failed to initialize Variable SDK"));
    }

    private static void onInitializeResult(OnErrorListener<VariableException> errorListener,
                                           OnVariableColorInitializeListener listener, Variable variable) {
        if (variable == null) {
            if (errorListener != null) {
                ThreadMarshaller.dispatch(() -> notifyInitializationFailed(errorListener));
            }

            return;
        }

        // Published before the callback is dispatched, so instance() already works inside
        // onInitialize.
        INSTANCE = variable;
        ThreadMarshaller.dispatch(() -> notifyInitialized(listener, variable));
    }

    // clears the stored last product download once
    private void applyFilterDatabaseNameChangeBugFix() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mConfig.getApplicationContext());
        // The flag makes this run only once for the app's stored preferences: with package id 42
        // it removes the key 42last_product_download.
        if (!preferences.contains("filter_database_bug_fix_applied")) {
            preferences.edit()
                    .putBoolean("filter_database_bug_fix_applied", true)
                    .remove(mConfig.getPackageId() + "last_product_download")
                    .apply();
        }
    }

    /**
     * Passes the variable through unchanged, null included; the filter database is ensured for the
     * configuration either way.
     */
    private static Variable initializeProductSearch(Configuration config, Variable variable) {
        ProductFilterDatabase.ensureCreated(config);
        return variable;
    }

    public static void initialize(Configuration config, OnVariableColorInitializeListener listener,
                                  OnErrorListener<VariableException> errorListener) {
        Variable shared = INSTANCE;
        Configuration existingConfig = null;
        if (shared != null)
            existingConfig = shared.getConfiguration();

        //initializing with the same configuration
        if( existingConfig != null && (((existingConfig.developerToken!=null) && existingConfig.developerToken.equals(config.developerToken)) ||
                (existingConfig.getSubscriptionID()>0 && existingConfig.getSubscriptionID()==config.getSubscriptionID()))) {
            // Matches when the existing developer token is non-null and equals the new one, or
            // when both subscription ids are the same positive value; subscription 0 never
            // matches. The listener then gets the existing INSTANCE, even if other keys differ.
            Log.d("Variable-SDK", "Skipping Initialization...already init'd");
            ThreadMarshaller.dispatch(() -> notifyAlreadyInitialized(listener));
            return;
        }

        // The InitializationTask constructor runs here synchronously; only get and the later
        // stages run asynchronously.
        CompletableFuture.supplyAsync(new InitializationTask(config))
                .thenApply(variable -> finishSetup(config, variable))
                .thenApply(variable -> initializeProductSearch(config, variable))
                .thenAccept(variable -> onInitializeResult(errorListener, listener, variable));
    }

    public Configuration getConfiguration() {
        return mConfig;
    }

    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    public ProductManager getProductManager() {
        return productManager;
    }

    public interface OnVariableColorInitializeListener {
        public void onInitialize(Variable instance);
    }

    /**
     * Holds the Variable being built; get returns it on success or null on failure.
     */
    private static final class InitializationTask implements Supplier<Variable> {
        private final Configuration configuration;
        private final Variable variable;

        private InitializationTask(Configuration configuration) {
            this.configuration = configuration;
            this.variable = new Variable(configuration);
        }


        /**
         * Must run off the main thread, because Android delivers onServiceConnected there and the
         * latch blocks until it fires. The device API key goes to the service as an intent extra.
         * connectionManager is set only for a ConnectionManager.ServiceBinder, but the latch is
         * released either way. An interrupt ends the wait early, and connectionManager may then
         * still be null.
         */
        private void connectServices() {
            variable.productManager = new ProductManager(configuration);

            final CountDownLatch latch = new CountDownLatch(1);

            final ServiceConnection connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    if (service instanceof ConnectionManager.ServiceBinder) {
                        variable.connectionManager = ((ConnectionManager.ServiceBinder) service)
                                .getManager();
                    }

                    latch.countDown();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };

            final Intent intent = new Intent(
                    configuration.getApplicationContext(), ConnectionManager.class);
            intent.putExtra("com.welnemex.intent.extras.api_key", configuration.deviceApiKey);
            configuration.getApplicationContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
            try {
                latch.await();
            } catch (InterruptedException ignored) {
            }
        }

        @Override
        public Variable get() {
            boolean hasCachedConfiguration = false;

            try {
                hasCachedConfiguration = configuration.restoreConfiguration();

                JsonObject tokenInfo = AuthApi.authorize("YOUR_CAST_KEY", configuration.developerToken);
                configuration.saveFromJson( tokenInfo);
                connectServices();

                return variable;
            } catch (NetworkException e) {
                e.printStackTrace();

                if (!hasCachedConfiguration) {
                    return null;
                }

                //if we got a cached config, go with that.
                connectServices();
                return variable;
            } catch (Exception e) {
                //Anything that's not a NetworkException is effectively fatal.
                e.printStackTrace();
                return null;
            }
        }
    }
}
