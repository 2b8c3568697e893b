/*
 * Resolves a link in the view model scope and publishes progress and result through liveData.
 * lastUrl lets Home skip a re-submitted link.
 */
package unnamed

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** liveData: true while a link resolves, then its ParseResult, or false when it failed; null once handled. */
class HomeViewModel(application: Application) : AndroidViewModel(application) {
    val liveData = MutableLiveData<Any?>(null)
    var lastUrl: String? = null

    fun resolve(url: String) {
        liveData.value = true
        viewModelScope.launch {
            // The assignment runs back on the scope's main dispatcher after withContext returns,
            // so setting value directly is allowed.
            liveData.value = try {
                withContext(Dispatchers.IO) { SourceResolver.resolveSource(url) }
            } catch (e: Throwable) {
                DebugLog.log("resolve failed: $e")
                false
            }
        }
    }
}
