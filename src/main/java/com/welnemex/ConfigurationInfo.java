/*
 * Realm model for one stored set of credentials, keyed by the developer token in api_key.
 * Configuration writes it with insertOrUpdate and queries it by that field name, so a later save
 * with the same token replaces the earlier record.
 */
package com.welnemex;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class ConfigurationInfo extends RealmObject {
    @PrimaryKey
    String api_key;
    String b2AccessKey;
    String platformId;
    String sessionToken;
    // subscription id; the schema migration refers to this field by name
    long e;
    /**
     * Copied back into Configuration.packageId by restoreConfiguration; that value in turn names
     * the product realm file.
     */
    public long packageId;

    public void setSubscriptionId(long subscriptionId) {
        this.e = subscriptionId;
    }

    public void setB2AccessKey(String b2AccessKey) {
        this.b2AccessKey = b2AccessKey;
    }

    public void setPackageId(long packageId) {
        this.packageId = packageId;
    }

    public void setPlatformId(String platformId) {
        this.platformId = platformId;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setApiKey(String apikey) {
        this.api_key = apikey;
    }

    public String getB2AccessKey() {
        return b2AccessKey;
    }

    public long getPackageId() {
        return packageId;
    }

    public long getSubscriptionId() {
        return e;
    }

    public String getPlatformId() {
        return platformId;
    }

    public String getApiKey() {
        return api_key;
    }

}
