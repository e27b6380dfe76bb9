/*
 * Exercises the BLE advertising plug-in and the sample API under Robolectric by recording every
 * callback as one string in calls and comparing the whole sequence. setUp gives UTSAndroid a live
 * activity, enables the shadow adapter, grants the scan and advertise permissions, and resets the
 * module-level bleAdvertiser and callbacks so tests start from the same state. Where a result
 * arrives only after the main looper runs, tests idle it before asserting.
 */
package uts.sdk.modules.slBleAdv

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uA
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IndexTest {

    private val calls = mutableListOf<String>()
    private lateinit var activity: Activity

    /**
     * Formats the first argument by its type, so ResCode, MyApiResult and MyApiFail results all
     * compare as plain strings such as "success 0 ok".
     */
    private fun record(name: String) = object : UTSCallback() {
        override fun invoke(vararg args: Any?): Any? {
            val res = args[0]
            calls.add(when (res) {
                is ResCode -> "$name ${res.code} ${res.msg}"
                is MyApiResult -> "$name ${res.fieldA} ${res.fieldB} ${res.fieldC}"
                is MyApiFail -> "$name ${res.errSubject} ${res.errCode} ${res.errMsg}"
                else -> "$name $res"
            })
            return null
        }
    }

    private fun advOptions(data: String) = BleAdvOptionsJSONObject().apply {
        iosUUIDs = _uA()
        frequency = 0
        powerLevel = 1
        manufacturer = ManufacturerData(0x4C, data)
        success = record("success")
        fail = record("fail")
        complete = record("complete")
    }

    private fun stopOptions() = CallbackAsyncJSONObject().apply {
        success = record("success")
        fail = record("fail")
        complete = record("complete")
    }

    private fun advertiser() = BluetoothAdapter.getDefaultAdapter().bluetoothLeAdvertiser

    @Before
    fun setUp() {
        // UTSAndroid.requestSystemPermission checks permissions against this activity, so it must
        // be built before any start call.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.hostActivity = activity
        UTSAndroid.hostContext = activity.applicationContext
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(activity.application).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE)
        // These are module-level variables of the plug-in, so without this reset one test's
        // advertisers would carry over into the next.
        bleAdvertiser = null
        callbacks = UTSArray()
    }

    @Test
    fun startBleAdvByJsAdvertisesTheManufacturerData() {
        startBleAdvByJs(advOptions("1AFF"))
        // The advertise result is posted to the main looper, so calls stays empty until it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("success 0 ok", "complete 0 ok"), calls)
        assertArrayEquals(byteArrayOf(0x1A, 0xFF.toByte()),
            shadowOf(advertiser()).lastAdvertisingData.manufacturerSpecificData.get(0x4C))
    }

    @Test
    fun startBleAdvFailures() {
        // Thirty bytes of payload: the start is accepted synchronously but fails once the looper
        // runs, reported as code 3.
        startBleAdvByJs(advOptions("00".repeat(30)))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("fail 3 start fail", "complete 3 start fail"), calls)

        calls.clear()
        val typed = BleAdvOptions(_uA(), null, null, ManufacturerData(0x4C, "01"),
            { calls.add("success") }, { calls.add("fail ${it.code} ${it.msg}") }, { })
        repeat(5) { startBleAdv(typed) }
        // The failed start above left its entry in callbacks, so one plus five gives six, and the
        // next start is refused with code 1.
        assertEquals(6, callbacks.length)
        startBleAdv(typed)
        assertEquals("fail 1 too many adv", calls.last())

        calls.clear()
        callbacks = UTSArray()
        bleAdvertiser = null
        // With the adapter disabled, the start fails synchronously: no looper idle is needed, and
        // nothing is added to callbacks.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        startBleAdvByJs(advOptions("01"))
        assertEquals(listOf("fail 3 start fail", "complete 3 start fail"), calls)
        assertEquals(0, callbacks.length)

        calls.clear()
        // The adapter is still disabled, yet the result is code 2, so the permission check runs
        // before the adapter check.
        shadowOf(activity.application).denyPermissions(Manifest.permission.BLUETOOTH_ADVERTISE)
        startBleAdvByJs(advOptions("01"))
        assertEquals(listOf("fail 2 no permission", "complete 2 no permission"), calls)
    }

    @Test
    fun stopBleAdvStopsEveryAdvertisement() {
        stopBleAdvByJs(stopOptions())
        // With nothing advertising, stop still reports success with code 0.
        assertEquals(listOf("success 0 no adv", "complete 0 no adv"), calls)

        calls.clear()
        startBleAdv(BleAdvOptions(_uA(), 2, 1, ManufacturerData(0x4C, "01")))
        startBleAdv(BleAdvOptions(_uA(), 3, 2, ManufacturerData(0x4C, "02")))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, shadowOf(advertiser()).advertisementRequestCount)
        // Stop works synchronously: both requests are gone and callbacks is empty with no looper
        // idle, and only success was given, so one entry is recorded.
        stopBleAdv(CallbackAsync({ calls.add("success ${it.code} ${it.msg}") }))
        assertEquals(0, shadowOf(advertiser()).advertisementRequestCount)
        assertEquals(0, callbacks.length)
        assertEquals(listOf("success 0 ok"), calls)
    }

    @Test
    fun myApiReportsSuccessOrTheTablesError() {
        // paramA true gives the success result, while a missing or false paramA gives error
        // 9010001 through fail, or the typed lambda.
        myApiByJs(MyApiOptionsJSONObject().apply {
            paramA = true
            success = record("success")
            complete = record("complete")
        })
        myApiByJs(MyApiOptionsJSONObject().apply {
            fail = record("fail")
            complete = record("complete")
        })
        myApi(MyApiOptions(false, fail = { calls.add("typed ${it.errCode}") }))
        assertEquals(listOf("success 85 true some message", "complete 85 true some message",
            "fail uts-api 9010001 custom error mseeage1", "complete uts-api 9010001 custom error mseeage1",
            "typed 9010001"), calls)
        val sync = myApiSyncByJs(false)
        // fieldB echoes the flag passed in, as the true case below confirms.
        assertEquals(listOf(85, false, "some message"), listOf(sync.fieldA, sync.fieldB, sync.fieldC))
        assertEquals(true, myApiSync(true).fieldB)
    }
}
