/*
 * Exercises a saved-state registry, a lifecycle observer whose first constructor argument picks
 * one of five behaviours, and a coordinator-layout offset behaviour. Registries are built already
 * restored rather than through a save-and-restore cycle, so each test controls exactly which
 * bundle sits under which key. Observers are mostly driven through a real LifecycleRegistry,
 * because some modes act on ON_CREATE and then remove themselves from the lifecycle that delivered
 * it.
 */
package app.savedstate;

import static org.junit.Assert.*;

import android.os.Bundle;
import android.view.View;
import android.view.View.MeasureSpec;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.F_2;
import androidx.lifecycle.G;
import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import a.m_2;
import app.layout.ViewOffsetBehavior;
import kotlin.Lazy;
import kotlin.LazyKt;

@RunWith(RobolectricTestRunner.class)
public class SavedStateTest {
    /**
     * Fills restoredState with one bundle under key and marks the registry restored, which consume
     * calls require. For example, restored("a", s) makes consumeRestoredStateForKey("a") return s
     * once.
     */
    private static SavedStateRegistry restored(String key, Bundle state) {
        SavedStateRegistry registry = new SavedStateRegistry();
        Bundle all = new Bundle();
        all.putBundle(key, state);
        registry.restoredState = all;
        registry.restored = true;
        return registry;
    }

    public static class Recreated implements RecreatableComponent {
        /**
         * Never cleared, so every restart adds here for the rest of the run; the restarter test
         * expects exactly its own two entries.
         */
        static final List<RegistryOwner> owners = new ArrayList<>();
        public void onRecreated(RegistryOwner owner) { owners.add(owner); }
    }

    /** A lifecycle whose owner is a plain object, with the observer added to it. */
    private static LifecycleRegistry lifecycleWith(RestoreStateObserver observer) {
        // A one-element array is used because the owner lambda must return the registry it is
        // being passed to, and a local cannot be read inside its own initializer. createUnsafe
        // skips the main-thread checks of the regular factory.
        LifecycleRegistry[] lifecycle = new LifecycleRegistry[1];
        lifecycle[0] = LifecycleRegistry.createUnsafe(() -> lifecycle[0]);
        lifecycle[0].addObserver(observer);
        return lifecycle[0];
    }

    @Test
    public void registryHandsOutRestoredStateOnceAndKeepsProvidersInOrder() {
        // A registry that was never restored throws rather than returning null.
        assertThrows(IllegalStateException.class, () -> new SavedStateRegistry().consumeRestoredStateForKey("a"));
        Bundle state = new Bundle();
        state.putInt("x", 1);
        SavedStateRegistry registry = restored("a", state);
        assertEquals(1, registry.consumeRestoredStateForKey("a").getInt("x"));
        // Each key's bundle is handed out once; a second consume gives null.
        assertNull(registry.consumeRestoredStateForKey("a"));
        // Consuming the last key drops the whole restored bundle.
        assertNull(registry.restoredState);

        // Swaps in the stub linked map so the test can walk its entries directly.
        registry.providers = new n.f_2();
        SavedStateProvider first = Bundle::new;
        registry.registerSavedStateProvider("one", first);
        registry.registerSavedStateProvider("two", Bundle::new);
        // A key already registered is refused even with a different provider.
        assertThrows(IllegalArgumentException.class, () -> registry.registerSavedStateProvider("one", Bundle::new));
        n.f_2 providers = (n.f_2) registry.providers;
        // The head entry is the first key registered and its next pointer leads to the second, so
        // providers keep registration order.
        assertEquals("one", providers.a.a);
        assertEquals("two", providers.a.c.a);
        assertSame(first, providers.a("one").b);
    }

    @Test
    public void restarterRunsOnceAtCreateAndNeedsItsList() {
        // Restored state without the restarter key, so there is nothing to recreate.
        SavedStateRegistry empty = restored("other", new Bundle());
        LifecycleRegistry lifecycle = lifecycleWith(new RestoreStateObserver(0, (RegistryOwner) () -> empty));
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        // The observer still removes itself at ON_CREATE, leaving the lifecycle with no observers.
        assertEquals(0, lifecycle.getObserverCount());

        Bundle listed = new Bundle();
        // The same class listed twice is recreated twice, each time handed the same owner.
        listed.putStringArrayList("classes_to_restore", new ArrayList<>(Arrays.asList(Recreated.class.getName(), Recreated.class.getName())));
        RegistryOwner owner = () -> restored("androidx.savedstate.Restarter", listed);
        lifecycleWith(new RestoreStateObserver(0, owner)).handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        assertEquals(Arrays.asList(owner, owner), Recreated.owners);

        // A restarter bundle without the classes_to_restore list makes ON_CREATE throw.
        SavedStateRegistry broken = restored("androidx.savedstate.Restarter", new Bundle());
        LifecycleRegistry failing = lifecycleWith(new RestoreStateObserver(0, (RegistryOwner) () -> broken));
        assertThrows(IllegalStateException.class, () -> failing.handleLifecycleEvent(Lifecycle.Event.ON_CREATE));
    }

    @Test
    public void otherModesCancelInputTakeBackAndMergeHandles() {
        // In mode 1 with a fragment, ON_STOP cancels pending input on the fragment's view, and the
        // anonymous View counts those calls. The null source shows this mode reads only the
        // fragment it was built with.
        AtomicInteger cancelled = new AtomicInteger();
        View view = new View(RuntimeEnvironment.getApplication()) {
            public void onCancelPendingInputEvents() { super.onCancelPendingInputEvents(); cancelled.incrementAndGet(); }
        };
        Fragment fragment = new Fragment() {
            public View getView() { return view; }
        };
        new RestoreStateObserver(1, fragment).onStateChanged(null, Lifecycle.Event.ON_STOP);
        assertEquals(1, cancelled.get());

        m_2 activity = Robolectric.buildActivity(m_2.class).get();
        // With g set, mode 2 at ON_CREATE hands the activity's platform back dispatcher to the
        // dispatcher stub as e.
        activity.g_3.g = true;
        new RestoreStateObserver(2, activity).onStateChanged(activity, Lifecycle.Event.ON_CREATE);
        assertSame(activity.getOnBackInvokedDispatcher(), activity.g_3.e);

        StringBuilder calls = new StringBuilder();
        // Mode 3 calls every adapter once with onAny false, then every adapter again with true, so
        // two adapters give false, false, true, true.
        GeneratedAdapter adapter = (source, event, onAny, logger) -> calls.append(event).append(onAny).append(' ');
        new RestoreStateObserver(3, new GeneratedAdapter[] {adapter, adapter}).onStateChanged(null, Lifecycle.Event.ON_START);
        assertEquals("ON_STARTfalse ON_STARTfalse ON_STARTtrue ON_STARTtrue ", calls.toString());

        Bundle saved = new Bundle();
        saved.putInt("x", 2);
        Lazy<G> viewModel = LazyKt.lazy(G::new);
        F_2 handles = new F_2(restored("androidx.lifecycle.internal.SavedStateHandlesProvider", saved), viewModel);
        handles.c = new Bundle();
        handles.c.putInt("x", 1);
        handles.c.putInt("y", 1);
        // Mode 4 refuses any event other than ON_CREATE with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> new RestoreStateObserver(4, handles).onStateChanged(null, Lifecycle.Event.ON_START));
        // At ON_CREATE the bundle restored under the handles provider key is merged into c over
        // its existing values: x goes from 1 to 2 and y stays 1. b is set and the view model is
        // created.
        lifecycleWith(new RestoreStateObserver(4, handles)).handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        assertEquals(2, handles.c.getInt("x"));
        assertEquals(1, handles.c.getInt("y"));
        assertTrue(handles.b && viewModel.isInitialized());
    }

    @Test
    public void offsetBehaviorKeepsTheLaidOutPosition() {
        CoordinatorLayout parent = new CoordinatorLayout(RuntimeEnvironment.getApplication());
        View child = new View(RuntimeEnvironment.getApplication());
        // The child is 50 by 20 with top and left margins, inside a parent measured and laid out
        // at exactly 100 by 100.
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(50, 20);
        params.topMargin = 10;
        params.leftMargin = 5;
        ViewOffsetBehavior behavior = new ViewOffsetBehavior() { };
        params.setBehavior(behavior);
        parent.addView(child, params);
        parent.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        parent.layout(0, 0, 100, 100);
        assertEquals(10, child.getTop());
        assertEquals(5, child.getLeft());
        assertEquals(50, child.getWidth());
        // The behaviour's offset helper records the laid-out top, 10, which comes from the top
        // margin.
        assertEquals(10, behavior.offsetHelper.b);
    }
}
