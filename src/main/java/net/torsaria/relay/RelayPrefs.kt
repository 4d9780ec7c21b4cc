package net.torsaria.relay

import android.content.Context

/** Settings store for the hub's in-app options (the settings dropdown), currently the "Auto start" flag. */
object RelayPrefs {
    private const val PREFS = "relay"
    private const val AUTO_START = "autoStart"

    /**
     * False until the user turns the option on.
     */
    fun autoStart(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(AUTO_START, false)

    /**
     * apply() writes in the background and doesn't report failure.
     */
    fun setAutoStart(ctx: Context, on: Boolean) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(AUTO_START, on).apply()
}
