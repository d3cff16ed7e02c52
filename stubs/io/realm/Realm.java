// Stand-in for Realm (its engine is native code that a JVM cannot load): keeps the records of the
// default Realm in memory and writes them, as JSON, to a file of the app after each transaction,
// so that they outlive the process. Only the members this app calls are here.
package io.realm;

import android.content.Context;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Records are kept per class name in one shared instance; each transaction rewrites the whole
 * file, leaving out fields marked Ignore.
 */
public class Realm implements Closeable {
    public interface Transaction {
        void execute(Realm realm);
    }

    private static final Gson GSON = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes field) {
            return field.getAnnotation(io.realm.annotations.Ignore.class) != null;
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }).create();

    private static File file;
    private static Realm defaultInstance;

    private final Map<String, List<RealmObject>> tables = new LinkedHashMap<>();

    public static synchronized void init(Context context) {
        file = new File(context.getFilesDir(), "default.realm.json");
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        // The configuration is ignored; dropping the instance only makes the next
        // getDefaultInstance reload records from the file.
        defaultInstance = null;
    }

    public static synchronized Realm getDefaultInstance() {
        if (file == null) {
            throw new IllegalStateException("Call Realm.init(Context) first");
        }
        if (defaultInstance == null) {
            defaultInstance = new Realm();
            defaultInstance.load();
        }
        return defaultInstance;
    }

    /**
     * Unlike Realm, an exception from execute is not rolled back: changes already made stay in
     * memory, though save is skipped.
     */
    public synchronized void executeTransaction(Transaction transaction) {
        transaction.execute(this);
        save();
    }

    /**
     * Unlike Realm, this works outside a transaction too; the record is saved only at the next
     * executeTransaction.
     */
    public synchronized <E extends RealmObject> E createObject(Class<E> clazz) {
        try {
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            E record = constructor.newInstance();
            record.realm = this;
            table(clazz.getName()).add(record);
            return record;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The records stay in memory for the next instance and nothing native is held, so there is nothing to release. */
    @Override
    public void close() {
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /** An unmanaged copy of the record. */
    public <E extends RealmObject> E copyFromRealm(E record) {
        @SuppressWarnings("unchecked")
        E copy = (E) GSON.fromJson(GSON.toJson(record), record.getClass());
        return copy;
    }

    synchronized <E extends RealmObject> List<E> records(Class<E> clazz) {
        List<E> records = new ArrayList<>();
        for (RealmObject record : table(clazz.getName())) {
            records.add(clazz.cast(record));
        }
        return records;
    }

    synchronized void delete(RealmObject record) {
        table(record.getClass().getName()).remove(record);
        record.realm = null;
    }

    private List<RealmObject> table(String className) {
        return tables.computeIfAbsent(className, name -> new ArrayList<>());
    }

    private void load() {
        if (!file.exists()) {
            return;
        }
        try (Reader reader = new FileReader(file)) {
            JsonObject stored = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : stored.entrySet()) {
                Class<?> clazz = Class.forName(entry.getKey());
                for (JsonElement element : entry.getValue().getAsJsonArray()) {
                    RealmObject record = (RealmObject) GSON.fromJson(element, clazz);
                    record.realm = this;
                    table(entry.getKey()).add(record);
                }
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    private void save() {
        JsonObject stored = new JsonObject();
        for (Map.Entry<String, List<RealmObject>> table : tables.entrySet()) {
            JsonArray records = new JsonArray();
            for (RealmObject record : table.getValue()) {
                records.add(GSON.toJsonTree(record));
            }
            stored.add(table.getKey(), records);
        }
        try (Writer writer = new FileWriter(file)) {
            GSON.toJson(stored, writer);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }
}
