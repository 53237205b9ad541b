// Stand-in for the mediation SDK, which no registry serves here: written from this adapter's calls
// alone, with only the members it calls, so that its code runs under a host (the example, the tests).
package com.cleversolutions.basement

/** Observers in the order they were added; one may remove itself, or another, while invoke runs. */
class CASEvent<T> {
    private val observers = ArrayList<T>()

    val root: T?
        get() = synchronized(observers) { observers.firstOrNull() }

    fun add(observer: T) {
        synchronized(observers) { if (observer !in observers) observers += observer }
    }

    fun remove(observer: T) {
        synchronized(observers) { observers -= observer }
    }

    operator fun plus(observer: T): CASEvent<T> {
        add(observer)
        return this
    }

    operator fun invoke(action: (T) -> Unit) {
        for (observer in synchronized(observers) { ArrayList(observers) }) {
            if (synchronized(observers) { observer in observers }) action(observer)
        }
    }
}
