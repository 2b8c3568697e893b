/*
 * Returns a different result from invoke for each index: a random number, a persisted app-open
 * counter or timestamp, one of several OkHttp clients, a first-open flag write, a
 * CrashlyticsWorkers call or a fixed entry value. Many indices do nothing and return Unit. Every
 * call builds a fresh client, so a caller wanting one shared client must keep the returned
 * instance.
 */
package unnamed

import com.google.firebase.crashlytics.internal.concurrency.CrashlyticsWorkers
import okhttp3.CertificatePinner
import okhttp3.OkHttpClient
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlin.random.Random

/**
 * Runs one of several small tasks chosen by [index] when invoked: returns a random number,
 * stores app-open state and first-open tracking flags in preferences, builds HTTP clients
 * or returns fixed instances.
 *
 * @property index The index that determines which task to execute when invoked.
 */
class StartupTask(val index: Int) : Callback {

    /**
     * The result type depends on index: Int for 0, OkHttpClient for 10, 13, 17, 18 and 22 (10 may
     * give null), Unit for preference writes and empty branches, otherwise whatever the called
     * source returns.
     */
    override fun invoke(): Any? {
        val seconds = TimeUnit.SECONDS
        when (index) {
            0 -> {
                // nextInt(2147418112) yields 0 to 2147418111; adding 65536 shifts this to 65536 to
                // 2147483647, so the result never falls below 65536 and never overflows.
                return Random.nextInt(2147418112) + 65536
            }

            // Indices 1 to 6, 9, 11, 12 and 23 to 26 perform no work.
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
                // Stores the current enter count both in memory and in preferences so the two
                // agree; apply writes to disk asynchronously.
                val count = AdsController.appEnterCount
                AdsController.appOpenShowEnterCount = count
                val editor = AdsController.preferences.edit()
                editor.putLong("app_open_show_enter_count", count)
                editor.apply()
                return Unit
            }

            8 -> {
                // Same pattern as case 7, storing the wall-clock milliseconds of the last app-open
                // show.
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
                // Any failure while setting up TLS, including a trust manager that fails the
                // X509TrustManager cast, is logged and makes invoke return null without applying
                // timeouts.
                val builder = try {
                    val trustManagers = arrayOf<TrustManager>(PlatformTrustManager())
                    val context = SSLContext.getInstance("TLS")
                    context.init(null, trustManagers, SecureRandom())
                    val socketFactory = context.socketFactory
                    val newBuilder = OkHttpClient.Builder()
                    val trustManager = trustManagers[0] as X509TrustManager
                    newBuilder.sslSocketFactory(socketFactory, trustManager)
                    val verifier = HostVerifier()
                    newBuilder.hostnameVerifier(verifier)
                    newBuilder
                } catch (e: Exception) {
                    DebugLog.log(e)
                    return null
                }
                // All clients here use 10-second write, read and connect timeouts and add
                // CertificateHandler.instance as an application interceptor.
                builder.writeTimeout(10L, seconds)
                builder.readTimeout(10L, seconds)
                builder.connectTimeout(10L, seconds)
                builder.interceptors().add(CertificateHandler.instance)
                return builder.build()
            }

            11 -> {
                return Unit
            }

            12 -> {
                return Unit
            }

            13 -> {
                val builder = OkHttpClient.Builder()
                builder.writeTimeout(10L, seconds)
                builder.readTimeout(10L, seconds)
                builder.connectTimeout(10L, seconds)
                builder.interceptors().add(CertificateHandler.instance)
                // Unlike the other clients, this one sets followRedirects explicitly, although
                // OkHttp already follows redirects by default.
                builder.followRedirects(true)
                return builder.build()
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
                val builder = OkHttpClient.Builder()
                // Cases 17, 18 and 22 apply the same pinner, timeouts and interceptor; 18 and 22
                // start from a default client's newBuilder, 17 from a fresh Builder.
                builder.certificatePinner(CertificatePinner.Builder().build())
                builder.writeTimeout(10L, seconds)
                builder.readTimeout(10L, seconds)
                builder.connectTimeout(10L, seconds)
                builder.interceptors().add(CertificateHandler.instance)
                return builder.build()
            }

            18 -> {
                val builder = OkHttpClient().newBuilder()
                builder.certificatePinner(CertificatePinner.Builder().build())
                builder.writeTimeout(10L, seconds)
                builder.readTimeout(10L, seconds)
                builder.connectTimeout(10L, seconds)
                builder.interceptors().add(CertificateHandler.instance)
                return builder.build()
            }

            19 -> {
                // Only ever writes true, so repeated calls leave the same state.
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
                val builder = OkHttpClient().newBuilder()
                builder.certificatePinner(CertificatePinner.Builder().build())
                builder.writeTimeout(10L, seconds)
                builder.readTimeout(10L, seconds)
                builder.connectTimeout(10L, seconds)
                builder.interceptors().add(CertificateHandler.instance)
                return builder.build()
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
                // Returns the entry objects' stored values directly, computing nothing.
                return SecondaryEntry.value
            }

            28 -> {
                return TertiaryEntry.value
            }

            else -> {
                // Any index outside 0 to 28, including negative ones, falls through to
                // DefaultEntry.
                return DefaultEntry.value
            }
        }
    }
}
