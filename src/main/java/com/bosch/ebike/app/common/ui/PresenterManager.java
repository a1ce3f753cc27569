package com.bosch.ebike.app.common.ui;

import android.os.Bundle;
import android.util.LongSparseArray;

import com.bosch.ebike.app.common.util.AppUtils;

/**
 * Singleton manager of Presenter lifecycle. Stores presenters and retrieves them again
 * by an id saved in a {@link android.os.Bundle}.
 */
public final class PresenterManager {

    private static final String TAG = "f";

    /**
     * Created eagerly, so getInstance never needs locking.
     */
    private static final PresenterManager instance = new PresenterManager();

    /**
     * The counter to keep track of saved presenters (the id counter)
     */
    private long idCounter = 0;

    /**
     * The cached list of presenters
     */
    private final LongSparseArray<PresenterBase<? extends Object>> presenters = new LongSparseArray<>();

    private PresenterManager() {
    }

    /**
     * Static initializer for {@link PresenterManager}
     *
     * @return a reference to the presenter manager instance
     */
    public static PresenterManager getInstance() {
        return instance;
    }

    /**
     * Save the current Presenter state in a {@link android.os.Bundle}
     *
     * @param presenter the presenter
     * @param outState  the output bundle to save
     */
    public void savePresenter(PresenterBase<? extends Object> presenter, Bundle outState) {
        // The counter and the sparse array are not synchronized, so all access must stay on the
        // main thread.
        AppUtils.assertMainThread();

        // Pre-increment makes the first id 1; because getLong returns 0 when the key is missing, a
        // bundle without an id finds nothing.
        long presenterId = ++idCounter;

        presenters.put(presenterId, presenter);

        // The id and class name are saved together so restore can check that the types match.
        outState.putLong("PresenterManager.id", presenterId);
        outState.putString("PresenterManager.type", presenter.getClass().getName());
    }

    /**
     * Restore a saved Presenter from a {@link android.os.Bundle}.
     *
     * @param <T>     the template presenter type
     * @param inState the input bundle to restore presenter from
     * @return the presenter, or null if the bundle is null or the saved type does not match
     */
    public <T extends PresenterBase> T restorePresenter(Bundle inState) {
        AppUtils.assertMainThread();

        if (inState == null) {
            return null;
        }

        // If the key is missing the id reads as 0, which is never handed out, so the result is
        // null.
        long presenterId = inState.getLong("PresenterManager.id");

        String objectType = inState.getString("PresenterManager.type");

        // This is an unchecked cast; if the caller asks for the wrong type, it fails later at the
        // point of use.
        T result = (T) presenters.get(presenterId);

        // Verify the returned item matches the expectations
        if (result != null && !(result.getClass().getName().equals(objectType))) {
            // On a type mismatch the entry is left in the map and is not removed.
            return null;
        }

        // Each saved presenter can be restored only once; a second restore returns null.
        presenters.remove(presenterId);

        return result;
    }
}
