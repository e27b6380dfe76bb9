/*
 * Callback-based options: paramA defaults to false, and each of success, fail and complete may be
 * absent.
 */
package uts.sdk.modules.sumecCommonFunction

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

class MyApiOptionsJSONObject : UTSJSONObject() {
    var paramA: Boolean = false
    var success: UTSCallback? = null
    var fail: UTSCallback? = null
    var complete: UTSCallback? = null
}
