package com.cleversolutions.targetad;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Observer of a CacheTarget, told each time the target's state changes.
 */
public interface CacheObserver extends ErrorListener {

        /**
         * Called on every state change of the target. The message may be null.
         */
        void onStateChanged(@NotNull CacheTarget target, @Nullable String message);

}
