/*
 * Runs three hosts in turn inside a single Robolectric test and prints each exchange. First, page
 * JSON goes into FlutterMapBridge.onMethodCall and the scripts it returns are echoed. Next, a tap
 * inside UploadActionDialogFragment is reported to HostActivity. Last, slBleAdv functions send
 * their results to printer callbacks. All three parts share the activity built at the start, and
 * location and Bluetooth permissions are granted and the adapter enabled before any of them runs.
 * Each step whose result is posted rather than returned is followed by idle(), so that work queued
 * on the paused main looper runs before the next step.
 */
package com.zalvania.wx.map.example

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.zalvania.wx.map.R
import com.zalvania.wx.map.dialog.UploadActionDialogFragment
import com.zalvania.wx.map.flutter.FlutterMapBridge
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uA
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.slBleAdv.BleAdvOptionsJSONObject
import uts.sdk.modules.slBleAdv.CallbackAsyncJSONObject
import uts.sdk.modules.slBleAdv.ManufacturerData
import uts.sdk.modules.slBleAdv.MyApiFail
import uts.sdk.modules.slBleAdv.MyApiOptionsJSONObject
import uts.sdk.modules.slBleAdv.MyApiResult
import uts.sdk.modules.slBleAdv.ResCode
import uts.sdk.modules.slBleAdv.myApiByJs
import uts.sdk.modules.slBleAdv.myApiSyncByJs
import uts.sdk.modules.slBleAdv.startBleAdvByJs
import uts.sdk.modules.slBleAdv.stopBleAdvByJs

/**
 * The start: under Robolectric it plays the hosts (the page that drives FlutterMapBridge, the
 * activity that shows UploadActionDialogFragment, the uni-app runtime that calls slBleAdv) and
 * prints what comes back. Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    /**
     * Implements UploadCallback on the activity itself, so the dialog shown later in run() reports
     * through its host and each tap or cancel is printed.
     */
    class HostActivity : FragmentActivity(), UploadActionDialogFragment.UploadCallback {
        override fun onUploadAction(action: String, acceptTypes: Array<String>) =
            println("dialog -> $action [${acceptTypes.joinToString()}]")

        override fun onUploadCancel() = println("dialog -> cancel")
    }

    /**
     * Runs everything queued on the paused main looper; run() calls it after each step whose
     * result is posted rather than returned.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Builds a UTSCallback that labels its output with name, so the success, fail and complete
     * results of one call can be told apart in the log.
     */
    private fun printer(name: String) = object : UTSCallback() {
        override fun invoke(vararg args: Any?): Any? {
            // Only the first argument is printed; any further arguments are ignored.
            val res = args[0]
            // The three result types are printed field by field; anything else, null included,
            // goes through string interpolation as it is.
            println("uni-app <- $name " + when (res) {
                is ResCode -> "{code: ${res.code}, msg: ${res.msg}}"
                is MyApiResult -> "{fieldA: ${res.fieldA}, fieldB: ${res.fieldB}, fieldC: ${res.fieldC}}"
                is MyApiFail -> "{errSubject: ${res.errSubject}, errCode: ${res.errCode}, errMsg: ${res.errMsg}}"
                else -> res
            })
            return null
        }
    }

    @Test
    fun run() {
        // One activity serves all three hosts: the bridge, the dialog's fragment manager and
        // UTSAndroid all take it.
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        // the device: permissions granted, Bluetooth on
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE)
        // Without this, the advertising request below would stop at the Bluetooth check instead of
        // reaching the advertiser, as AdvertisingTest shows with its -102 result.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)

        // the page side
        val bridge = FlutterMapBridge(activity)
        // Every script the bridge would run in the page is printed instead.
        bridge.setCallback { script -> println("page <- $script") }
        // Three messages run in order: a status query whose callback is deleted after use, an
        // advertising start for 180F with manufacturer bytes for 0x004C at high power, and a stop
        // with no callback.
        for (json in listOf(
            """{"action":"onBluetoothServiceStatus","callback":"onStatus","delete":true}""",
            """{"action":"startAdvertising","callback":"onAdv","data":{"advertiseRequest":{"serviceUuids":["180F"],""" +
                """"manufacturerData":[{"manufacturerId":"0x004C","manufacturerSpecificData":["1A","FF"]}]},"powerLevel":"high"}}""",
            """{"action":"stopAdvertising"}""")) {
            // onMethodCall returns whether the bridge took the message, and that flag is printed
            // for each one.
            println("page -> $json: handled " + bridge.onMethodCall("zs.call", json))
            // Idling after each message lets the advertising result arrive before stopAdvertising
            // runs; AdvertisingTest shows that a result still pending at stop is dropped.
            idle()
        }
        // Ends the bridge's work before the dialog part; BeaconSearchTest shows that stop() also
        // ends a running beacon scan.
        bridge.stop()

        // the dialog's host
        val dialog = UploadActionDialogFragment.newInstance()
        // newInstance supplies the arguments Bundle, so the !! holds; the types go in before show
        // so the fragment has them when it starts.
        dialog.arguments!!.putStringArray(UploadActionDialogFragment.ARG_TYPES, arrayOf("image/*", "video/*"))
        dialog.show(activity.supportFragmentManager, "upload")
        // Forces the show transaction to run now, so dialog.view is non-null on the next lines.
        activity.supportFragmentManager.executePendingTransactions()
        println("dialog: tap on take photo")
        // The click reports MediaStore.ACTION_IMAGE_CAPTURE with both types to
        // HostActivity.onUploadAction and dismisses the dialog, as UploadActionDialogFragmentTest
        // checks.
        dialog.view!!.findViewById<View>(R.id.llTakePhoto)!!.performClick()

        // the uni-app side
        UTSAndroid.hostActivity = activity
        // Both host fields are set before the first slBleAdv call below.
        UTSAndroid.hostContext = activity.applicationContext
        println("uni-app -> startBleAdvByJs")
        startBleAdvByJs(BleAdvOptionsJSONObject().apply {
            // An empty _uA list, so no iOS UUIDs are passed.
            iosUUIDs = _uA()
            // Company id 0x4C with the hex string 1AFF, the same two bytes the page request above
            // sends as ["1A","FF"].
            manufacturer = ManufacturerData(0x4C, "1AFF")
            success = printer("success")
            fail = printer("fail")
            complete = printer("complete")
        })
        // Lets the start result arrive through the looper before the stop is issued.
        idle()
        println("uni-app -> stopBleAdvByJs")
        // Only success is given, so a failed stop prints nothing.
        stopBleAdvByJs(CallbackAsyncJSONObject().apply { success = printer("success") })
        println("uni-app -> myApiByJs")
        myApiByJs(MyApiOptionsJSONObject().apply {
            paramA = true
            success = printer("success")
        })
        // This call sets no paramA and passes only fail, so a line appears only if the call
        // reports failure.
        myApiByJs(MyApiOptionsJSONObject().apply { fail = printer("fail") })
        // The synchronous variant returns its result directly, so it needs neither a callback nor
        // idle().
        val sync = myApiSyncByJs(true)
        println("uni-app -> myApiSyncByJs(true) = {fieldA: ${sync.fieldA}, fieldB: ${sync.fieldB}, fieldC: ${sync.fieldC}}")
    }
}
