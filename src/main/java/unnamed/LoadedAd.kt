/*
 * Wraps a loaded ad object of any type, possibly null.
 */
package unnamed

class LoadedAd(val ad: Any?)
