package com.cleversolutions.targetad;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Error callback that also reports which CacheTarget the failure concerns.
 */
public interface AdErrorListener extends ErrorListener {

        void onAdError(@NotNull CacheTarget type, @Nullable String message);

}
