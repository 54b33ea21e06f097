/*
 * Checks that a Configuration saved from a JSON authorisation reply can be read back by a later
 * Configuration built with the same developer token, and that a store written under an older Realm
 * schema still opens. Each test runs VariableUtil.setupKeys and Realm.init before building any
 * Configuration, because the second test takes the store's encryption key from
 * VariableUtil.getRealmConfig.
 */
package com.welnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonParser;
import com.welnemex.util.VariableUtil;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {
    private static Configuration configuration(Context context, String token) {
        return new Configuration.Builder(context).setDeveloperToken(token).create();
    }

    private static void authorize(Configuration configuration, String session) {
        // The JSON uses single quotes and unquoted keys, which Gson's JsonParser.parseString
        // accepts because it parses leniently; session is spliced in as the session_token value.
        configuration.saveFromJson(JsonParser.parseString("{b2_access_key:'key', platform_id:'platform', session_token:'"
                + session + "', package_id:1207, subscription_id:42}").getAsJsonObject());
    }

    @Test
    public void authorisationIsRestoredFromTheSdkStoreOnALaterStart() {
        Context context = RuntimeEnvironment.getApplication();
        VariableUtil.setupKeys(context);
        Realm.init(context);
        // Both saves use the same token, and the restore must return "second", so a later save
        // replaces the earlier one.
        authorize(configuration(context, "token"), "first");
        authorize(configuration(context, "token"), "second");

        // Built separately from the two objects that saved, so what it restores has to come from
        // the store.
        Configuration restored = configuration(context, "token");
        // Returns true when an authorisation for this token is found; the getters then give the
        // values of the last saved JSON.
        assertTrue(restored.restoreConfiguration());
        assertEquals("second", restored.getSessionToken());
        assertEquals("platform", restored.getPlatformKey());
        assertEquals(42, restored.getSubscriptionID());
        assertEquals(1207, restored.getPackageId());
        // A Configuration with a different token is not given the stored authorisation and returns
        // false.
        assertFalse(configuration(context, "other token").restoreConfiguration());
    }

    @Test
    public void aStoreOfAnOlderSchemaThatHasTheSubscriptionFieldOpens() {
        Context context = RuntimeEnvironment.getApplication();
        VariableUtil.setupKeys(context);
        Realm.init(context);
        // Opens sdk.realm directly at schema version 6 with the SDK module and the same key, and
        // writes a ConfigurationInfo row that carries only an apiKey and a subscriptionId.
        RealmConfiguration older = new RealmConfiguration.Builder().name("sdk.realm").schemaVersion(6)
                .encryptionKey(VariableUtil.getRealmConfig()).modules(new RealmManager.SdkRealmModule()).build();
        try (Realm realm = Realm.getInstance(older)) {
            ConfigurationInfo info = new ConfigurationInfo();
            info.setApiKey("token");
            info.setSubscriptionId(42);
            realm.executeTransaction(r -> r.insertOrUpdate(info));
        }
        // A Configuration built afterwards has to open that store and restore subscription 42 from
        // the row.
        Configuration restored = configuration(context, "token");
        assertTrue(restored.restoreConfiguration());
        assertEquals(42, restored.getSubscriptionID());
    }
}
