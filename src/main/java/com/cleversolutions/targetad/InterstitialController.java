package com.cleversolutions.targetad;

import android.app.Activity;
import android.content.Context;

import com.cleversolutions.targetad.views.InterstitialBaseActivity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Ad controller that receives both plain and target-tagged errors; getApp may return null.
 */
public interface InterstitialController extends ErrorListener, CacheObserver {
    /**
     * May be null, so callers check it before touching the app's cache.
     */
    @Nullable
    KitCache getApp();

    void onClick(@NotNull Context context);
    void close();
    void onShown();
    void onRestart();
    boolean tryShow(int type, @NotNull Activity activity);
    /**
     * InterstitialBaseActivity.onCreate calls this once its layout and controls are found.
     */
    void bindActivity(@NotNull InterstitialBaseActivity activity);
}
