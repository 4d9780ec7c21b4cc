/*
 * Tests MainActivity under Robolectric by calling its WebView clients, menu, permission flow and
 * lifecycle directly, then checking what the WebView loaded, the window flags and which services
 * were started or stopped. Only the first test really runs the relay; the others set or clear
 * RelayService's shared fields to give the activity a known state. The top-level await helper is
 * also used by RelayServiceTest.
 */
package net.torsaria.relay

import android.Manifest.permission.CAMERA
import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.webkit.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File
import java.time.Duration

// Waits for the relay's thread, letting the main looper run.
fun await(done: () -> Boolean) {
    // Gives up after ten seconds of wall time; each pass advances the paused main looper by 200 ms
    // so posted callbacks run, then sleeps 20 ms so background threads can work.
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        Thread.sleep(20)
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val link = "https://www.relayhub.example/?relay=ws://127.0.0.1:8787"
    private val bundled = "https://appassets.androidplatform.net/index.html"
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity get() = controller.get()
    private val web get() = activity.findViewById<WebView>(R.id.web)!!
    private val client get() = shadowOf(web).webViewClient

    /**
     * link and lastError are static companion fields, so clearing them keeps one test's relay
     * state out of the next.
     */
    @Before fun reset() { RelayService.link = null; RelayService.lastError = null }

    /**
     * Minimal fake request in which only the URL and the main-frame flag vary.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * With no link yet, the activity shows a local starting page and asks for notification
     * permission; once the service publishes the link, that link is loaded.
     */
    @Test fun launchShowsStartingScreenThenLoadsRelayLink() {
        controller.setup()
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("Starting the hub"))
        assertArrayEquals(arrayOf(POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        val service = Robolectric.buildService(RelayService::class.java, shadowOf(activity).nextStartedService).create().startCommand(0, 1)
        try {
            await { shadowOf(web).lastLoadedUrl != null }
            assertEquals(link, shadowOf(web).lastLoadedUrl)
        } finally { service.destroy() }
    }

    /**
     * Only a main-frame failure of the relay link falls back: subresource and other-host errors
     * leave the link loaded. The bundled page gets the same relay query, and a second failure of
     * the link does not fall back again.
     */
    @Test fun siteErrorFallsBackToBundledHubOnce() {
        RelayService.link = link
        controller.setup()
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = ""
        }
        client.onReceivedError(web, request("$link/app.js", mainFrame = false), error)
        client.onReceivedError(web, request("https://other.example/"), error)
        assertEquals(link, shadowOf(web).lastLoadedUrl)
        client.onReceivedError(web, request(link), error)
        assertEquals("$bundled?relay=ws://127.0.0.1:8787", shadowOf(web).lastLoadedUrl)
        web.loadUrl(link)
        client.onReceivedError(web, request(link), error)
        assertEquals(link, shadowOf(web).lastLoadedUrl)
        // A request for the asset host's root is answered with the bundled index.html, compared as
        // text with the source file.
        val root = client.shouldInterceptRequest(web, request("https://appassets.androidplatform.net/"))!!
        assertEquals(File("src/main/assets/index.html").readText(), root.data.reader().readText())
    }

    /**
     * The settings button shows on a hub page and hides inside a #/room fragment or on another
     * host; the screen stays on only in a room on an own host.
     */
    @Test fun pageSyncsSettingsButtonKeepAwakeAndOrigin() {
        controller.setup()
        fun shows(url: String, settings: Int, awake: Boolean) {
            assertEquals(url, settings, activity.findViewById<View>(R.id.settingsBtn)!!.visibility)
            assertEquals(url, awake, activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON != 0)
        }
        client.onPageFinished(web, link)
        shows(link, View.VISIBLE, false)
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("kbz.siteOrigin"))
        client.doUpdateVisitedHistory(web, "$bundled#/room", false)
        shows("$bundled#/room", View.GONE, true)
        client.onPageFinished(web, bundled)
        shows(bundled, View.VISIBLE, false)
        client.onPageFinished(web, "https://other.example/#/room")
        shows("other host", View.GONE, false)
    }

    /**
     * Item id 1 is the Auto start toggle; its check mark mirrors the stored preference, and
     * tapping it flips both.
     */
    @Test fun settingsDropdownFlipsAutoStart() {
        controller.setup()
        RelayPrefs.setAutoStart(activity, true)
        activity.findViewById<View>(R.id.settingsBtn)!!.performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        val item = popup.menu.findItem(1)
        assertEquals("Auto start", item.title.toString())
        assertTrue(item.isChecked)
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
        assertFalse(item.isChecked || RelayPrefs.autoStart(activity))
    }

    @Test fun onlyOwnHostsLoad() {
        controller.setup()
        // false means the WebView loads the URL itself. The hub, its subdomains and the asset host
        // pass, while notrelayhub.example shows that a suffix match without a dot boundary is
        // refused.
        for (url in listOf(link, "https://cdn.relayhub.example/a", bundled)) assertFalse(url, client.shouldOverrideUrlLoading(web, url))
        for (url in listOf("https://other.example/", "https://notrelayhub.example/")) assertTrue(url, client.shouldOverrideUrlLoading(web, url))
    }

    @Test fun cameraRequestAsksAndroidThenAnswersThePage() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        app.grantPermissions(POST_NOTIFICATIONS) // Android takes one request at a time
        controller.setup()
        class Request : PermissionRequest() {
            var answer: Boolean? = null
            override fun getOrigin() = Uri.parse(link)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { answer = resources.contentEquals(getResources()) }
            override fun deny() { answer = false }
        }
        // Each round sends two page requests while the camera prompt is pending; the first stays
        // unanswered until the simulated result arrives, then is granted or denied to match it.
        for (result in listOf(PERMISSION_GRANTED, PERMISSION_DENIED)) {
            val request = Request()
            for (r in listOf(request, Request())) shadowOf(web).webChromeClient.onPermissionRequest(r)
            val asked = shadowOf(activity).lastRequestedPermission
            assertArrayEquals(arrayOf(CAMERA), asked.requestedPermissions)
            assertNull(request.answer)
            // Feeds the result in through the activity-result path that requestPermissions uses,
            // with RESULT_OK and the permission names and results as extras.
            shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, -1,
                Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result)))
            assertEquals(result == PERMISSION_GRANTED, request.answer)
        }
        // With the camera already granted, the page is granted at once.
        app.grantPermissions(CAMERA)
        val request = Request()
        shadowOf(web).webChromeClient.onPermissionRequest(request)
        assertEquals(true, request.answer)
    }

    @Test fun backGoesBackInHistoryThenLeaves() {
        controller.setup()
        shadowOf(web).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(web).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    /**
     * A destroy without finish, as on rotation, leaves the relay running; a finishing activity
     * stops it.
     */
    @Test fun finishingStopsRelayButRotationDoesNot() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        controller.setup().pause().stop().destroy()
        assertNull(app.nextStoppedService)
        Robolectric.buildActivity(MainActivity::class.java).setup().apply { get().finish() }.pause().stop().destroy()
        assertEquals(RelayService::class.java.name, app.nextStoppedService.component!!.className)
    }
}
