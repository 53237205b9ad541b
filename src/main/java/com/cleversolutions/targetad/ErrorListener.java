/*
 * Callback that AdCache's startLoad and load take to report a non-null error message.
 */
package com.cleversolutions.targetad;

import org.jetbrains.annotations.NotNull;

public interface ErrorListener {

        void onError(@NotNull String message);

}
