package jp.co.evvetro.ppsdk.notice.util

import org.json.JSONArray

object JsonParser {
    /** Each element as a string (numbers as written, e.g. 12 -> "12"). */
    fun toStringArray(array: JSONArray): List<String> {
        val list = ArrayList<String>(array.length())
        for (i in 0 until array.length()) {
            list.add(array.get(i).toString())
        }
        return list
    }
}
