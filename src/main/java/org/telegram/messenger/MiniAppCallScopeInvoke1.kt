package org.telegram.messenger

import org.json.JSONObject

/**
 * One shared instance that accepts any JSON object and ignores it.
 */
object MiniAppCallScopeInvoke1 : (JSONObject) -> Unit {
    override fun invoke(it: JSONObject) {
        // No-op default block.
    }
}
