/*
 * Holds one stream choice, its height, bandwidth and URL, compared by value.
 */
package unnamed

data class Variant(
    val height: Int,
    val bandwidth: Int,
    val url: String,
)
