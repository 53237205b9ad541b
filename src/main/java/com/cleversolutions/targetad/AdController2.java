package com.cleversolutions.targetad;

import android.app.Activity;
import android.content.Context;

import com.cleversolutions.targetad.views.InterstitialBaseActivity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Ad controller that receives both plain and target-tagged errors; getConfig may return null.
 */
public interface AdController2 extends ErrorListener, AdErrorListener {
    @Nullable
    KitCache getConfig();

    void initialize(@NotNull Context context);
    void show();
    void load();
    void destroy();
    /**
     * Takes the Activity as its second argument, not a KeyEvent.
     */
    boolean onKeyDown(int keyCode, @NotNull Activity event);
    void bindActivity(@NotNull InterstitialBaseActivity activity);
}
