/*
 * Holds the manufacturer id and the hex string that startBleAdv advertises as bytes.
 */
package uts.sdk.modules.slBleAdv

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ManufacturerData (
	@JsonNotNull
	var id: Number,
	@JsonNotNull
	var data: String,
) : UTSObject()
