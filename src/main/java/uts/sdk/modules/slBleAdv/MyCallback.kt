/*
 * Forwards a BLE advertising start result to the options' callbacks: success or fail first, then
 * complete, both with the same ResCode.
 */
package uts.sdk.modules.slBleAdv

import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseSettings
import io.dcloud.uts.console

class MyCallback(options: BleAdvOptions) : AdvertiseCallback() {
    lateinit var options: BleAdvOptions
    init {
        this.options = options
    }
    override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
        console.log("start adv ok")	
        val code = ResCode(0, "ok")
        this.options.success?.invoke(code)
        this.options.complete?.invoke(code)

    }
    override fun onStartFailure(errorCode: Int) {
        val code = ResCode(3, "start fail")
        // The platform errorCode is only logged; callbacks always receive code 3.
        console.log("start adv fail", errorCode)
        this.options.fail?.invoke(code)
        this.options.complete?.invoke(code)
    }

}
