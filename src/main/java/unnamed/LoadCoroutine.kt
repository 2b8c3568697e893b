/*
 * Coroutine body that runs the fragment's load and ignores its scope.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope

class LoadCoroutine(val fragment: RefreshableFragment, val continuation: Any?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = fragment.load()
}
