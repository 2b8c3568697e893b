package unnamed

/** status 0: formats found; 1: none, error holds the reason when known. */
data class ParseResult(
    val id: String = "",
    val url: String,
    val status: Int,
    val formats: List<DownloadItem>,
    val session: Any?,
    val error: String? = null
)
