// Stand-in for Realm's RealmConfiguration (Realm's engine is native code that a JVM cannot load).
package io.realm;

public class RealmConfiguration {
    private RealmConfiguration() {
    }

    public static class Builder {
        /**
         * The flag is ignored; no thread is checked.
         */
        public Builder allowWritesOnUiThread(boolean allowWritesOnUiThread) {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration();
        }
    }
}
