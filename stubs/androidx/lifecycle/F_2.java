package androidx.lifecycle;

import android.os.Bundle;

import app.savedstate.SavedStateRegistry;

import kotlin.Lazy;

/**
 * Stand-in for a shrunk saved state handles provider: registry a, restored flag b, merged bundle
 * c, and its view model d_2.
 */
public class F_2 {
    public final SavedStateRegistry a;
    public boolean b;
    public Bundle c;
    public final Lazy<G> d_2;

    public F_2(SavedStateRegistry registry, Lazy<G> viewModel) {
        a = registry;
        d_2 = viewModel;
    }
}
