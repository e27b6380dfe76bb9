/*
 * Bundles the optional callbacks that stopBleAdv reports its ResCode to.
 */
package uts.sdk.modules.slBleAdv

import io.dcloud.uts.UTSObject

open class CallbackAsync (
	var success: ((res: ResCode) -> Unit)? = null,
	var fail: ((res: ResCode) -> Unit)? = null,
	var complete: ((res: ResCode) -> Unit)? = null,
) : UTSObject()
