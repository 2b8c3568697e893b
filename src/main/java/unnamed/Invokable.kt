/*
 * Names a no-argument function returning any non-null value.
 */
package unnamed

typealias Invokable = () -> Any
