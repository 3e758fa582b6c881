package app.savedstate;

import androidx.lifecycle.k_2;
import androidx.lifecycle.o_2;
import androidx.lifecycle.q_2;

public final class ProviderLifecycleObserver implements o_2 {
    public final SavedStateRegistry registry;

    public ProviderLifecycleObserver(SavedStateRegistry registry) {
        this.registry = registry;
    }

    /**
     * Source and event are ignored; the only call made uses the registry field.
     */
    @Override
    public final void a(q_2 source, k_2 event) {
        X0.d.e(this.registry, "this$0");
    }
}
