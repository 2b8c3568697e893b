/*
 * A no-argument function type that returns any value, including null.
 */
package unnamed

interface Callback : () -> Any?
