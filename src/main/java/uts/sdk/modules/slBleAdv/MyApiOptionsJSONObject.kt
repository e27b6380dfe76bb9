/*
 * Holds an API's paramA flag plus optional success, fail and complete callbacks.
 */
package uts.sdk.modules.slBleAdv

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

class MyApiOptionsJSONObject : UTSJSONObject() {
    var paramA: Boolean = false
    var success: UTSCallback? = null
    var fail: UTSCallback? = null
    var complete: UTSCallback? = null
}
