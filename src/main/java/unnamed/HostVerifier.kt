package unnamed

import javax.net.ssl.HostnameVerifier
import okhttp3.internal.tls.OkHostnameVerifier

/** okhttp's default check: the server's certificate must name the host. */
class HostVerifier : HostnameVerifier by OkHostnameVerifier
