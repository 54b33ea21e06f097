// Accessor interface of OfflineProduct's proxy, in place of the one Realm's bytecode transformer generates.
package io.realm;

/**
 * One realmGet$ and one realmSet$ method for each of fourteen stored fields, among them five lists
 * of related rows.
 */
public interface n {
    void realmSet$vendorOrder(double vendorOrder);

    void realmSet$brightness(int brightness);

    /**
     * Raw RealmList, so the element type of each list is not checked at compile time.
     */
    void realmSet$spectralColors(RealmList spectralColors);

    void realmSet$isInspiration(boolean isInspiration);

    void realmSet$saturation(int saturation);

    void realmSet$images(RealmList images);

    String realmGet$hex();

    void realmSet$hue(int hue);

    void realmSet$colors(RealmList colors);

    void realmSet$name(String name);

    String realmGet$name();

    void realmSet$attributes(RealmList attributes);

    void realmSet$hex(String hex);

    RealmList realmGet$filters();

    void realmSet$filters(RealmList filters);

    void realmSet$code(String code);

    int realmGet$saturation();

    void realmSet$uuid(String uuid);

    RealmList realmGet$spectralColors();

    boolean realmGet$isInspiration();

    RealmList realmGet$colors();

    int realmGet$hue();

    String realmGet$code();

    String realmGet$uuid();

    RealmList realmGet$images();

    double realmGet$vendorOrder();

    int realmGet$brightness();

    RealmList realmGet$attributes();
}
