/*
 * Runs the whole app under Robolectric for a chosen time and prints each change in what the web
 * view shows, instead of asserting anything.
 */
package net.torsaria.relay

import android.os.Looper
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The start, with Robolectric doing Android's part: mvn -q test -Dtest=AppHost -Drelay.seconds=N */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Starts the relay from the intent the activity fired, since Robolectric only records it.
        val service = Robolectric.buildService(RelayService::class.java, shadowOf(activity.get()).nextStartedService).create().startCommand(0, 1)
        val web = shadowOf(activity.get().findViewById<WebView>(R.id.web)!!)
        var shown = ""
        // Ten 100 ms ticks per second, so 20 gives 200; each advances the main looper and also
        // sleeps for real so the relay thread runs.
        repeat(System.getProperty("relay.seconds", "20").toInt() * 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // Tags become spaces and whitespace collapses, so an HTML screen prints as one line.
            val now = web.lastLoadedUrl ?: web.lastLoadDataWithBaseURL?.data?.replace(Regex("<[^>]*>"), " ")?.replace(Regex("\\s+"), " ")?.trim() ?: ""
            if (now != shown) { shown = now; println("WebView shows: $now") }
            Thread.sleep(100)
        }
        activity.get().finish()
        activity.pause().stop().destroy()
        if (shadowOf(RuntimeEnvironment.getApplication()).nextStoppedService != null) service.destroy()
    }
}
