/*
 * Lifecycle observer tied to a SavedStateRegistry. For every event, its callback only passes the
 * registry to X0.d.e and changes no state.
 */
package app.savedstate;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

public final class ProviderLifecycleObserver implements LifecycleEventObserver {
    public final SavedStateRegistry registry;

    public ProviderLifecycleObserver(SavedStateRegistry registry) {
        this.registry = registry;
    }

    @Override
    public final void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        X0.d.e(this.registry, "this$0");
    }
}
