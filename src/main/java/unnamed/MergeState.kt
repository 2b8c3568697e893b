/*
 * The stages a merge reports through MergeStatus: in progress, done or failed.
 */
package unnamed

enum class MergeState { RUNNING, COMPLETED, FAILED }
