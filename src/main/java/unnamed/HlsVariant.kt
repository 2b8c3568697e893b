/*
 * Holds one HLS stream variant: its URL, pixel height and name.
 */
package unnamed

data class HlsVariant(val url: String, val height: Int, val name: String)
