/*
 * Supplies a Bundle of state for the registry to save.
 */
package app.savedstate;

import android.os.Bundle;

/** A component that hands the registry its state to save, under the key it was registered with. */
public interface SavedStateProvider {
    Bundle saveState();
}
