/*
 * Logs each key and value in the extras of a received broadcast under one tag, or logs a warning
 * when there are no extras to show.
 */
package com.cleversolutions.targetad

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

class ConversionReceiver : BroadcastReceiver() {
    override fun onReceive(
        context: Context?,
        intent: Intent?
    ) {
        Log.i("CASInstallReferrer", "onReceive")
        // A null intent also gives null extras here, so it takes the same warning branch as an
        // intent without extras.
        val extras = intent?.extras
        if (extras != null) {
            for (key in extras.keySet()) {
                Log.i("CASInstallReferrer", "$key : ${extras[key]}")
            }
        } else {
            Log.w("CASInstallReferrer", "Intent or Extras are empty")
        }
    }

}
