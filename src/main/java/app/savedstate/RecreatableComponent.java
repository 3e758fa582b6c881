package app.savedstate;

/** Marks a class that the Restarter may recreate by name through its no-argument constructor. */
public interface RecreatableComponent {
}
