/*
 * Plain holder for a title and a percent; percent starts at -1.
 */
package unnamed

class DownloadEntry {
    var title: String? = null
    var percent = -1
}
