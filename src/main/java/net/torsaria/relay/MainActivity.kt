package net.torsaria.relay

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.PopupMenu
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.webkit.WebViewAssetLoader
import net.torsaria.relay.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private val handler = Handler(Looper.getMainLooper())
    private var loadedLink = false

    // Serves the hub bundled in the APK's assets on the virtual https asset host; used as a
    // fallback when the site fails to load.
    private val assetLoader: WebViewAssetLoader by lazy {
        WebViewAssetLoader.Builder()
            .addPathHandler("/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()
    }
    private val BUNDLED_ORIGIN = "https://appassets.androidplatform.net"
    private val baseDomain = (Uri.parse("https://www.relayhub.example").host ?: "").removePrefix("www.")
    private var triedBundled = false
    private var linkQuery = "" // query string of the relay link, carried over to the bundled fallback
    private var pendingPermRequest: PermissionRequest? = null
    private val reqMediaPerms = 2
    private val startingHtml = """<!doctype html><meta name=viewport content="width=device-width,initial-scale=1">
           <body style="margin:0;display:flex;align-items:center;justify-content:center;height:100vh;
           background:#faf6ef;color:#2a342f;font:17px -apple-system,Roboto,sans-serif;text-align:center">
           <div><div style="font-size:2.4rem;margin-bottom:.4em">📡</div>Starting the hub…<br>
           <span style="opacity:.6;font-size:.85em">first launch can take a few seconds</span></div>"""

    // Wait for the on-device relay (RelayService) to come up, then load its link in the WebView.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        requestNotifications() // notification permission on Android 13+

        configureWebView()

        // Hub settings dropdown (just "Auto start"); visibility is synced in syncSettingsBtn.
        binding.settingsBtn.setOnClickListener { showSettingsMenu() }
        // Hidden until a loaded page's URL shows it is the hub home.
        binding.settingsBtn.visibility = View.GONE

        // Back navigates the WebView's history before exiting.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Disabling this callback before re-dispatching lets the default handler finish
                // the activity instead of calling back here.
                if (binding.web.canGoBack()) binding.web.goBack()
                else { isEnabled = false; onBackPressedDispatcher.onBackPressed() }
            }
        })

        RelayService.start(this)
        awaitRelayThenLoad()
    }

    // Poll until the on-device relay has published its link, then load it; until then show the
    // starting screen, or the error screen if the relay reported one.
    private fun awaitRelayThenLoad(attempt: Int = 0) {
        // Set once and never cleared, so polls already queued stop as soon as the link loads.
        if (loadedLink) return
        val link = RelayService.link
        if (link != null) {
            loadedLink = true
            // Empty when the link has no "?"; "…?a=1&b=2" keeps "a=1&b=2".
            linkQuery = link.substringAfter("?", "") // kept for the bundled fallback
            binding.web.loadUrl(link)
            return
        }
        val err = RelayService.lastError
        val want = err ?: "starting"
        // Reloads the page only when the state changes, so 200 ms polling doesn't reload the same
        // screen every tick; a new error text replaces the old one.
        if (want != splashShown) {
            splashShown = want
            binding.web.loadDataWithBaseURL(null, if (err != null) errorHtml(err) else startingHtml, "text/html", "utf-8", null)
        }
        // ~60s of fast polling for a slow first start, then poll once a second.
        handler.postDelayed({ awaitRelayThenLoad(attempt + 1) }, if (attempt < 300) 200L else 1000L)
    }
    /**
     * Starts empty so the first poll always shows a screen.
     */
    private var splashShown = ""

    /**
     * "&" must be escaped before "<", otherwise the "&lt;" just produced would become "&amp;lt;".
     */
    private fun errorHtml(msg: String) =
        """<!doctype html><meta name=viewport content="width=device-width,initial-scale=1">
           <body style="margin:0;padding:24px;height:100vh;box-sizing:border-box;display:flex;flex-direction:column;
           align-items:center;justify-content:center;text-align:center;
           background:#faf6ef;color:#2a342f;font:16px -apple-system,Roboto,sans-serif">
           <div style="font-size:2rem">⚠️</div><h3 style="margin:.3em 0">The hub couldn't start</h3>
           <p style="opacity:.8;margin:.2em 0">The offline relay failed on this device:</p>
           <pre style="white-space:pre-wrap;word-break:break-word;background:#efe9dd;padding:12px;border-radius:8px;
           max-width:100%;font-size:.8rem">${msg.replace("&", "&amp;").replace("<", "&lt;")}</pre>
           <p style="opacity:.6;font-size:.85em">Screenshot this and send it back.</p>"""

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        binding.web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true           // localStorage
            mediaPlaybackRequiresUserGesture = false // allow media playback without a user gesture
            databaseEnabled = true
        }
        binding.web.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                var u = request.url
                // The root of the asset host maps to the bundled index.html.
                if (u.host == "appassets.androidplatform.net" && (u.path.isNullOrEmpty() || u.path == "/"))
                    u = u.buildUpon().path("/index.html").build()
                return assetLoader.shouldInterceptRequest(u)
            }
            // Returning true cancels the navigation; foreign URLs are dropped, not handed to
            // another app.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = !isOurUrl(url)
            // If the site fails to load in the main frame, fall back once to the bundled hub.
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Only a main-frame failure on the site triggers this, and triedBundled makes it
                // one-shot, so a failing bundled page can't loop.
                if (request.isForMainFrame && !triedBundled && request.url.toString().startsWith("https://www.relayhub.example")) {
                    triedBundled = true
                    val q = if (linkQuery.isNotEmpty()) "?$linkQuery" else ""
                    view.loadUrl("$BUNDLED_ORIGIN/index.html$q")
                }
            }
            override fun onPageFinished(view: WebView, url: String) {
                // Tell the page which site origin it belongs to.
                view.evaluateJavascript("try{localStorage.setItem('kbz.siteOrigin','https://www.relayhub.example')}catch(e){}", null)
                syncSettingsBtn(url); syncKeepAwake(url)
            }
            // Fires on same-document fragment changes that onPageFinished doesn't.
            override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) { syncSettingsBtn(url); syncKeepAwake(url) }
        }
        binding.web.webChromeClient = object : WebChromeClient() {
            // When the page asks for camera or microphone capture, ask Android for CAMERA/RECORD_AUDIO
            // if not yet granted, then grant the page's request.
            override fun onPermissionRequest(request: PermissionRequest) = runOnUiThread {
                val res = request.resources
                val needed = mutableListOf<String>()
                if (res.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE) &&
                    ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                    needed += Manifest.permission.CAMERA
                if (res.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE) &&
                    ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                    needed += Manifest.permission.RECORD_AUDIO
                // Only one request can wait for a prompt, so a second one arriving meanwhile is
                // denied.
                if (needed.isEmpty()) request.grant(res)
                else if (pendingPermRequest != null) request.deny()
                else {
                    pendingPermRequest = request
                    ActivityCompat.requestPermissions(this@MainActivity, needed.toTypedArray(), reqMediaPerms)
                }
            }
        }
    }

    // After the user answers the camera/mic prompt above, hand the result back to the page's
    // getUserMedia call (so it resolves with a stream, or rejects cleanly if they said No).
    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Code 1, the notification request, is ignored here.
        if (requestCode != reqMediaPerms) return
        // Nothing to answer if no request is waiting.
        val req = pendingPermRequest ?: return
        pendingPermRequest = null
        runOnUiThread {
            // An empty result means the prompt was interrupted, which counts as a refusal. Only
            // permissions not already held appear in grantResults.
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) req.grant(req.resources)
            else req.deny()
        }
    }

    // The hub settings dropdown with the "Auto start" toggle, anchored on the settings button.
    private fun showSettingsMenu() {
        val popup = PopupMenu(this, binding.settingsBtn)
        val item = popup.menu.add(0, 1, 0, R.string.auto_start)
        item.isCheckable = true
        item.isChecked = RelayPrefs.autoStart(this)
        popup.setOnMenuItemClickListener {
            if (it.itemId == 1) {
                // PopupMenu doesn't toggle checkable items itself, so the state is flipped and
                // saved here.
                val on = !it.isChecked
                it.isChecked = on
                RelayPrefs.setAutoStart(this, on)
                true
            } else false
        }
        popup.show()
    }

    // Only our own hosts load in the WebView; loads of any other URL are cancelled.
    private fun isOurUrl(url: String): Boolean {
        // Our own offline hub (assets served from the local https host) is always in-app.
        if (url.startsWith(BUNDLED_ORIGIN)) return true
        // Relative or unparseable URLs have no host and are rejected.
        val host = try { Uri.parse(url).host } catch (_: Exception) { null } ?: return false
        // The site's own domain and its subdomains stay in the WebView.
        return baseDomain.isNotEmpty() && (host == baseDomain || host.endsWith(".$baseDomain"))
    }

    // Show the settings button on the hub home (site or bundled page without a fragment) and
    // hide it elsewhere.
    private fun syncSettingsBtn(url: String?) {
        // Only the www form of the site counts as home; a bare-domain URL stays in the WebView but
        // hides the button.
        val onHome = url != null && (url.startsWith("https://www.relayhub.example") || url.startsWith(BUNDLED_ORIGIN)) &&
            Uri.parse(url).fragment.isNullOrEmpty()
        binding.settingsBtn.visibility = if (onHome) View.VISIBLE else View.GONE
    }

    // Keep the screen on while one of our pages shows a fragment route (#/…); otherwise let it
    // time out normally.
    private fun syncKeepAwake(url: String?) {
        // Off-site URLs never keep the screen on, even with a fragment.
        val inApp = url != null && isOurUrl(url) && !Uri.parse(url).fragment.isNullOrEmpty()
        if (inApp) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun requestNotifications() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            // Request code 1 keeps this result apart from the camera/mic code.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
    }

    // The relay stops when the activity finishes.
    override fun onDestroy() {
        // Drops queued polls so none run against a destroyed activity.
        handler.removeCallbacksAndMessages(null)
        // isFinishing is false when the activity is recreated for a configuration change, so the
        // relay keeps running then.
        if (isFinishing) RelayService.stop(this)
        super.onDestroy()
    }
}
