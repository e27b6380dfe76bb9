/*
 * Is the JSON-object form of CallbackAsync, whose callbacks stopBleAdvByJs wraps before calling
 * stopBleAdv.
 */
package uts.sdk.modules.slBleAdv

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class CallbackAsyncJSONObject : UTSJSONObject() {
	open var success: UTSCallback? = null
	open var fail: UTSCallback? = null
	open var complete: UTSCallback? = null
}
