/*
 * Starts the back camera with CameraX once camera permission is granted, shows a preview, and runs
 * a QR analyzer on a single background thread. Each decoded value is handed to
 * viewModel.confirmExchangeKey on the main thread, but only while the volatile scanInProgress flag
 * is false. The analyzer thread sets that flag and onStart clears it, so at most one confirmation
 * is posted per start of the activity. If permission is missing, the user either sees a rationale
 * dialog first or gets a direct request, and onRequestPermissionsResult starts the camera on a
 * grant.
 */
package com.seldeza.seldeza.user

import android.Manifest
import android.app.Dialog
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View

import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil

import com.seldeza.seldeza.R

import com.app.core.databinding.ActivityQrScanBinding
import com.app.core.scanner.QrAnalyzerAdapter
import com.app.core.user.QrScanErrorMessageIdObserver
import com.app.core.user.QrScanProcessIdObserver
import com.app.core.user.QrScanViewModel
import base.app.core.di.ViewModelFactory
import com.common.ui.util.applyTheme
import dagger.android.AndroidInjection

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class QrScanActivity : AppCompatActivity() {
    /**
     * Written on the analyzer thread and reset on the main thread; volatile makes the reset
     * visible to the analyzer.
     */
    @Volatile
    private var scanInProgress: Boolean = false
    lateinit var viewModelFactory: ViewModelFactory
    private lateinit var viewModel: QrScanViewModel
    private lateinit var viewFinder: PreviewView
    private lateinit var imageCapture: ImageCapture
    private lateinit var cameraExecutor: ExecutorService
    private var dialog: Dialog? = null
    /**
     * Moves the analyzer result from the camera thread to the main thread before calling the
     * ViewModel.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        AndroidInjection.inject(this)
        applyTheme(this)
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        val binding: ActivityQrScanBinding = DataBindingUtil.setContentView(this, R.layout.activity_qr_scan)
        binding.lifecycleOwner = this
        viewFinder = binding.viewFinder
        viewModel = viewModels<QrScanViewModel> { viewModelFactory }.value
        // Request camera permissions
        if (checkSelfPermission(Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        )
            startCamera()
        else if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA))
            // If the user cancels, no request is sent and the camera stays off.
            AlertDialog.Builder(this)
                .setMessage(R.string.qr_scan_camera_permission_rationale)
                .setPositiveButton(R.string.qr_scan_camera_permission_rationale_ok) { _, _ ->
                    requestPermissions(arrayOf(Manifest.permission.CAMERA), RC_CAMERA_PERMISSION)
                }
                .setNegativeButton(R.string.qr_scan_camera_permission_rationale_cancel) { _, _ -> }
                .show()
        else
            requestPermissions(arrayOf(Manifest.permission.CAMERA), RC_CAMERA_PERMISSION)
        // This is created after startCamera may have been called, which works because the provider
        // listener is posted to the main thread and runs only after onCreate returns.
        cameraExecutor = Executors.newSingleThreadExecutor()
        viewModel.processId.observe(this, QrScanProcessIdObserver(this))
        viewModel.errorMessageId.observe(this, QrScanErrorMessageIdObserver(this))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops new analysis tasks from being accepted; a task already running may still finish.
        cameraExecutor.shutdown()
    }

    fun onCloseButtonClick(view: View) {
        finish()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == RC_CAMERA_PERMISSION)
            // A denial, or an unexpected result length, shows the rationale again with only a
            // dismiss button and leaves the camera off.
            if (grantResults.size != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder(this)
                    .setMessage(R.string.qr_scan_camera_permission_rationale).setCancelable(true)
                    .setPositiveButton(R.string.error_message_dialog_dismiss) { _, _ -> }
                    .setOnCancelListener { _ -> }.show()
            } else
                startCamera()
        else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onStart() {
        super.onStart()
        // Clearing the flag on every start re-enables scanning when the user returns to this
        // screen.
        scanInProgress = false
    }

    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor, so viewFinder access and lifecycle binding
        // happen on the main thread.
        cameraProviderFuture.addListener({
            // Used to bind the lifecycle of cameras to the lifecycle owner
            val cameraProvider = cameraProviderFuture.get()
            // Preview
            val preview = Preview.Builder().build().also {
                it.setSurfaceProvider(viewFinder.surfaceProvider)
            }
            imageCapture = ImageCapture.Builder().build()
            val imageAnalyzer = ImageAnalysis.Builder().build().also {
                // This callback runs on cameraExecutor; inside the posted block, it is the value
                // the adapter passes, not a Runnable argument.
                it.setAnalyzer(cameraExecutor, QrAnalyzerAdapter {
                    if (!scanInProgress) {
                        // The flag is set before posting, so frames decoded before the main thread
                        // runs the confirmation are dropped.
                        scanInProgress = true
                        mainHandler.post { viewModel.confirmExchangeKey(this, it) }
                    }
                })
            }
            // Select back camera as a default
            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
            // unbindAll lets a repeated startCamera call replace earlier bindings rather than add
            // to them. A binding failure is only logged, leaving the screen without a preview.
            try {
                // Unbind use cases before rebinding
                cameraProvider.unbindAll()
                // Bind use cases to camera
                cameraProvider.bindToLifecycle(
                    this, cameraSelector, preview, imageCapture, imageAnalyzer
                )
            } catch (exc: Exception) {
                Log.e(TAG, "Use case binding failed", exc)
            }
        }, ContextCompat.getMainExecutor(this))
    }

    companion object {
        private const val TAG = "QrScanActivity"
        /**
         * Matched in onRequestPermissionsResult; results with any other code are passed to super.
         */
        private const val RC_CAMERA_PERMISSION = 12345
    }
}
