// Stand-in for React Native's AsyncStorageModule (in no served version): JavaScript's key/value
// storage, kept in the application's shared preferences so that it outlives the process. Calls run
// at once and answer their callback as React Native's module does: multiGet with (null, [[key,
// value], ...]), a missing key's value null; multiSet and multiRemove with no argument.
package com.facebook.react.modules.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableNativeArray;

public class AsyncStorageModule extends ReactContextBaseJavaModule {
    private final SharedPreferences storage;

    public AsyncStorageModule(ReactApplicationContext reactContext) {
        super(reactContext);
        storage = reactContext.getSharedPreferences("RKStorage", Context.MODE_PRIVATE);
    }

    @Override
    public String getName() {
        return "AsyncSQLiteDBStorage";
    }

    public void multiGet(ReadableArray keys, Callback callback) {
        WritableNativeArray data = new WritableNativeArray();
        for (int i = 0; i < keys.size(); i++) {
            WritableNativeArray pair = new WritableNativeArray();
            pair.pushString(keys.getString(i));
            pair.pushString(storage.getString(keys.getString(i), null));
            data.pushArray(pair);
        }
        callback.invoke(null, data);
    }

    public void multiSet(ReadableArray keyValueArray, Callback callback) {
        SharedPreferences.Editor editor = storage.edit();
        for (int i = 0; i < keyValueArray.size(); i++) {
            ReadableArray pair = keyValueArray.getArray(i);
            // A null key or value is not checked here; React Native's module answers the callback
            // with an error instead.
            editor.putString(pair.getString(0), pair.getString(1));
        }
        editor.apply();
        callback.invoke();
    }

    public void multiRemove(ReadableArray keys, Callback callback) {
        SharedPreferences.Editor editor = storage.edit();
        for (int i = 0; i < keys.size(); i++) {
            editor.remove(keys.getString(i));
        }
        editor.apply();
        callback.invoke();
    }
}
