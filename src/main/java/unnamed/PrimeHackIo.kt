package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import java.io.InputStream

/** Reads until [buf] is full or the stream ends; the count read. */
fun InputStream.readFully(buf: ByteArray): Int = readNBytes(buf, 0, buf.size)

/** AndroidX's registerReceiver, exported so adb broadcasts reach it. */
fun Context.registerReceiverCompat(receiver: BroadcastReceiver, filter: IntentFilter) = ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
