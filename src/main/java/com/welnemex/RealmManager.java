/*
 * Builds the Realm configurations for three separate files: an encrypted device file, an encrypted
 * sdk file holding ConfigurationInfo, and a product file named after the package id. Each file is
 * limited to its own module's classes, and all three share one schema version and one migration.
 * The device and product configurations are cached in static fields. validateProductRealm drops
 * the product cache so the next lookup rebuilds it for the given Configuration, while the sdk
 * configuration is rebuilt on every call.
 */
package com.welnemex;

import com.welnemex.bluetooth.AlignmentUnification;
import com.welnemex.bluetooth.ChromaModuleInfo;
import com.welnemex.product.ProductImage;
import com.welnemex.product.ProductKeyValue;
import com.welnemex.product.SpectrumColor;
import com.welnemex.search.BatchedLabRecord;
import com.welnemex.search.OfflineProduct;
import com.welnemex.util.VariableUtil;

import io.realm.DynamicRealm;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;
import io.realm.annotations.RealmModule;

import java.io.File;

public class RealmManager {
    private static RealmConfiguration deviceRealmConfiguration = null;
    private static RealmConfiguration productRealmConfiguration = null;

    public RealmManager() {
        super();
    }

    /**
     * Built on first use and reused afterwards, so the encryption key from VariableUtil is read
     * only at that first build.
     */
    public static RealmConfiguration getDeviceRealmConfiguration() {
        if (deviceRealmConfiguration == null) {
            deviceRealmConfiguration = new RealmConfiguration.Builder()
                    .name("deviceConfiguration.dat")
                    .encryptionKey(VariableUtil.getRealmConfig())
                    .modules(new DeviceRealmModule())
                    .migration(new SchemaMigration())
                    .schemaVersion(7)
                    .build();
        }

        return deviceRealmConfiguration;
    }

    /**
     * The configuration argument only matters on the first call after the cache is empty. Later
     * calls return the cached file name even for a different package id, which is why
     * validateProductRealm clears the cache first.
     */
    public static RealmConfiguration getProductRealmConfiguration(Configuration configuration) {
        if (productRealmConfiguration == null) {
            productRealmConfiguration = new RealmConfiguration.Builder()
                    .name(getRealmFileName(configuration))
                    .schemaVersion(7)
                    .modules(new ProductRealmModule())
                    .migration(new SchemaMigration())
                    .compactOnLaunch()
                    .build();
        }

        return productRealmConfiguration;
    }

    /**
     * Opening the realm and reading one OfflineProduct forces Realm to open the file and run any
     * pending migration now. An exception is printed and swallowed, so a bad file does not stop
     * initialization. With downloaded false, only the cache is cleared.
     */
    public static void validateProductRealm(Configuration config, boolean downloaded) {
        productRealmConfiguration = null;

        if (downloaded) {
            try (Realm realm = Realm.getInstance(getProductRealmConfiguration(config))) {
                realm.where(OfflineProduct.class).findFirst();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    static RealmConfiguration getSdkRealmConfiguration() {
        return new RealmConfiguration.Builder()
                .name("sdk.realm")
                .schemaVersion(7L)
                .encryptionKey(VariableUtil.getRealmConfig())
                .modules(new SdkRealmModule())
                .migration(new SchemaMigration())
                .compactOnLaunch()
                .build();
    }

    public static File getRealmFile(Configuration configuration) {
        File filesDir = configuration.getApplicationContext().getFilesDir();
        return new File(filesDir, getRealmFileName(configuration));
    }

    /**
     * Package id 42 gives 42.realm; an unset id of 0 gives 0.realm.
     */
    public static String getRealmFileName(Configuration configuration) {
        return String.format("%s.realm", configuration.getPackageId());
    }

    /**
     * These names match the targets of the renames in SchemaMigration.
     */
    public abstract static class TableNames {
        public static final String spectrumTable = "VRLMSpectrum";
        public static final String offlineProductTable = "VRLMOfflineProduct";
        public static final String productImageTable = "VRLMProductImage";
        public static final String batchedLabTable = "VRLMBatchedLab";
        public static final String productKvTable = "VRLMProductKV";

        public TableNames() {
            super();
        }
    }

    /**
     * With allClasses = false each realm holds only the listed classes, which keeps the schemas of
     * the three files apart.
     */
    @RealmModule(
            classes = {ChromaModuleInfo.class, AlignmentUnification.class},
            library = true, allClasses = false
    )
    public static class DeviceRealmModule {
        public DeviceRealmModule() {
            super();
        }
    }

    @RealmModule(
            classes = {ConfigurationInfo.class},
            library = true, allClasses = false
    )
    public static class SdkRealmModule {
        public SdkRealmModule() {
            super();
        }
    }

    @RealmModule(
            classes = {SpectrumColor.class, OfflineProduct.class, ProductImage.class,
                    BatchedLabRecord.class, ProductKeyValue.class},
            library = true, allClasses = false)

    private static final class ProductRealmModule {
    }

    /**
     * Realm calls this when a file's stored schema version is below 7. It is shared by all three
     * configurations, so each step first checks that the class or field exists. The version
     * arguments are ignored, so every step can be repeated safely on any older file.
     */
    static final class SchemaMigration implements RealmMigration {
        public SchemaMigration() {
            super();
        }

        @Override
        public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
            RealmSchema schema = realm.getSchema();

            // Adds the long field e, where ConfigurationInfo keeps the subscription id; existing
            // records get 0.
            if (schema.contains("ConfigurationInfo") && !schema.get("ConfigurationInfo").hasField("e")) {
                schema.get("ConfigurationInfo").addField("e", Long.TYPE);
            }

            // Old class names are renamed to the VRLM names in TableNames, so existing rows keep
            // their data.
            if (schema.contains("OfflineSpectralColor")) {
                schema.rename("OfflineSpectralColor", "VRLMSpectrum");
            }

            if (schema.contains("OfflineBatchedLabColor")) {
                schema.rename("OfflineBatchedLabColor", "VRLMBatchedLab");
            }

            if (schema.contains("LocalProductDetail")) {
                schema.rename("LocalProductDetail", "VRLMOfflineProduct");
            }

            if (schema.contains("LocalProductAttribute")) {
                schema.rename("LocalProductAttribute", "VRLMProductKV");
            }

            if (schema.contains("LocalProductImage")) {
                schema.rename("LocalProductImage", "VRLMProductImage");
            }

            if (schema.contains("__ChromaModuleInfo")) {
                RealmObjectSchema chromaModuleSchema = schema.get("__ChromaModuleInfo");

                if (!chromaModuleSchema.hasField("lastUpdatedAt")) {
                    chromaModuleSchema.addField("lastUpdatedAt", Long.TYPE);
                }
            }

        }
    }
}
