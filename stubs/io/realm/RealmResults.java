// Stand-in for Realm's RealmResults (Realm's engine is native code that a JVM cannot load): the
// records a query found.
package io.realm;

import java.util.ArrayList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends ArrayList<E> {
    private final Realm realm;

    RealmResults(Realm realm, List<E> records) {
        super(records);
        this.realm = realm;
    }

    /** Deletes the first record found from the Realm. */
    public boolean deleteFirstFromRealm() {
        // Needs no open transaction, unlike Realm.
        if (isEmpty()) {
            return false;
        }
        realm.delete(remove(0));
        return true;
    }
}
