/*
 * Selects among OfferEntry lists without changing the input; empty input yields an empty list or
 * null.
 */
package unnamed

object FileHelper {
    /** Offers of a product without those tagged with tag (the limited offer is picked apart). */
    @JvmStatic
    fun filterByPlan(entries: List<OfferEntry>, tag: String): MutableList<OfferEntry> =
        entries.filterTo(ArrayList()) { !it.offerTags.contains(tag) }

    /** The base plan when present, else the first offer. */
    @JvmStatic
    fun pickDefault(entries: List<OfferEntry>): OfferEntry? =
        entries.firstOrNull { it.offerId == null } ?: entries.firstOrNull()
}
