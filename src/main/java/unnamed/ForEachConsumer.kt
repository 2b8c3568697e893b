/*
 * Writes each key and value passed in to DebugLog; kind is not read.
 */
package unnamed

/** Kind 6 logs one entry of the measurement preferences. */
class ForEachConsumer(val kind: Int) : (String, Any?) -> Unit {
    override fun invoke(key: String, value: Any?) {
        DebugLog.log("measurement pref $key=$value")
    }
}
