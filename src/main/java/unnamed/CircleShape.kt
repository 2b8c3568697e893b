package unnamed

class CircleShape {
    var radius = 0
    var pulseCount = 0

    fun animate(count: Int) {
        pulseCount = count
    }
}
