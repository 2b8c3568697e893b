/*
 * Sends a chosen format to FormatDownloadAction with kind 2 for the given sheet.
 */
package unnamed

class QualityClickHandler(val fragment: QualitySheetFragment, val queue: DownloadQueue) : (Any?) -> Unit {
    override fun invoke(value: Any?) = FormatDownloadAction(fragment, 2).invoke(value)
}
