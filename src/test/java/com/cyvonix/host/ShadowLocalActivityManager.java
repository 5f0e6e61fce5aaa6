/*
 * Keeps the embedded activities of one ActivityGroup or TabActivity, each under an id, as
 * Robolectric controllers whose parent and window container are the group's. startActivity either
 * hands a new intent to the child already under that id or destroys it and builds, creates and
 * resumes a fresh one, then makes that id current. The dispatch calls pass pause, stop and resume
 * to the current child only, while dispatchDestroy and removeAllActivities tear down every child.
 */
package com.cyvonix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import java.util.LinkedHashMap;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part for ActivityGroup and TabActivity: LocalActivityManager.startActivity fails under
 * Robolectric at SDK 35 inside ActivityThread.startActivityNow, so embedded activities are built by
 * Robolectric with the group as their parent.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {
    /**
     * Set by the constructor; startActivity uses it as each new child's parent and window
     * container.
     */
    private Activity parent;
    /**
     * Insertion-ordered, so removeAllActivities destroys children oldest first.
     */
    private final LinkedHashMap<String, ActivityController<? extends Activity>> children = new LinkedHashMap<>();
    /**
     * Id of the child started last; null before any start and after that child is destroyed.
     */
    private String currentId;

    @Implementation
    protected void __constructor__(Activity parent, boolean singleMode) {
        this.parent = parent;
    }

    @Implementation
    protected Window startActivity(String id, Intent intent) {
        ActivityController<? extends Activity> child = children.get(id);
        // Reuse needs the same id, the same component and no FLAG_ACTIVITY_CLEAR_TOP. Starting the
        // same class under the same id again only delivers onNewIntent; with CLEAR_TOP the old
        // child is destroyed and a new one is built.
        if (child != null && child.get().getIntent().getComponent().equals(intent.getComponent())
                && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0) {
            child.newIntent(intent);
        } else {
            if (child != null) destroyActivity(id, true);
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                child = Robolectric.buildActivity(cls, intent);
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            shadowOf(child.get()).setParent(parent);
            child.get().getWindow().setContainer(parent.getWindow());
            children.put(id, child);
            // The new child is brought all the way to resumed, the state of a shown tab's
            // activity.
            child.create().start().postCreate(null).resume();
        }
        currentId = id;
        return child.get().getWindow();
    }

    @Implementation
    protected Window destroyActivity(String id, boolean finish) {
        ActivityController<? extends Activity> child = children.remove(id);
        if (child == null) return null;
        // Clearing the id keeps getCurrentActivity from looking up a removed child and calling get
        // on null.
        if (id.equals(currentId)) currentId = null;
        child.pause().stop().destroy();
        return child.get().getWindow();
    }

    @Implementation
    protected Activity getCurrentActivity() {
        return currentId == null ? null : children.get(currentId).get();
    }

    @Implementation
    protected String getCurrentId() {
        return currentId;
    }

    @Implementation
    protected Activity getActivity(String id) {
        ActivityController<? extends Activity> child = children.get(id);
        return child == null ? null : child.get();
    }

    /**
     * No state is restored or saved for children, so saveInstanceState below returns null.
     */
    @Implementation
    protected void dispatchCreate(Bundle state) {
    }

    @Implementation
    protected Bundle saveInstanceState() {
        return null;
    }

    @Implementation
    protected void dispatchResume() {
        ActivityController<? extends Activity> child = currentId == null ? null : children.get(currentId);
        // A child that is finishing is not resumed again.
        if (child != null && !child.get().isFinishing()) child.resume();
    }

    @Implementation
    protected void dispatchPause(boolean finishing) {
        ActivityController<? extends Activity> child = currentId == null ? null : children.get(currentId);
        if (child != null) child.pause();
    }

    @Implementation
    protected void dispatchStop() {
        ActivityController<? extends Activity> child = currentId == null ? null : children.get(currentId);
        if (child != null) child.stop();
    }

    @Implementation
    protected void removeAllActivities() {
        // The ids are copied first because destroyActivity removes from the map while the loop
        // runs.
        for (String id : children.keySet().toArray(new String[0])) destroyActivity(id, true);
    }

    @Implementation
    protected void dispatchDestroy(boolean finishing) {
        removeAllActivities();
    }
}
