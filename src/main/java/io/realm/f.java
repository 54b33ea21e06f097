// Accessor interface of ChromaModuleInfo's proxy, in place of the one Realm's bytecode transformer generates.
package io.realm;

public interface f {
    String a();

    void a(long timestamp);

    void a(RealmList lastSense);

    void a(String model);

    void a(byte[] calibrationBytes);

    String b();

    void b(RealmList prevSense);

    void b(String batch);

    void b(byte[] colorBytes);

    void c(String serial);

    void c(byte[] adjustmentMethodBytes);

    byte[] c();

    byte[] d();

    byte[] e();

    RealmList f();

    long g();

    RealmList h();

    String i();
}
