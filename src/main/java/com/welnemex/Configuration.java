/*
 * Holds the credentials and identifiers the SDK runs with and keeps them in the encrypted sdk
 * realm. The Builder fills the fields. restoreConfiguration then either reloads a stored record
 * keyed by the developer token or, when there is no developer token, stores keys that were
 * supplied directly. saveFromJson overwrites both the fields and the stored record with a server
 * reply. Variable reads developerToken and deviceApiKey directly, so those two fields are
 * package-private.
 */
package com.welnemex;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonObject;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.Objects;

public class Configuration {
    private Context     applicationContext;
    private long        packageId;
    private long        subscriptionId;
    String              developerToken;
    private String      platformKey;
    String deviceApiKey;
    private String      sessionToken;

    /**
     * insertOrUpdate matches on the api_key primary key, so a record with the same key is replaced
     * rather than duplicated.
     */
    private static void insertInfo(ConfigurationInfo info, Realm realm) {
        realm.insertOrUpdate(info);
    }

    private static void upsertInfo(ConfigurationInfo info, Realm realm) {
        realm.insertOrUpdate(info);
    }

    /**
     * Copies each reply member into both the record and the in-memory fields, then writes the
     * record under the current developer token. If a member is missing, get returns null and the
     * following call throws before anything is written, but the fields set up to that point stay
     * changed.
     */
    void saveFromJson(JsonObject result) {
        final ConfigurationInfo info = new ConfigurationInfo();

        info.setApiKey(developerToken);

        String apiKey = result.get("b2_access_key").getAsString();
        info.setB2AccessKey(apiKey);
        deviceApiKey  = apiKey;

        String platformKey = result.get("platform_id").getAsString();
        info.setPlatformId(platformKey);
        this.platformKey = platformKey;

        String sessionToken = result.get("session_token").getAsString();
        info.setSessionToken(sessionToken);
        this.sessionToken = sessionToken;

        long package_id = result.get("package_id").getAsLong();
        info.setPackageId(package_id);
        packageId = package_id;

        long subscription_id = result.get("subscription_id").getAsLong();
        info.setSubscriptionId(subscription_id);
        subscriptionId = subscription_id;

        try (Realm realm = Realm.getInstance(RealmManager.getSdkRealmConfiguration())) {
            realm.executeTransaction(r -> upsertInfo(info, r));
        }
    }

    /**
     * Returns true when usable keys are available afterwards. With a developer token, a stored
     * record whose api_key equals it supplies all five values; if nothing matches, it returns
     * false without trying the other branch. Without a developer token, the supplied keys are
     * stored only when subscriptionId is positive and the three string keys are non-empty:
     * subscription 5 with all keys passes, subscription 0 does not. Any exception is printed and
     * yields false.
     */
    boolean restoreConfiguration() {
        RealmConfiguration configuration = RealmManager.getSdkRealmConfiguration();

        try (Realm realm = Realm.getInstance(configuration)) {
            //check against developer token
            if (!TextUtils.isEmpty(developerToken)) {
                ConfigurationInfo info = realm.where(ConfigurationInfo.class).equalTo("api_key", developerToken).findFirst();
                if (info != null) {
                    deviceApiKey         = info.getB2AccessKey();
                    platformKey         = info.getPlatformId();
                    sessionToken        = info.getSessionToken();
                    subscriptionId      = info.getSubscriptionId();
                    packageId           = info.getPackageId();
                    return true;
                }
            }
            //when developer token is empty, check the supplied keys and store them
            else if (subscriptionId>0 && !TextUtils.isEmpty(sessionToken) && !TextUtils.isEmpty(deviceApiKey) && !TextUtils.isEmpty(platformKey)) {
                final ConfigurationInfo info = new ConfigurationInfo();
                info.setB2AccessKey(deviceApiKey);
                info.setPlatformId(platformKey);
                info.setSessionToken(sessionToken);
                info.setSubscriptionId(subscriptionId);
                realm.executeTransaction(r -> insertInfo(info, r));

                return true;
            }
            return false;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Throws NullPointerException when no context was set. The Builder stores the application
     * context, so the stored Context outlives any Activity.
     */
    public Context getApplicationContext() {
        return Objects.requireNonNull(applicationContext);
    }

    public long getPackageId() {
        return packageId;
    }

    public String getPlatformKey() {
        return platformKey;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public long getSubscriptionID() {
        return subscriptionId;
    }

    public static final class Builder {
        private final Configuration configuration = new Configuration();

        public Builder(Context context) {
            configuration.applicationContext = context.getApplicationContext();
        }

        /**
         * Rejects the configuration only when all four string keys are empty, so one key is enough
         * here, even though restoreConfiguration needs more.
         */
        public Configuration create() {
            if (TextUtils.isEmpty(configuration.developerToken) && TextUtils.isEmpty(configuration.deviceApiKey) &&
                    TextUtils.isEmpty(configuration.platformKey) && TextUtils.isEmpty(configuration.sessionToken)) {
                throw new IllegalArgumentException("Invalid Configuration please specify a key");
            }
            return configuration;
        }

        public Builder setDeveloperToken(String developerKey) {
            configuration.developerToken =  developerKey;
            return this;
        }

        public Builder setDeviceApiKey(String deviceApiKey) {
            configuration.deviceApiKey = deviceApiKey;
            return this;
        }

        public Builder setPackageID(long packageID) {
            configuration.packageId = packageID;
            return this;
        }

        public Builder setPlatformKey(String platformID) {
            configuration.platformKey = platformID;
            return this;
        }

        public Builder setSessionToken(String sessionToken) {
            configuration.sessionToken = sessionToken;
            return this;
        }

        public Builder setSubscriptionID(long subscription_id) {
            configuration.subscriptionId = subscription_id;
            return this;
        }
    }
}
