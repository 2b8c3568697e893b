/*
 * A callback whose kind picks the target it updates; kinds other than 3, 5 and 7 do nothing.
 */
package unnamed

/**
 * kind 3: the quality sheet's size map changed; kind 5: file info's item was renamed;
 * kind 7: a download task's HLS progress (percent) arrived.
 */
class ValueUpdateAction(val target: Any, val kind: Int) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (kind) {
            3 -> (target as QualitySheetFragment).let { sheet ->
                (sheet.rvQuality.adapter as? QualityAdapter)?.let {
                    @Suppress("UNCHECKED_CAST")
                    it.sizes = value as Map<String, Any>
                    // The whole map is replaced, so every row is redrawn.
                    it.notifyDataSetChanged()
                }
            }
            5 -> (target as FileInfoFragment).itemLiveData.value = value as DownloadItem
            7 -> (target as DownloadTask).let { task ->
                task.progress = (value as Number).toInt()
                task.manager.notifyProgress(task.request)
            }
        }
    }
}
