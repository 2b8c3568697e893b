package unnamed

import java.security.KeyStore
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/** The platform's default trust manager: a server's chain must lead to a CA that the system trusts. */
class PlatformTrustManager : X509TrustManager by (TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    .apply { init(null as KeyStore?) }.trustManagers.first { it is X509TrustManager } as X509TrustManager)
