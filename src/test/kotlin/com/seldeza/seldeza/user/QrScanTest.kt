/*
 * Checks QrScanActivity by showing its camera a PNG of a generated QR code, passed through the
 * "seldeza.camera.image" system property, and then watching the stub server's links and the
 * dialogs shown. scan writes the image, grants the camera if asked, signs in and builds the
 * activity, keeping the controller so tearDown can close it. The image and permission are set up
 * before the activity is built, so they are in place when the screen starts.
 */
package com.seldeza.seldeza.user

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.seldeza.seldeza.R
import com.seldeza.seldeza.StubServerRule
import com.seldeza.seldeza.StubServerRule.Companion.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The QR scan screen links the child whose code the camera sees, and asks for the camera first. */
@RunWith(RobolectricTestRunner::class)
class QrScanTest {
    @get:Rule
    val stub = StubServerRule()
    private var controller: ActivityController<QrScanActivity>? = null

    @After
    fun tearDown() {
        // System properties last for the whole JVM, so clearing this keeps a later test from
        // scanning this test's image.
        System.clearProperty("seldeza.camera.image")
        controller?.pause()?.stop()?.destroy()
    }

    /** Points the camera at a QR code holding [text] (written to a temporary PNG) and opens the screen. */
    private fun scan(text: String?, granted: Boolean = true): QrScanActivity {
        if (text != null) {
            // Each dark module of the 240 by 240 matrix becomes a black pixel and every other
            // pixel white.
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
            val bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888)
            for (x in 0 until 240) for (y in 0 until 240) bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
            val file = File.createTempFile("qrcode", ".png").apply { deleteOnExit() }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // Set only when text is given; with null, no image is supplied.
            System.setProperty("seldeza.camera.image", file.path)
        }
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        stub.signIn()
        return Robolectric.buildActivity(QrScanActivity::class.java).also { controller = it }.setup().get()
    }

    private fun links() = stub.server.objects("links").map { it.getLong("adultId") to it.getLong("kidId") }

    private fun dialogMessage() = ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    @Test
    fun scannedChildKeyLinksTheChildAndCloses() {
        val activity = scan("EXKEY-ZOE")
        waitFor { activity.isFinishing }
        // The scanned key links adult 1 to child 13.
        assertTrue(1L to 13L in links())
    }

    @Test
    fun unknownKeyShowsTheServerError() {
        val activity = scan("EXKEY-NOBODY")
        waitFor { dialogMessage() != null }
        assertEquals(activity.getString(R.string.qr_scan_error_unknown_key), dialogMessage())
        assertFalse(activity.isFinishing)
        // The server still holds only its two starting links.
        assertEquals(2, links().size)
    }

    @Test
    fun deniedCameraShowsTheRationale() {
        val activity = scan(null, granted = false)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // The denial is delivered by hand so the activity's permission callback runs with
        // PERMISSION_DENIED.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(activity.mainLooper).idle()
        assertEquals(activity.getString(R.string.qr_scan_camera_permission_rationale), dialogMessage())
    }
}
