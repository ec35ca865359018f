/*
 * Converts between org.json values and plain Kotlin maps and lists in both directions.
 * fromJsonValue and toJsonValue recurse back into the public functions for nested objects and
 * arrays, so a whole tree is converted. For example, {"a":[1,{"b":null}]} becomes a map of a to a
 * list holding 1 and a map of b to null.
 */
package app.json

import org.json.JSONArray
import org.json.JSONObject
import java.math.BigDecimal

private fun fromJsonValue(value: Any?): Any? {
    return when (value) {
        is JSONObject -> jsonObjectToMap(value)
        is JSONArray -> jsonArrayToList(value)
        is BigDecimal -> value.toDouble()
        JSONObject.NULL -> null
        else -> value
    }
}

private fun toJsonValue(value: Any?): Any? {
    return when (value) {
        is Map<*, *> -> mapToJsonObject(value)
        is List<*> -> listToJsonArray(value)
        else -> value
    }
}

fun listToJsonArray(list: List<*>?): JSONArray? {
    val list = list ?: return null

    val jsonArray = JSONArray()
    for (item in list) {
        jsonArray.put(toJsonValue(item))
    }

    return jsonArray
}

fun mapToJsonObject(map: Map<*, *>?): JSONObject? {
    val map = map ?: return null

    val jsonObject = JSONObject()
    // Entries whose key isn't a String are skipped. A null value leaves no key, since put with
    // null removes the mapping.
    for (entry in map.entries) {
        (entry.key as? String)?.let { key ->
            val value = entry.value
            jsonObject.put(key, toJsonValue(value))
        }
    }

    return jsonObject
}

fun jsonArrayToList(array: JSONArray): List<Any?> {
    val list = mutableListOf<Any?>()
    for (index in 0 until array.length()) {
        list.add(fromJsonValue(array.get(index)))
    }

    return list
}

fun jsonObjectToMap(jsonObject: JSONObject): Map<String, Any?> {
    val map = mutableMapOf<String, Any?>()
    for (key in jsonObject.keys()) {
        val value = jsonObject.get(key)

        map[key] = fromJsonValue(value)
    }

    return map
}

fun jsonObjectToNestedMap(jsonObject: JSONObject): Map<String, Map<String, Any?>> {
    val map = mutableMapOf<String, Map<String, Any?>>()

    for (key in jsonObject.keys()) {
        // Only object values keep their contents; null, arrays and any other value become an empty
        // map.
        val value = when (val value = jsonObject.get(key)) {
            is JSONObject -> jsonObjectToMap(value)
            JSONObject.NULL -> mapOf()
            is JSONArray -> mapOf()
            else -> mapOf()
        }
        map[key] = value
    }

    return map
}
