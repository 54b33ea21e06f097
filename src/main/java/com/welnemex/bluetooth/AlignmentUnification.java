/*
 * Realm-persisted record, keyed by a batch identifier, that stores a downloaded JSON document as
 * its raw string and parses it back with Gson only when first needed. The two-argument constructor
 * serializes the JSON into unificationType. getJson and getPriorities share the cached json field,
 * which is not persisted, and getPriorities returns the "priorities" array with the batch key
 * appended.
 */
package com.welnemex.bluetooth;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

@RealmClass(name = "__AlignmentUnifications")
public class AlignmentUnification extends RealmObject {
    @PrimaryKey
    private String batchKey;
    private String unificationType;
    @Ignore
    private JsonObject json;

    /**
     * Realm needs a public no-argument constructor to create managed instances.
     */
    public AlignmentUnification() {

    }

    AlignmentUnification(String batchId, JsonObject json) {
        setUnificationType(json.toString());
        setBatchKey(batchId);
    }

    JsonObject getJson() {
        if (json == null) {
            json = new Gson().fromJson(getUnificationType(), JsonObject.class);
        }
        return json;
    }

    public void setBatchKey(String batchKey) {
        this.batchKey = batchKey;
    }

    public void setUnificationType(String unificationType) {
        this.unificationType = unificationType;
    }

    /**
     * The array is sized one larger than "priorities" so the batch key fits in the last slot. For
     * example, priorities ["a","b"] with batch key "k" gives ["a","b","k"].
     */
    String[] getPriorities() {
        if (json == null) {
            json = new Gson().fromJson(getUnificationType(), JsonObject.class);
        }
        String[] priorityArray = new String[json.getAsJsonArray("priorities").size() + 1];
        int i = 0;
        for (JsonElement e : json.getAsJsonArray("priorities")) {
            priorityArray[i++] = e.getAsString();
        }
        priorityArray[i] = getBatchKey();
        return priorityArray;
    }

    public String getUnificationType() {
        return unificationType;
    }

    public String getBatchKey() {
        return batchKey;
    }
}
