/*
 * Each invoke asks ClientFactory for the kind-13 builder's client; kind is stored but not read.
 */
package unnamed

import okhttp3.OkHttpClient

/** The lazy page clients of the parsers (kinds 3, 19, 20). */
class ClientConfigSupplier(val kind: Int) : () -> OkHttpClient {
    override fun invoke(): OkHttpClient = ClientFactory.build(false)
}
