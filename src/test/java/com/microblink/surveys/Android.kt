/*
 * Helpers that let WorkManager jobs run under Robolectric: one marks the active network as
 * connected and starts WorkManager, the other pumps the main looper until a condition holds.
 */
package com.microblink.surveys

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Starts WorkManager as an app's merged manifest would, on a network that counts as connected.
 */
fun startWorkManager(context: Context) {
    val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    // Call this once, before any WorkManager.getInstance; initializing twice throws.
    WorkManager.initialize(context, Configuration.Builder().build())
}

/**
 * Runs the main looper, as an app's main thread would, until [done]; for 10 seconds at most.
 */
fun runMainLooperUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        // idle() runs only what is already due, so the pause lets background threads post more
        // before the next pass.
        Thread.sleep(20)
    }
}
