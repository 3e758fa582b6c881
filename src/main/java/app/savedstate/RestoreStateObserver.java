/*
 * One lifecycle observer class whose behaviour depends on mode and on the type of owner. Mode 0
 * recreates the components listed in restored state, and mode 1 cancels a fragment view's pending
 * input on ON_STOP. Mode 2 hands over the back-gesture dispatcher on ON_CREATE, mode 3 forwards
 * events to generated adapters, and any other mode merges restored state into the owner. Mode 0
 * and the fallback require ON_CREATE as their first event and then unregister themselves, so each
 * runs once.
 */
package app.savedstate;

import a.j_2;
import a.m_2;
import a.x_2;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.window.OnBackInvokedDispatcher;

import androidx.lifecycle.F_2;
import androidx.lifecycle.G;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

import java.lang.reflect.Constructor;
import java.util.Iterator;
import java.util.List;

public final class RestoreStateObserver implements LifecycleEventObserver {
    public final int mode;
    public final Object owner;

    public RestoreStateObserver(int mode, Object owner) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        switch(this.mode) {
            case 0: {
                // Mode 0 must see ON_CREATE first, and any other event raises an AssertionError.
                // Removing this observer right after keeps the work to a single run.
                if(event != Lifecycle.Event.ON_CREATE) {
                    throw new AssertionError("Next event must be ON_CREATE");
                }

                source.getLifecycle().removeObserver(this);
                Bundle restarterState = ((RegistryOwner)this.owner).getRegistry().consumeRestoredStateForKey("androidx.savedstate.Restarter");
                // If no bundle is saved under the key, there is nothing to recreate. A bundle that
                // lacks the class list is rejected below.
                if(restarterState == null) {
                    return;
                }

                List classNames = restarterState.getStringArrayList("classes_to_restore");
                if(classNames == null) {
                    throw new IllegalStateException("Bundle with restored state for the component \"androidx.savedstate.Restarter\" must contain list of strings by the key \"classes_to_restore\"");
                }

                Iterator iterator = classNames.iterator();
                while(iterator.hasNext()) {
                    String className = (String) iterator.next();
                    Class componentClass;
                    try {
                        // Classes load without static initialization (false). They must extend
                        // RecreatableComponent, or asSubclass throws ClassCastException.
                        componentClass = Class.forName(className, false, RestoreStateObserver.class.getClassLoader()).asSubclass(RecreatableComponent.class);
                        X0.d.d(componentClass, "{\n                Class.\u2026class.java)\n            }");
                    }
                    catch(ClassNotFoundException e) {
                        throw new RuntimeException("Class " + className + " wasn\'t found", e);
                    }

                    Constructor constructor;
                    try {
                        constructor = componentClass.getDeclaredConstructor();
                    }
                    catch(NoSuchMethodException e) {
                        throw new IllegalStateException("Class " + componentClass.getSimpleName() + " must have default constructor in order to be automatically recreated", e);
                    }

                    // The no-argument constructor may be non-public, so it is made accessible
                    // before newInstance. Any exception during construction is wrapped together
                    // with the class name.
                    constructor.setAccessible(true);
                    RecreatableComponent component;
                    try {
                        component = (RecreatableComponent)constructor.newInstance();
                        X0.d.d(component, "{\n                constr\u2026wInstance()\n            }");
                    }
                    catch(Exception e) {
                        throw new RuntimeException("Failed to instantiate " + className, e);
                    }

                    // Components are recreated in list order, and each one receives the same
                    // owner.
                    component.onRecreated((RegistryOwner)this.owner);
                }

                return;
            }
            case 1: {
                if(event == Lifecycle.Event.ON_STOP) {
                    View view = ((Fragment)this.owner).getView();
                    if(view != null) {
                        view.cancelPendingInputEvents();
                    }
                }

                return;
            }
            case 2: {
                // OnBackInvokedDispatcher exists only from API 33, so older versions skip this
                // step even on ON_CREATE.
                if(event == Lifecycle.Event.ON_CREATE && Build.VERSION.SDK_INT >= 33) {
                    x_2 backDispatcher = ((m_2)this.owner).g_3;
                    OnBackInvokedDispatcher invoker = j_2.a(((m_2)source));
                    backDispatcher.getClass();
                    X0.d.e(invoker, "invoker");
                    backDispatcher.e = invoker;
                    backDispatcher.c(backDispatcher.g);
                }

                return;
            }
            case 3: {
                MethodCallsLogger logger = new MethodCallsLogger();
                GeneratedAdapter[] adapters = (GeneratedAdapter[])this.owner;
                for(GeneratedAdapter adapter : adapters) {
                    // Every adapter gets the false pass before any adapter gets the true pass, and
                    // all of them share one MethodCallsLogger for this event.
                    adapter.callMethods(source, event, false, logger);
                }

                for(GeneratedAdapter adapter : adapters) {
                    adapter.callMethods(source, event, true, logger);
                }

                return;
            }
        }

        // Any mode other than 0 to 3 reaches this point. Like mode 0 it requires ON_CREATE first,
        // but it throws IllegalStateException naming the event it actually received.
        if(event != Lifecycle.Event.ON_CREATE) {
            throw new IllegalStateException(("Next event must be ON_CREATE, it was " + event).toString());
        }

        source.getLifecycle().removeObserver(this);
        F_2 handlesProvider = (F_2)this.owner;
        // Once b is set to true below, this block is skipped, so the merge runs at most once.
        if(!handlesProvider.b) {
            Bundle restoredState = handlesProvider.a.consumeRestoredStateForKey("androidx.lifecycle.internal.SavedStateHandlesProvider");
            Bundle merged = new Bundle();
            Bundle current = handlesProvider.c;
            if(current != null) {
                merged.putAll(current);
            }

            if(restoredState != null) {
                // Restored entries are added after the current ones, so the restored value wins on
                // a shared key. For example, c holding x=1 and a restored x=2 gives x=2.
                merged.putAll(restoredState);
            }

            handlesProvider.c = merged;
            handlesProvider.b = true;
            G viewModel = (G)handlesProvider.d_2.getValue();
        }
    }
}
