/*
 * Inflates the main layout and gives the activity its root, web view and settings button as one
 * object, failing at once if either child id is missing.
 */
package net.torsaria.relay.databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageButton
import android.webkit.WebView
import net.torsaria.relay.R

/** View binding of res/layout/activity_main.xml, written by hand where Gradle would generate it. */
class ActivityMainBinding private constructor(val root: FrameLayout, val web: WebView, val settingsBtn: ImageButton) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            // No parent is passed, so the root stays detached until the caller adds it.
            val root = inflater.inflate(R.layout.activity_main, null, false) as FrameLayout
            return ActivityMainBinding(root, root.findViewById(R.id.web)!!, root.findViewById(R.id.settingsBtn)!!)
        }
    }
}
