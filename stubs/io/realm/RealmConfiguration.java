// Stand-in for Realm's runtime: which store file (under the app's files dir), which modules, which schema version.
// The encryption key and compactOnLaunch are accepted as given; the stand-in's files are plain.
package io.realm;

import io.realm.internal.RealmProxyMediator;

import java.util.ArrayList;
import java.util.List;

public class RealmConfiguration {
    final String name;
    final long schemaVersion;
    final RealmMigration migration;
    final List<RealmProxyMediator> mediators;

    private RealmConfiguration(Builder builder) {
        name = builder.name;
        schemaVersion = builder.schemaVersion;
        migration = builder.migration;
        mediators = builder.mediators;
    }

    /** The mediator of the module that holds the class. */
    RealmProxyMediator mediator(Class<?> clazz) {
        for (RealmProxyMediator mediator : mediators) {
            if (mediator.getModelClasses().contains(clazz)) {
                return mediator;
            }
        }
        throw new IllegalArgumentException(clazz + " is not part of the schema for this Realm.");
    }

    public static class Builder {
        private String name = "default.realm";
        private long schemaVersion;
        private RealmMigration migration;
        private final List<RealmProxyMediator> mediators = new ArrayList<>();

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder encryptionKey(byte[] key) {
            return this;
        }

        /** As Realm does, each module's mediator is the class io.realm.<module's simple name>Mediator. */
        public Builder modules(Object... modules) {
            for (Object module : modules) {
                try {
                    mediators.add((RealmProxyMediator) Class.forName("io.realm." + module.getClass().getSimpleName() + "Mediator")
                            .getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException("Could not find the mediator of " + module.getClass(), e);
                }
            }
            return this;
        }

        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder compactOnLaunch() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
