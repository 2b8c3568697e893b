package unnamed

import com.google.firebase.crashlytics.internal.concurrency.CrashlyticsWorkers
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

/**
 * Runs one of several small tasks chosen by [index] when invoked: returns a random number,
 * stores app-open state and first-open tracking flags in preferences, builds HTTP clients
 * or returns fixed instances.
 *
 * @property index The index that determines which task to execute when invoked.
 */
class StartupTask(val index: Int) : Callback {

    override fun invoke(): Any? {
        val fiveMinutes = TimeUnit.SECONDS
        when (index) {
            0 -> {
                return RandomSource.shared.nextInt(2147418112) + 65536
            }

            1 -> {
                return Unit
            }

            2 -> {
                return Unit
            }

            3 -> {
                return Unit
            }

            4 -> {
                return Unit
            }

            5 -> {
                return Unit
            }

            6 -> {
                return Unit
            }

            7 -> {
                val count = AdsController.appEnterCount
                AdsController.lastBannerShowTime = count
                val editor = AdsController.preferences.edit()
                editor.putLong("app_open_show_enter_count", count)
                editor.apply()
                return Unit
            }

            8 -> {
                val time = System.currentTimeMillis()
                AdsController.lastAppOpenShowTime = time
                val editor = AdsController.preferences.edit()
                editor.putLong("app_open_show_time", time)
                editor.apply()
                return Unit
            }

            9 -> {
                return Unit
            }

            10 -> {
                val builder = try {
                    val trustManagers = arrayOf<TrustManager>(TrustAllManager())
                    val context = SSLContext.getInstance("TLS")
                    context.init(null, trustManagers, SecureRandom())
                    val socketFactory = context.socketFactory
                    val newBuilder = HttpClientBuilder()
                    val trustManager = trustManagers[0] as X509TrustManager
                    if (socketFactory != newBuilder.sslSocketFactory || trustManager != newBuilder.trustManager) {
                        newBuilder.routeDatabase = null
                    }
                    newBuilder.sslSocketFactory = socketFactory
                    newBuilder.certificateChainCleaner = Http2Logger.current.buildChainCleaner(trustManager)
                    newBuilder.trustManager = trustManager
                    val verifier = HostVerifier()
                    if (verifier != newBuilder.hostnameVerifier) {
                        newBuilder.routeDatabase = null
                    }
                    newBuilder.hostnameVerifier = verifier
                    newBuilder
                } catch (e: Exception) {
                    ErrorLogger.log(e)
                    return null
                }
                builder.timeout(10L, fiveMinutes)
                builder.readTimeoutMillis = TimeUtil.toMillis(10L, fiveMinutes)
                builder.connectTimeoutMillis = TimeUtil.toMillis(10L, fiveMinutes)
                builder.interceptors.add(CertificateHandler.instance)
                return HttpClient(builder)
            }

            11 -> {
                return Unit
            }

            12 -> {
                return Unit
            }

            13 -> {
                val builder2 = HttpClientBuilder()
                builder2.timeout(10L, fiveMinutes)
                builder2.readTimeoutMillis = TimeUtil.toMillis(10L, fiveMinutes)
                builder2.connectTimeoutMillis = TimeUtil.toMillis(10L, fiveMinutes)
                builder2.interceptors.add(CertificateHandler.instance)
                builder2.followRedirects = true
                return HttpClient(builder2)
            }

            14 -> {
                return CrashlyticsWorkers.c()
            }

            15 -> {
                return CrashlyticsWorkers.a()
            }

            16 -> {
                return CrashlyticsWorkers.b()
            }

            17 -> {
                val builder3 = HttpClientBuilder()
                val list = ArrayList<Any?>()
                builder3.withProtocolList(ProtocolList(list.toSet(), null))
                builder3.timeout(10L, fiveMinutes)
                builder3.readTimeoutMillis = TimeUtil.toMillis(10L, fiveMinutes)
                builder3.connectTimeoutMillis = TimeUtil.toMillis(10L, fiveMinutes)
                builder3.interceptors.add(CertificateHandler.instance)
                return HttpClient(builder3)
            }

            18 -> {
                val builder4 = HttpClient().newBuilder()
                val list = ArrayList<Any?>()
                builder4.withProtocolList(ProtocolList(list.toSet(), null))
                builder4.timeout(10L, fiveMinutes)
                builder4.readTimeoutMillis = TimeUtil.toMillis(10L, fiveMinutes)
                builder4.connectTimeoutMillis = TimeUtil.toMillis(10L, fiveMinutes)
                builder4.interceptors.add(CertificateHandler.instance)
                return HttpClient(builder4)
            }

            19 -> {
                PreferenceStore.preferences.edit().putBoolean("has_tracking_first_open_inter", true)
                    .apply()
                return Unit
            }

            20 -> {
                PreferenceStore.preferences.edit().putBoolean("has_tracking_first_open_native", true)
                    .apply()
                return Unit
            }

            21 -> {
                PreferenceStore.preferences.edit().putBoolean("has_tracking_first_open_banner", true)
                    .apply()
                return Unit
            }

            22 -> {
                val builder5 = HttpClient().newBuilder()
                val list = ArrayList<Any?>()
                builder5.withProtocolList(ProtocolList(list.toSet(), null))
                builder5.timeout(10L, fiveMinutes)
                builder5.readTimeoutMillis = TimeUtil.toMillis(10L, fiveMinutes)
                builder5.connectTimeoutMillis = TimeUtil.toMillis(10L, fiveMinutes)
                builder5.interceptors.add(CertificateHandler.instance)
                return HttpClient(builder5)
            }

            23 -> {
                return Unit
            }

            24 -> {
                return Unit
            }

            25 -> {
                return Unit
            }

            26 -> {
                return Unit
            }

            27 -> {
                return SecondaryEntry.value
            }

            28 -> {
                return TertiaryEntry.value
            }

            else -> {
                return DefaultEntry.value
            }
        }
    }
}
