/*
 * Takes a JSON request from the "request" extra and answers through the ordered broadcast result.
 * Missing text, or text over 16,384 UTF-8 bytes, is rejected at once with code 1. Otherwise
 * goAsync keeps the broadcast open until execute's callback sets the code, data and extras.
 */
package fr.selnora.atelier

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle


import org.json.JSONObject

class AgentReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val text = intent.getStringExtra("request")
        if (text == null || text.toByteArray(Charsets.UTF_8).size > 16_384) {
            resultCode = 1
            resultData = """{"ok":false,"error":"INVALID_REQUEST"}"""
            return
        }
        val result = goAsync()
        try {
            AtelierAgent.execute(context, JSONObject(text)) { response ->
                result.resultCode = if (response.optBoolean("ok")) 0 else 1
                result.resultData = response.toString()
                result.setResultExtras(Bundle().apply { putString("response", response.toString()) })
                result.finish()
            }
        } catch (_: Exception) {
            result.resultCode = 1
            result.resultData = """{"ok":false,"error":"INVALID_REQUEST"}"""
            result.finish()
        }
    }
}
