package app.savedstate;

/** Marks a class that the Restarter may recreate by name through its no-argument constructor. */
public interface RecreatableComponent {
    /** Called on the new instance with the owner whose restored state listed it. */
    void onRecreated(RegistryOwner owner);
}
