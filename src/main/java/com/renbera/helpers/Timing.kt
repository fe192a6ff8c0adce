package com.renbera.helpers

import android.util.Log

object Timing {
    /** Logs how long has passed since [startNanos], a System.nanoTime() reading. */
    class Duration(startNanos: Long, label: String) {
        init {
            Log.d("Timing", "$label in ${(System.nanoTime() - startNanos) / 1_000_000} ms")
        }
    }
}
