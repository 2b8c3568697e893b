/*
 * Download stages; items store the ordinal, so reordering changes stored meaning.
 */
package unnamed

enum class DownloadState { QUEUED, RUNNING, PAUSED, MERGING, COMPLETED, FAILED }
