/*
 * Holds an introductory price offer with its regular price and discount. toString labels it
 * Limited instead of using the class name.
 */
package unnamed

data class LimitedOffer(
    val introPrice: String,
    val introMonths: Int,
    val introCycles: Int,
    val regularPrice: String,
    val discountPercent: Int
) {
    override fun toString(): String =
        "Limited(introPrice=$introPrice, introMonths=$introMonths, introCycles=$introCycles, " +
            "regularPrice=$regularPrice, discountPercent=$discountPercent)"
}
