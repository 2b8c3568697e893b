/*
 * App-wide login flag as LiveData; a null value counts as logged out.
 */
package unnamed

import androidx.lifecycle.MutableLiveData

object LoginState {
    val state = MutableLiveData(false)

    fun isLoggedIn(): Boolean = state.value == true
}
