/*
 * Lets a component expose the SavedStateRegistry it owns.
 */
package app.savedstate;

/** A component that owns a SavedStateRegistry. */
public interface RegistryOwner {
    SavedStateRegistry getRegistry();
}
