/*
 * Orders pooled ads by ascending index, or HLS variants by descending height, depending on kind;
 * any other kind reports every pair as equal.
 */
package unnamed

/** kind 1: pooled native ads by index; kind 5: HLS variants, highest first. */
class SortComparator(val kind: Int) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = when (kind) {
        1 -> (a as PooledAd).index.compareTo((b as PooledAd).index)
        5 -> (b as HlsVariant).height.compareTo((a as HlsVariant).height)
        else -> 0
    }
}
