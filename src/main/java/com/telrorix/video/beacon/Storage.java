/*
 * Exposes React Native AsyncStorageModule multiGet, multiRemove and multiSet as Observables over
 * string keys and values. Each call creates a fresh module on the app's ReactApplicationContext.
 * It emits a single value from the module's callback and then completes. The callbacks' error
 * arguments are not inspected, so callers only see results or a VOID marker.
 */
package com.telrorix.video.beacon;

import com.telrorix.player.common.Logger;
import com.telrorix.video.RNDiceAppContext;
import com.telrorix.video.beacon.entity.VOID;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.modules.storage.AsyncStorageModule;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Storage {
    private static final String TAG = Storage.class.getSimpleName();

    private RNDiceAppContext context;

    public Storage(RNDiceAppContext context) {
        this.context = context;
    }

    public Observable<Map<String, String>> getKeys(List<String> keys) {
        return Observable.create(emitter -> {
            new AsyncStorageModule(context.getReactApplicationContext()).multiGet(JavaOnlyArray.from(keys), result -> {
                WritableNativeArray array = null;
                // The key/value pairs are expected as an array at result[1]; any other shape
                // leaves the map empty, and an empty map is still emitted.
                if (result != null && result.length == 2 && result[1] instanceof WritableNativeArray) {
                    array = (WritableNativeArray) result[1];
                }
                HashMap<String, String> hashMap = new HashMap<>();
                if (array != null) {
                    for (int i = 0; i < array.size(); i++) {
                        ReadableNativeArray pairArray = null;
                        if (array.getArray(i) instanceof ReadableNativeArray) {
                            pairArray = (ReadableNativeArray) array.getArray(i);
                        }
                        // Entries that are not two-element arrays are skipped. A key whose stored
                        // value is missing maps to whatever getString returns for that slot, so
                        // lookups may yield null.
                        if (pairArray != null && pairArray.size() == 2) {
                            hashMap.put(pairArray.getString(0), pairArray.getString(1));
                        }
                    }
                }
                Logger.d(TAG, "result: " + hashMap);
                emitter.onNext(hashMap);
                emitter.onComplete();
            });
        });
    }

    public Observable<VOID> removeKeys(List<String> keys) {
        return Observable.create(emitter -> {
            new AsyncStorageModule(context.getReactApplicationContext()).multiRemove(JavaOnlyArray.from(keys),
                    errors -> {
                        emitter.onNext(new VOID());
                        emitter.onComplete();
                    });
        });
    }

    public Observable<VOID> storeKeys(Map<String, String> keys) {
        return Observable.create(emitter -> {
            AsyncStorageModule storageModule = new AsyncStorageModule(context.getReactApplicationContext());
            JavaOnlyArray array = new JavaOnlyArray();
            // Each map entry becomes a two-element [key, value] array inside the outer array,
            // which is the shape multiSet takes.
            for (Map.Entry<String, String> entry : keys.entrySet()) {
                array.pushArray(JavaOnlyArray.from(new ArrayList<>(Arrays.asList(entry.getKey(), entry.getValue()))));
            }
            storageModule.multiSet(array, errors -> {
                emitter.onNext(new VOID());
                emitter.onComplete();
            });
        });
    }
}
