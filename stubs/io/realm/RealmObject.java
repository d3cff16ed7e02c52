// Stand-in for Realm's RealmObject (Realm's engine is native code that a JVM cannot load): a stored
// record, managed while it belongs to a Realm.
package io.realm;

public abstract class RealmObject {
    transient Realm realm;

    public final boolean isManaged() {
        return realm != null;
    }

    public final Realm getRealm() {
        return realm;
    }
}
