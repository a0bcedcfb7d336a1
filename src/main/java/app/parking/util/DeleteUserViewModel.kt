package app.parking.util

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Carries the text typed in the account-deletion confirmation dialog to the screen; null means
 * the dialog was cancelled.
 */
class DeleteUserViewModel : ViewModel() {
    private val result = MutableLiveData<String?>()

    fun deleteResult(): LiveData<String?> = result

    fun setDeleteResult(text: String?) {
        result.value = text
    }
}
