package com.app.core.databinding

import android.view.View
import androidx.camera.view.PreviewView
import com.seldeza.seldeza.R
import com.seldeza.seldeza.util.LayoutBinding

/** Binding of activity_qr_scan: the camera preview (the layout wires the close button to onCloseButtonClick). */
class ActivityQrScanBinding(root: View) : LayoutBinding(root, 0) {
    val viewFinder: PreviewView = root.findViewById(R.id.view_finder)

    override fun bind() {}
}
