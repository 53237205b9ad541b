package com.cleversolutions.targetad;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Cache of ad content keyed by CacheTarget; getFile and validate may return null, and saveBytes
 * accepts a null byte array.
 */
public interface AdCache {

        void remove(@NotNull CacheTarget target);

        @Nullable
        File getFile(@NotNull CacheTarget target);

        void startLoad(@NotNull CacheTarget target, @NotNull ErrorListener listener);

        @Nullable
        String validate(@NotNull CacheTarget target);


        @Nullable
        Object load(@NotNull CacheTarget target, @NotNull ErrorListener listener);

        void saveBytes(@NotNull CacheTarget target, @Nullable byte[] content);

}
