// Accessor interface of OfflineProduct's proxy, in place of the one Realm's bytecode transformer generates.
package io.realm;

public interface n {
    void a(double vendorOrder);

    void a(int brightness);

    void a(RealmList spectralColors);

    void a(boolean isInspiration);

    void b(int saturation);

    void b(RealmList images);

    String c();

    void c(int hue);

    void c(RealmList colors);

    void c(String name);

    String d();

    void d(RealmList attributes);

    void d(String hex);

    RealmList e();

    void e(RealmList filters);

    void e(String code);

    int f();

    void f(String uuid);

    RealmList g();

    boolean h();

    RealmList i();

    int j();

    String k();

    String l();

    RealmList m();

    double n();

    int o();

    RealmList p();
}
