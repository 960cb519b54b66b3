// Small replacement for Anko's doAsync and uiThread, which no registry here serves.
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import kotlin.concurrent.thread

class AnkoAsyncContext<T>(val receiver: T)

/** Runs task on a background thread, with this as the receiver handed to uiThread. */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit) {
    val context = AnkoAsyncContext(this)
    thread(isDaemon = true) { context.task() }
}

/** Runs f on the main thread, through the main Looper. */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit) {
    // Always posts; Anko calls f at once on the main thread.
    Handler(Looper.getMainLooper()).post { f(receiver) }
}
