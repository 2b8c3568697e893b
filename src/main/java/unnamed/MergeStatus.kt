/*
 * One merge report: path is set on COMPLETED, and error may be set on FAILED.
 */
package unnamed

class MergeStatus(val state: MergeState, val path: String?, val error: String?)
