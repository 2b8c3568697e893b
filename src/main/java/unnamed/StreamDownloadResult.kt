/*
 * Outcome of a stream download: a success flag, the file produced and an error message.
 */
package unnamed

import java.io.File

class StreamDownloadResult(val success: Boolean, val file: File?, val error: String?)
