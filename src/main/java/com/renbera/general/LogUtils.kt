/*
 * Logs a throwable at error level, tagged with the caller's class name.
 */
package com.renbera.general

import android.util.Log

object LogUtils {
    fun logException(e: Throwable, caller: Any) {
        Log.e(caller.javaClass.simpleName, e.message, e)
    }
}
