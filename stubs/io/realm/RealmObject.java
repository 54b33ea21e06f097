// Stand-in for Realm's runtime: base class of the models; a managed instance knows its store row.
package io.realm;

import io.realm.internal.Row;

public abstract class RealmObject implements RealmModel {
    transient BaseRealm realm$realm;
    transient Row realm$row;

    /** Binds a proxy being built to the realm and row the mediator put in the object context. */
    public void realm$injectObjectContext() {
        BaseRealm.RealmObjectContext context = BaseRealm.objectContext.get();
        realm$realm = context.realm;
        realm$row = context.row;
    }
}
