/*
 * Implemented by fragments that respond to an action click passed on to them.
 */
package unnamed

interface ContentFragment {
    fun onActionClick()
}
