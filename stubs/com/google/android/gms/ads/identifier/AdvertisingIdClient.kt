// Stand-in for Google Play services' AdvertisingIdClient: there are no Play services here, so no id.
package com.google.android.gms.ads.identifier

import android.content.Context
import java.io.IOException

object AdvertisingIdClient {
    class Info(val id: String?)

    /**
     * Always throws; the real call returns Info.
     */
    @JvmStatic fun getAdvertisingIdInfo(context: Context): Info = throw IOException("Google Play services not available")
}
