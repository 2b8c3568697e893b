/*
 * Turns JSON text or objects into nested Kotlin maps and lists, with JSON null as null and keys
 * kept in JSONObject's iteration order.
 */
package unnamed

import org.json.JSONArray
import org.json.JSONObject

object JsonUtils {
    /**
     * Invalid JSON yields an empty map instead of an exception.
     */
    fun jsonToMap(json: String): Map<String, Any?> = try {
        toMap(JSONObject(json))
    } catch (e: Exception) {
        emptyMap()
    }

    fun toMap(json: JSONObject): Map<String, Any?> {
        val map = LinkedHashMap<String, Any?>()
        for (key in json.keys()) map[key] = convert(json.opt(key))
        return map
    }

    private fun convert(value: Any?): Any? = when (value) {
        is JSONObject -> toMap(value)
        is JSONArray -> (0 until value.length()).map { convert(value.opt(it)) }
        // JSONObject.NULL marks JSON null inside objects and arrays.
        JSONObject.NULL -> null
        else -> value
    }
}
