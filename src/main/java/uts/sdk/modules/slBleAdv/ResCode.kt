package uts.sdk.modules.slBleAdv

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Result of startBleAdv and stopBleAdv: code 0 is success.
 */
open class ResCode (
	@JsonNotNull
	var code: Number,
	@JsonNotNull
	var msg: String,
) : UTSObject()
