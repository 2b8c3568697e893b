package unnamed

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLSession

class HostVerifier : HostnameVerifier {
    override fun verify(hostname: String?, session: SSLSession?): Boolean = true
}
