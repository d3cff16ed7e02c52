// Stand-in for Realm's RealmQuery (Realm's engine is native code that a JVM cannot load): filters a
// class's records by their fields' values.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Filters run only in findAll, per record, so an unknown field throws there, or never if no
 * records exist; Realm checks it at equalTo.
 */
public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<Predicate<E>> filters = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        filters.add(record -> Objects.equals(value, read(record, fieldName)));
        return this;
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        List<String> accepted = Arrays.asList(values);
        filters.add(record -> accepted.contains(read(record, fieldName)));
        return this;
    }

    public RealmResults<E> findAll() {
        List<E> found = new ArrayList<>();
        for (E record : realm.records(clazz)) {
            if (filters.stream().allMatch(filter -> filter.test(record))) {
                found.add(record);
            }
        }
        return new RealmResults<>(realm, found);
    }

    private Object read(E record, String fieldName) {
        try {
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(record);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No field " + fieldName + " in " + clazz.getName(), e);
        }
    }
}
