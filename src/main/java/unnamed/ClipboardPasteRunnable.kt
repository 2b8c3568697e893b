/*
 * Runnable wrapper that calls pasteFromClipboard(true) on the fragment; kind is not read.
 */
package unnamed

/** Home's resume paste: a supported link on the clipboard fills the input. */
class ClipboardPasteRunnable(val fragment: HomeFragment, val kind: Int) : Runnable {
    override fun run() {
        fragment.pasteFromClipboard(true)
    }
}
