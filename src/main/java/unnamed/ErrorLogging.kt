/*
 * Error-log helpers that build each message by plain string concatenation and log it under the tag
 * the caller passes.
 */
package unnamed

import android.util.Log

fun logErrorThrowable(prefix: String, t: Throwable, tag: String) { Log.e(tag, prefix + t) }

fun logErrorWithCause(prefix: String, name: String, middle: String, t: Throwable, tag: String) { Log.e(tag, prefix + name + middle + t) }
