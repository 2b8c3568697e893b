/*
 * A status type with a single value, PENDING.
 */
package unnamed

enum class TestStatus { PENDING }
