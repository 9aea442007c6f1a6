/*
 * Stand-in for androidx.fragment.app.Fragment (the real one ships only as an AAR whose code needs
 * generated R classes). It keeps only what the project calls: a view lifecycle owner, backed by a
 * LifecycleRegistry that follows the host activity from attach until the activity is destroyed or
 * the fragment is detached. attach/detach take the place of a FragmentManager transaction.
 */
package androidx.fragment.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

public class Fragment {
    private final LifecycleOwner viewLifecycleOwner = new LifecycleOwner() {
        @Override
        public Lifecycle getLifecycle() {
            return viewLifecycle;
        }
    };
    private final LifecycleRegistry viewLifecycle = new LifecycleRegistry(viewLifecycleOwner);
    private Activity activity;

    private final Application.ActivityLifecycleCallbacks follower = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity a, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity a) {
            if (a == activity) {
                viewLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START);
            }
        }

        @Override
        public void onActivityResumed(Activity a) {
            if (a == activity) {
                viewLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
            }
        }

        @Override
        public void onActivityPaused(Activity a) {
            if (a == activity) {
                viewLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
            }
        }

        @Override
        public void onActivityStopped(Activity a) {
            if (a == activity) {
                viewLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity a, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity a) {
            if (a == activity) {
                detach();
            }
        }
    };

    /** Attaches to the host activity: the view is created now and then follows the activity. */
    public void attach(Activity host) {
        activity = host;
        viewLifecycle.setCurrentState(Lifecycle.State.CREATED);
        host.getApplication().registerActivityLifecycleCallbacks(follower);
    }

    /** Destroys the view (cancelling its lifecycleScope) and stops following the activity. */
    public void detach() {
        if (activity == null) {
            return;
        }
        activity.getApplication().unregisterActivityLifecycleCallbacks(follower);
        activity = null;
        viewLifecycle.setCurrentState(Lifecycle.State.DESTROYED);
    }

    /**
     * This stub returns the same owner at any time, even before attach or after detach. AndroidX's
     * Fragment.getViewLifecycleOwner instead throws IllegalStateException while the fragment has
     * no view, that is, before onCreateView or after onDestroyView.
     */
    public LifecycleOwner getViewLifecycleOwner() {
        return viewLifecycleOwner;
    }
}
