/*
 * Tests CustomTrustRootIndex, which is given a trust manager and a reflective Method and uses them
 * to find a certificate's issuing CA. A wrapper trust manager supplies the method. It picks the
 * accepted issuer whose subject matches the certificate's issuer, verifies the signature with that
 * issuer's key and wraps the issuer in a TrustAnchor. The test covers a match, a failed signature,
 * an unknown issuer and a method left inaccessible.
 */
package unnamed

import java.security.cert.TrustAnchor
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CustomTrustRootIndexTest {
    /** A trust manager with the lookup Android's trust manager has: issuer by subject, then signature. */
    private class AnchorTrustManager(private val tm: X509TrustManager) : X509TrustManager by tm {
        /**
         * When no subject matches, firstOrNull yields null. When the signature is wrong, verify
         * throws out of the let block.
         */
        private fun findTrustAnchorByIssuerAndSignature(cert: X509Certificate): TrustAnchor? =
            tm.acceptedIssuers.firstOrNull { it.subjectX500Principal == cert.issuerX500Principal }
                ?.let { cert.verify(it.publicKey); TrustAnchor(it, null) }
    }

    /**
     * Each call makes a fresh key pair, so two CAs with the same name sign with different keys.
     */
    private fun ca() = HeldCertificate.Builder().certificateAuthority(0).commonName("Test CA").organizationalUnit("test").build()

    @Test
    fun findsTheIssuingCaAndAnswersNullForAFailedLookupOrAnUnknownIssuer() {
        val ca = ca()
        val trustManager = AnchorTrustManager(HandshakeCertificates.Builder().addTrustedCertificate(ca.certificate).build().trustManager)
        val method = AnchorTrustManager::class.java.getDeclaredMethod("findTrustAnchorByIssuerAndSignature", X509Certificate::class.java)
        val leaf = HeldCertificate.Builder().signedBy(ca).commonName("site").build().certificate
        // Same issuer name, other key: the signature check throws inside the lookup.
        val forged = HeldCertificate.Builder().signedBy(ca()).commonName("site").build().certificate

        // isAccessible is set on this Method object only. The next two lines reuse it, while the
        // one fetched again below stays inaccessible.
        assertEquals(ca.certificate, CustomTrustRootIndex(trustManager, method.apply { isAccessible = true }).findByIssuerAndSignature(leaf))
        // The expected null shows that the index turns the exception from verify into a null
        // answer.
        assertNull(CustomTrustRootIndex(trustManager, method).findByIssuerAndSignature(forged))
        // No anchor has its issuer's name: the lookup answers null.
        assertNull(CustomTrustRootIndex(trustManager, method).findByIssuerAndSignature(HeldCertificate.Builder().commonName("self").build().certificate))

        val inaccessible = AnchorTrustManager::class.java.getDeclaredMethod("findTrustAnchorByIssuerAndSignature", X509Certificate::class.java)
        val e = assertThrows(AssertionError::class.java) { CustomTrustRootIndex(trustManager, inaccessible).findByIssuerAndSignature(leaf) }
        // The IllegalAccessException from the reflective call comes back as the cause of an
        // AssertionError.
        assertTrue(e.cause is IllegalAccessException)
    }
}
