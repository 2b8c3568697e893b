/*
 * Callback that receives a size as a Long and drops sizes of zero or less.
 */
package unnamed

/** Stores one item's looked-up size in the shared map and publishes the map. */
class ItemSizeTask(
    val item: DownloadItem,
    val map: HashMap<String, Any>,
    val fragment: QualitySheetFragment,
    val kind: Int
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        val size = value as Long
        if (size <= 0) return
        // The map is shared, so writes lock it; postValue allows publishing from any thread.
        synchronized(map) { map[item.id] = size }
        fragment.mapLiveData.postValue(map)
    }
}
