/*
 * Holds BleAdvOptions' fields in JSON-object form; startBleAdvByJs copies them across and wraps
 * each UTSCallback as a ResCode function.
 */
package uts.sdk.modules.slBleAdv

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class BleAdvOptionsJSONObject : UTSJSONObject() {
	open lateinit var iosUUIDs: UTSArray<String>
	open var powerLevel: Number? = null
	open var frequency: Number? = null
	open lateinit var manufacturer: ManufacturerData
	open var success: UTSCallback? = null
	open var fail: UTSCallback? = null
	open var complete: UTSCallback? = null
}
