/*
 * Reads the device's advertising id and stores it under "GAID" in two private preference files,
 * "dev_pref" and "ads_pref". init keeps the application context and fetches at once. The fetch
 * runs on the calling thread. A failure is logged, and a null or empty id writes nothing.
 */
package com.video.downloader

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import unnamed.DebugLog

object GAIDRetriever {
    @Volatile private var context: Context? = null

    fun init(context: Context) {
        // The application context is kept rather than the caller's, so this object never holds an
        // activity.
        this.context = context.applicationContext
        getGAIDAsync()
    }

    fun getGAIDAsync() {
        val ctx = context ?: return
        val id = try {
            AdvertisingIdClient.getAdvertisingIdInfo(ctx).id
        } catch (e: Exception) {
            DebugLog.log(e)
            null
        }
        if (id.isNullOrEmpty()) return
        ctx.getSharedPreferences("dev_pref", Context.MODE_PRIVATE).edit().putString("GAID", id).apply()
        ctx.getSharedPreferences("ads_pref", Context.MODE_PRIVATE).edit().putString("GAID", id).apply()
    }
}
