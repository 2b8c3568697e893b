package unnamed

import java.security.cert.X509Certificate

interface TrustRootLookup {
    /** The trusted CA certificate that issued [certificate], or null. */
    fun findTrustedCert(certificate: X509Certificate): X509Certificate?
}
