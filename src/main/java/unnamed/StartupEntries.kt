/*
 * Three singletons, each holding its own plain object that is useful only for its identity.
 */
package unnamed

object SecondaryEntry {
    val value = Any()
}

object TertiaryEntry {
    val value = Any()
}

object DefaultEntry {
    val value = Any()
}
