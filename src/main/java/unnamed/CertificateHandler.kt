/*
 * A single shared OkHttp interceptor that forwards every request unchanged and returns the chain's
 * response.
 */
package unnamed

import okhttp3.Interceptor
import okhttp3.Response

class CertificateHandler private constructor() : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(chain.request())

    companion object {
        val instance = CertificateHandler()
    }
}
