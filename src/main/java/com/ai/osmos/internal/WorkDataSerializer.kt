/*
 * Turns a ClickTracker into one "id|url|status" string, the same three-field layout that
 * ImpressionWorkDataReader splits on "|". Null fields become empty.
 */
package com.ai.osmos.internal

import android.util.Log

object WorkDataSerializer : (ClickTracker) -> String {
    override fun invoke(element: ClickTracker): String {
        val id = element.id ?: ""
        val url = element.url ?: ""
        val status = element.status ?: ""
        
        Log.e("TAG", "toWorkData: $element ", )
        
        // A backslash is put before "|" and ";", so "a|b" becomes "a\|b".
        fun escape(s: String): String = s
            .replace("|", "\\|")
            .replace(";", "\\;")
        
        return listOf(
            escape(id),
            escape(url),
            escape(status)
        ).joinToString("|")
    }
}
