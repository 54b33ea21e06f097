// Accessor interface of ChromaModuleInfo's proxy, in place of the one Realm's bytecode transformer generates.
package io.realm;

/**
 * Pairs a realmGet$ and a realmSet$ method for each of nine stored fields: three strings, one
 * long, three byte arrays and two lists.
 */
public interface f {
    String realmGet$batch();

    void realmSet$timestamp(long timestamp);

    /**
     * RealmList is raw here, so the element type of lastSense and prevSense is not checked at
     * compile time.
     */
    void realmSet$lastSense(RealmList lastSense);

    void realmSet$model(String model);

    void realmSet$calibrationBytes(byte[] calibrationBytes);

    String realmGet$model();

    void realmSet$prevSense(RealmList prevSense);

    void realmSet$batch(String batch);

    void realmSet$colorBytes(byte[] colorBytes);

    void realmSet$serialNumber(String serial);

    void realmSet$adjustmentMethodBytes(byte[] adjustmentMethodBytes);

    byte[] realmGet$colorBytes();

    byte[] realmGet$calibrationBytes();

    byte[] realmGet$adjustmentMethodBytes();

    RealmList realmGet$lastSense();

    long realmGet$timestamp();

    RealmList realmGet$prevSense();

    String realmGet$serialNumber();
}
