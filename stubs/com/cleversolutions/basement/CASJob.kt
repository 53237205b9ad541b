// Stand-in for the mediation SDK, which no registry serves here: written from this adapter's calls
// alone, with only the members it calls, so that its code runs under a host (the example, the tests).
package com.cleversolutions.basement

import java.util.concurrent.Future

class CASJob(private val future: Future<*>) {
    /** Stops the job if it has not started yet. */
    fun cancel() {
        future.cancel(false)
    }
}
