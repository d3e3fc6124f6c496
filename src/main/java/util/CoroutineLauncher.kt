package util

import android.util.Log
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object CoroutineLauncher {
    // One shared scope; the SupervisorJob and the handler keep a failing block from stopping others.
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, e -> Log.w("CoroutineLauncher", e) }
    )

    /** Runs [block] in the background. */
    fun launchSupervised(block: suspend CoroutineScope.() -> Unit) {
        // Failures are only logged; the caller gets no job, so it cannot wait for or cancel the
        // block.
        scope.launch(block = block)
    }
}
