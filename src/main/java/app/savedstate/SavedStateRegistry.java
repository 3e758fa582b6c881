/*
 * Holds the state restored for a component and hands out each key's bundle once. It also keeps
 * providers in a linked map that rejects a second provider under the same key.
 */
package app.savedstate;

import android.os.Bundle;

public final class SavedStateRegistry {
    public boolean allowRestore;
    public Object providers;
    public Object restoredState;
    public boolean restored;

    public Bundle consumeRestoredStateForKey(String s) {
        // Reading before restored is set throws an exception instead of returning null.
        if(!this.restored) {
            throw new IllegalStateException("You can consumeRestoredStateForKey only after super.onCreate of corresponding component");
        }

        Bundle state = null;
        if(this.restoredState != null) {
            // Each key is removed once read, so a second call with the same key returns null. For
            // example, with keys A and B, consuming A leaves B, and consuming B empties the bundle
            // and sets restoredState to null.
            state = ((Bundle)this.restoredState).getBundle(s);
            if(this.restoredState != null) {
                ((Bundle)this.restoredState).remove(s);
            }

            if(this.restoredState == null || ((Bundle)this.restoredState).isEmpty()) {
                this.restoredState = null;
            }
        }

        return state;
    }

    public void registerSavedStateProvider(String s, SavedStateProvider provider) {
        n.f_2 providerMap = (n.f_2)this.providers;
        n.c_2 existing = providerMap.a(s);
        Object previous;
        // An existing entry keeps its provider and leaves the map unchanged. A non-null provider
        // there triggers the duplicate-key exception below.
        if(existing != null) {
            previous = existing.b;
        }
        else {
            // Append a new entry at the tail of the linked provider map.
            n.c_2 entry = new n.c_2(s, provider);
            providerMap.d++;
            n.c_2 tail = providerMap.b;
            if(tail == null) {
                providerMap.a = entry;
                providerMap.b = entry;
            }
            else {
                tail.c = entry;
                entry.d = tail;
                providerMap.b = entry;
            }

            previous = null;
        }

        if((SavedStateProvider)previous != null) {
            throw new IllegalArgumentException("SavedStateProvider with the given key is already registered");
        }
    }
}
