/*
 * Writes debug messages to the Android log under one fixed tag.
 */
package ai.brivenix.unity

import android.util.Log

object BrivenixLogger {
    private const val TAG = "Brivenix"
    fun d(message: String) {
        Log.d(TAG, message)
    }
}
