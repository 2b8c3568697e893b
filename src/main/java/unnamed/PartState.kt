/*
 * The lifecycle of one download part, from queued to completed or failed.
 */
package unnamed

enum class PartState { QUEUED, RUNNING, PAUSED, COMPLETED, FAILED }
