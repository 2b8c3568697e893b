/*
 * Looks up a trusted certificate for OkHttp's TrustRootIndex by reflectively calling a lookup
 * method on the trust manager with the certificate. The TrustAnchor it returns is unwrapped to its
 * certificate.
 */
package unnamed

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.security.cert.TrustAnchor
import java.security.cert.X509Certificate

import javax.net.ssl.X509TrustManager
import okhttp3.internal.tls.TrustRootIndex

/** Finds a trusted certificate in the trust manager's trusted certs list.  */
data class CustomTrustRootIndex(private val trustManager: X509TrustManager, private val findByIssuerAndSignatureMethod: Method) : TrustRootIndex {

    override fun findByIssuerAndSignature(certificate: X509Certificate): X509Certificate? {
        try {
            val trustAnchor = findByIssuerAndSignatureMethod.invoke(trustManager, certificate)
            return (trustAnchor as TrustAnchor?)?.trustedCert
        } catch (e: IllegalAccessException) {
            // Access failure is treated as a programming error and is not read as a missing root.
            throw AssertionError("unable to get issues and signature", e)
        } catch (e: InvocationTargetException) {
            // An exception thrown by the looked-up method counts as "no trusted root found".
            return null
        }

    }
}
