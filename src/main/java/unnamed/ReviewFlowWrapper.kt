/*
 * Holds a ReviewManager for ReviewHelper to pass on.
 */
package unnamed

class ReviewFlowWrapper(val delegate: ReviewManager)
