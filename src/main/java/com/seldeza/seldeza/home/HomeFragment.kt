/*
 * Shows a web page in a WebView, with a toolbar bound to the activity-scoped HomeViewModel whose
 * login and host buttons open the login screen or notify the host activity. PageClient writes page
 * start and finish into the view model's loading flag, and pull-to-refresh reloads the page while
 * viewModel.refreshing drives the spinner. The WebView's history is saved into savedState on each
 * pause and restored when the view is recreated, so the tab reopens on its last page. Back presses
 * walk the WebView history before leaving the screen. A HOME_RESELECTED local broadcast, heard
 * only between onStart and onStop, reloads the home page.
 */
package com.seldeza.seldeza.home

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.seldeza.seldeza.R
import com.seldeza.seldeza.user.LoginActivity
import app.mobile.core.HomeHostListener
import app.mobile.core.databinding.FragmentHomeBinding
import app.core.shared.ui.ErrorMessage
import app.mobile.core.home.HomeViewModel
import app.support.ui.dialogs.showErrorDialog

/**
 * Because the constructor takes an argument, the system can only recreate this fragment through a
 * FragmentFactory that supplies the view model factory.
 */
class HomeFragment(
	private val viewModelFactory: HomeViewModel.ViewModelFactory
): Fragment() {

	/**
	 * Assigned in onAttach, which must run before onCreateView binds it into the toolbar.
	 */
	private lateinit var viewModel: HomeViewModel
	private val webViewClient = PageClient()
	/**
	 * Stays null when the host activity does not implement HomeHostListener, and then the host
	 * button does nothing.
	 */
	private var hostActivity: HomeHostListener? = null
	private lateinit var binding: FragmentHomeBinding
	private val backPressCallback = BackPressCallback(true)
	private val reselectReceiver = ReselectReceiver()
	/**
	 * Lives on the fragment instance rather than in savedInstanceState, so it survives view
	 * recreation but not recreation of the fragment itself.
	 */
	private var savedState: Bundle? = null

	/**
	 * Throws UninitializedPropertyAccessException if called before onCreateView has assigned
	 * binding, so the callbacks below rely on the view already existing.
	 */
	fun requireBinding(): FragmentHomeBinding = binding

	private fun openLogin() {
		val intent = Intent(requireContext(), LoginActivity::class.java)
		startActivity(intent)
		requireActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
	}

	override fun onAttach(context: Context) {
		super.onAttach(context)
		// Scoping to the activity lets other fragments of the same activity share this view model,
		// and lets it outlive this fragment.
		viewModel = ViewModelProvider(requireActivity(), viewModelFactory)[HomeViewModel::class.java]
		hostActivity = context as? HomeHostListener
		// Tying the callback to this fragment's lifecycle keeps it only while the fragment is
		// started, and removes it when the fragment is destroyed.
		requireActivity().onBackPressedDispatcher.addCallback(this, backPressCallback)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		val serviceWorkerController = ServiceWorkerController.getInstance()
		// The service worker client is shared by the whole app, so each onCreate replaces
		// whichever client was set before.
		serviceWorkerController.setServiceWorkerClient(ServiceWorkerInterceptor())
		serviceWorkerController.serviceWorkerWebSettings.apply {
			allowContentAccess = true
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		val binding = FragmentHomeBinding.inflate(inflater, container, false)
		binding.lifecycleOwner = this
		binding.toolBarContent.apply {
			viewModel = this@HomeFragment.viewModel
			// Index 0 opens the login screen and index 1 notifies the host activity, as mapped in
			// IndexedClickListener.
			loginButton.setOnClickListener(IndexedClickListener(0, this@HomeFragment))
			hostButton.setOnClickListener(IndexedClickListener(1, this@HomeFragment))
		}
		// Stored before the WebView setup below, because that code reads the binding back through
		// requireBinding().
		this.binding = binding
		binding.webView.apply {
			setLayerType(View.LAYER_TYPE_HARDWARE, null)
			webViewClient = this@HomeFragment.webViewClient
			settings.apply {
				javaScriptEnabled = true
				domStorageEnabled = true
			}
			// Restore the page kept in onPause, otherwise start at the home page
			if (savedState == null) {
				requireBinding().webView.loadUrl("https://parents.learning.example/mobile/")
			} else {
				// Brings back the back/forward history that onPause wrote into the Bundle.
				restoreState(savedState!!)
			}
		}
		// The listener only starts the reload, and the spinner state comes from
		// viewModel.refreshing, observed below.
		binding.webRefresh.setOnRefreshListener {
			requireBinding().webView.reload()
		}
		// Observing with viewLifecycleOwner drops the observer when the view is destroyed, so a
		// recreated view never gets duplicate updates.
		viewModel.refreshing.observe(viewLifecycleOwner) {
			requireBinding().webRefresh.isRefreshing = it
		}
		return requireBinding().root
	}

	override fun onResume() {
		super.onResume()
	}

	override fun onPause() {
		super.onPause()
		// A fresh Bundle each pause replaces the previous snapshot instead of merging into it.
		savedState = Bundle()
		requireBinding().webView.saveState(savedState!!)
	}

	override fun onStart() {
		super.onStart()
		// Registered in onStart and removed in onStop, so a reselect sent while the fragment is
		// stopped is dropped.
		LocalBroadcastManager.getInstance(requireContext()).registerReceiver(reselectReceiver, IntentFilter("HOME_RESELECTED"))
	}

	override fun onStop() {
		super.onStop()
		LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(reselectReceiver)
	}

	/**
	 * A nested class, not an inner one, so it reaches the fragment through the passed reference;
	 * any index other than 0 or 1 does nothing.
	 */
	class IndexedClickListener(private val index: Int, private val fragment: HomeFragment): View.OnClickListener {

		override fun onClick(v: View?) {
			when(index) {
				0 -> fragment.openLogin()
				1 -> fragment.hostActivity?.onHomeTabClicked()
			}
		}
	}

	inner class PageClient: WebViewClient() {
		override fun onPageFinished(view: WebView?, url: String?) {
			super.onPageFinished(view, url)
			viewModel.loading.value = false
		}

		override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
			super.onPageStarted(view, url, favicon)
			viewModel.loading.value = true
		}

		/**
		 * Returning true stops the WebView from loading the URL itself. For example, a tel: link
		 * sets handled, checks for the com.whatsapp package, and then either fires ACTION_VIEW
		 * with that URL or shows an error dialog. Matching uses contains, so the scheme text
		 * counts anywhere in the URL.
		 */
		override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
			var handled = false
			// A missing request or URL returns false, and the WebView loads it normally.
			val url = request?.url?.toString() ?: return false
			url.also {
				// Phone and WhatsApp links are handed to an external app
				if (it.contains("tel:") || it.contains("whatsapp:")) {
					handled = true
					val installed = try {
						// getPackageInfo throws NameNotFoundException when the package is absent,
						// which the catch turns into false.
						requireActivity().packageManager.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES)
						true
					} catch (e: PackageManager.NameNotFoundException) {
						false
					}
					if (installed) {
						val intent = Intent(Intent.ACTION_VIEW)
						intent.data = Uri.parse(it)
						startActivity(intent)
					} else {
						showErrorDialog(requireContext(), ErrorMessage(requireActivity().getString(R.string.error_app_not_installed),
							requireActivity().getString(R.string.error_whatsAap_not_installed_recovery), null), true) {
							// Dismissing the dialog runs the same back logic as the system back
							// button: step back in the WebView history, or else leave the screen.
							backPressCallback.handleOnBackPressed()
						}
					}
				}
			}
			return if (!handled) {
				// Everything else goes to the default handling, which lets the WebView load the
				// page.
				super.shouldOverrideUrlLoading(view, request)
			} else {
				handled
			}
		}
	}

	class ServiceWorkerInterceptor: ServiceWorkerClient() {
		override fun shouldInterceptRequest(request: WebResourceRequest): WebResourceResponse? {
			// Returning null lets the WebView fetch every service worker request itself.
			return null
		}
	}

	inner class BackPressCallback(enabled: Boolean): OnBackPressedCallback(enabled)  {
		override fun handleOnBackPressed() {
			// Pages in the WebView history are consumed before the screen itself is left.
			if (requireBinding().webView.canGoBack()) {
				requireBinding().webView.goBack()
			} else if (isEnabled) {
				// Disabling first makes the re-dispatched onBackPressed skip this callback and
				// reach the next handler, instead of coming straight back here.
				isEnabled = false
				requireActivity().onBackPressed()
			}
		}
	}

	inner class ReselectReceiver: BroadcastReceiver() {
		override fun onReceive(context: Context?, intent: Intent?) {
			if (intent?.action == "HOME_RESELECTED") {
				requireBinding().webView.loadUrl("https://parents.learning.example/mobile/")
			}
		}

	}
}
