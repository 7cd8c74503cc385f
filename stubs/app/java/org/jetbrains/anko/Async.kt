// Stand-in for Anko, written for this project: Anko (org.jetbrains.anko) is not served by any
// registry, so this file gives only what the app calls: doAsync, which runs its task on a
// background executor with an AnkoAsyncContext receiver (the callers use none of its members).
package org.jetbrains.anko

import java.util.concurrent.Executors
import java.util.concurrent.Future

class AnkoAsyncContext<T>

private val executor = Executors.newCachedThreadPool()

fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> =
    executor.submit<Unit> { AnkoAsyncContext<T>().task() }
