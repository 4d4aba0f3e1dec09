package base.common.view.util

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens the contact page at url in whatever app views it. */
fun openMail(context: Context, url: String) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}
