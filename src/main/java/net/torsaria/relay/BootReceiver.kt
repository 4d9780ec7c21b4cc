package net.torsaria.relay

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Auto start: starts the relay when the device boots, if the dropdown's "Auto start" is on. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Other broadcasts are ignored. With auto start off, a boot leaves the relay stopped.
        if (intent.action == Intent.ACTION_BOOT_COMPLETED && RelayPrefs.autoStart(context)) RelayService.start(context)
    }
}
