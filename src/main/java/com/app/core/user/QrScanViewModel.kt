package com.app.core.user

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.seldeza.api.ApiClient
import com.seldeza.api.ApiException
import com.seldeza.seldeza.R
import com.seldeza.seldeza.user.QrScanActivity
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Links the child whose exchange key a scanned QR code holds to the signed-in parent. */
class QrScanViewModel(private val apiClient: ApiClient) : ViewModel() {
    /** [PROCESS_LINKED] once the server has linked the child. */
    val processId = MutableLiveData<Int>()

    /** The string resource telling why the last link failed. */
    val errorMessageId = MutableLiveData<Int>()

    fun confirmExchangeKey(@Suppress("UNUSED_PARAMETER") activity: QrScanActivity, exchangeKey: String) {
        viewModelScope.launch {
            try {
                apiClient.post("/qr-links", JSONObject().put("exchangeKey", exchangeKey))
                processId.value = PROCESS_LINKED
            } catch (e: ApiException) {
                errorMessageId.value = errorMessages[e.code] ?: R.string.qr_scan_error_link_failed
            }
        }
    }

    companion object {
        const val PROCESS_LINKED = 1

        private val errorMessages = mapOf(
            ApiException.errorCodes["ERQR001"] to R.string.qr_scan_error_unknown_key,
            ApiException.errorCodes["ERQR002"] to R.string.qr_scan_error_already_linked,
            ApiException.errorCodes["ERQR005"] to R.string.qr_scan_error_no_key
        )
    }
}
