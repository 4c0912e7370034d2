package de.miremex.android.main

import android.util.Log
import de.miremex.android.BuildConfig

/**
 * Short logging calls over android.util.Log, all under one app tag unless a tag is given.
 */
object L {
    private const val TAG = BuildConfig.APPLICATION_ID

    fun d(message: String) { Log.d(TAG, message) }

    fun i(message: String) { Log.i(TAG, message) }

    fun w(message: String) { Log.w(TAG, message) }

    fun e(message: String) { Log.e(TAG, message) }

    fun e(tag: String, message: String) { Log.e(tag, message) }

    fun e(throwable: Throwable) { Log.e(TAG, throwable.toString(), throwable) }
}
