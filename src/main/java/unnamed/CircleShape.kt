/*
 * Holds a radius; animate takes a count and changes nothing.
 */
package unnamed

class CircleShape {
    var radius = 0

    fun animate(count: Int) {}
}
