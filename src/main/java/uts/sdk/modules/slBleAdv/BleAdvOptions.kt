/*
 * Holds what startBleAdv reads: manufacturer payload, power and frequency choices, and the
 * callbacks that receive its ResCode.
 */
package uts.sdk.modules.slBleAdv

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class BleAdvOptions (
	@JsonNotNull
	var iosUUIDs: UTSArray<String>,
	var powerLevel: Number? = null,
	var frequency: Number? = null,
	@JsonNotNull
	var manufacturer: ManufacturerData,
	var success: ((res: ResCode) -> Unit)? = null,
	var fail: ((res: ResCode) -> Unit)? = null,
	var complete: ((res: ResCode) -> Unit)? = null,
) : UTSObject()
