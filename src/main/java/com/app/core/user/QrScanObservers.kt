package com.app.core.user

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import com.seldeza.seldeza.R
import com.seldeza.seldeza.user.QrScanActivity

/** Closes the scan screen with RESULT_OK once the scanned child is linked. */
class QrScanProcessIdObserver(private val activity: QrScanActivity) : Observer<Int> {
    override fun onChanged(processId: Int?) {
        if (processId == QrScanViewModel.PROCESS_LINKED) {
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        }
    }
}

/** Shows why a scanned code could not be linked. */
class QrScanErrorMessageIdObserver(private val activity: QrScanActivity) : Observer<Int> {
    override fun onChanged(messageId: Int?) {
        messageId ?: return
        AlertDialog.Builder(activity)
            .setMessage(messageId)
            .setPositiveButton(R.string.error_message_dialog_dismiss, null)
            .show()
    }
}
