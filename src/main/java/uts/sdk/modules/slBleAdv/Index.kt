/*
 * Starts and stops non-connectable BLE advertisements that carry manufacturer data, alongside
 * sample MyApi calls. startBleAdv checks the kept-callback limit, requests permissions, lazily
 * gets bleAdvertiser, turns the hex payload into bytes, maps frequency and powerLevel onto Android
 * settings, and starts advertising with a MyCallback that it keeps. stopBleAdv stops each kept
 * callback and then replaces the list, so both functions share these two module variables. The
 * ByJs functions build typed options from JSON objects, wrapping each UTSCallback so it runs only
 * when set.
 */
package uts.sdk.modules.slBleAdv

import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context

import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts.numberEquals
import io.dcloud.uts.resolveUTSValueIterator
import io.dcloud.uts.slice

// 错误码与错误描述键值对
val UniErrorSubject = "uts-api"
val MyAPIErrors: Map<Number, String> = Map<Number, String>(
	_uA(
		_uA(9010001, "custom error mseeage1"),
		_uA(9010002, "custom error mseeage2")
	)
)

/**
 * Set on the first granted start and reused afterwards; it stays null when the adapter or LE
 * advertiser is unavailable.
 */
var bleAdvertiser: BluetoothLeAdvertiser? = null

/**
 * stopBleAdv needs every MyCallback passed to startAdvertising in order to stop that
 * advertisement; the start limit counts these entries.
 */
var callbacks: UTSArray<MyCallback> = UTSArray<MyCallback>();

val startBleAdv: (options: BleAdvOptions) -> Unit = fun(options: BleAdvOptions) {
	// Refuses with code 1 only when more than five are kept, so with five kept a sixth start still
	// passes.
	if (callbacks.length > 5) {
		val code = ResCode(msg = "too many adv", code = 1)
		if (options.fail != null) {
			options.fail!!(code)
		}
		if (options.complete != null) {
			options.complete!!(code);
		}
		return
	}
	val needPermissions = _uA("android.permission.BLUETOOTH_SCAN",
		"android.permission.BLUETOOTH_ADVERTISE")

	// On grant, the first lambda builds and starts the advertisement; on denial, the second
	// reports code 2 to fail and complete.
	UTSAndroid.requestSystemPermission(UTSAndroid.getUniActivity()!!, needPermissions, fun(allRight: Boolean, grantedList: List<String>) {
		if (bleAdvertiser == null) {
			val bluetoothManager = UTSAndroid.getAppContext()!!
				.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager;
			bleAdvertiser = bluetoothManager.getAdapter()?.getBluetoothLeAdvertiser();
		}
		val manufacturerBuilder = AdvertiseData.Builder()

		// manufacturer data
		// 0...9 A, B, C, D, E, F
		val m = options.manufacturer
		// Two hex characters make one byte, so an odd-length string loses its last character; for
		// example, "0A1F" gives 0x0A, 0x1F.
		val bytes = ByteArray((m.data.length / 2).toInt())
		run {
			var i = 0
			while (i < bytes.size) {
				val idx = 2 * i
				// toInt(16) throws on a non-hex pair, and toByte keeps the low 8 bits, so "FF"
				// becomes -1.
				val byte = m.data.slice(idx, idx + 2).toInt(16).toByte()
				bytes[i] = byte
				i++
			}
		}
		manufacturerBuilder.addManufacturerData(m.id.toInt(), bytes)

		// power settings
		val settingsBuilder = AdvertiseSettings.Builder();
		// A frequency of 0 gives low power and 1 gives balanced; null or any other value gives low
		// latency.
		settingsBuilder.setAdvertiseMode(
			when (true) {
				numberEquals(options.frequency, 0) -> {
					AdvertiseSettings.ADVERTISE_MODE_LOW_POWER;
				}
				numberEquals(options.frequency, 1) -> {
					AdvertiseSettings.ADVERTISE_MODE_BALANCED;
				}
				else -> {
					AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY;
				}
			}
		);
		// A powerLevel of 1 gives low and 2 gives medium; null, 0 or any other value gives high
		// transmit power.
		settingsBuilder.setTxPowerLevel(
			when (true) {
				numberEquals(options.powerLevel, 1) -> {
					AdvertiseSettings.ADVERTISE_TX_POWER_LOW;
				}
				numberEquals(options.powerLevel, 2) -> {
					AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM;
				}
				else -> {
					AdvertiseSettings.ADVERTISE_TX_POWER_HIGH;
				}
			}
		);

		// no response
		settingsBuilder.setConnectable(false);

		// register adv
		val advertiseCallback = MyCallback(options);
		// With no advertiser (Bluetooth off or no LE advertising) the start fails and the callback
		// is not kept.
		if (bleAdvertiser != null) {
			bleAdvertiser!!.startAdvertising(
				settingsBuilder.build(),
				manufacturerBuilder.build(),
				advertiseCallback
			);
		} else {
			// Reports through the callback's own failure method with the unsupported-feature code.
			advertiseCallback.onStartFailure(AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED)
			return
		}
		// Pushed as soon as startAdvertising returns, before the platform reports the outcome, so
		// a start that later fails is still counted and stopped.
		callbacks.push(advertiseCallback)

	}, fun(doNotAskAgain: Boolean, grantedList: List<String>) {
		// permission denied
		val code = ResCode(msg = "no permission", code = 2)
		if (options.fail != null) {
			options.fail!!(code);
		}
		if (options.complete != null) {
			options.complete!!(code);
		}
	})
}

val stopBleAdv: (arg: CallbackAsync) -> Unit = fun(arg: CallbackAsync){
	// stop
	// broadcast
	val code = ResCode(msg = "ok", code = 0);
	// With no advertiser nothing is stopped, but the list is still cleared and success still
	// receives code 0.
	if (bleAdvertiser != null) {
		for (callback in (resolveUTSValueIterator(callbacks))) {
			if(bleAdvertiser != null){
				bleAdvertiser!!.stopAdvertising(callback)
			}
		}
	} else {
		// no broadcast
		code.msg = "no adv";
	}
	// reset
	callbacks = UTSArray<MyCallback>();
	if (arg.success != null) {
		// success
		arg.success!!(code);
	}
	if (arg.complete != null) {
		arg.complete!!(code);
	}
}

// MyApi 方法定义
val myApi = fun(options: MyApiOptions) {
	// Only the fail and complete callbacks see the error path; success and complete share one
	// result object.
	if (options.paramA) {
		// 构造成功回调对象
		val result = MyApiResult(
			fieldA = 85,
			fieldB = true,
			fieldC = "some message"
		)
		// 成功回调
		options.success?.invoke(result)
		// complete 回调
		options.complete?.invoke(result)
	} else {
		// 返回（失败） error 对象，错误码、错误描述从 MyAPIErrors 获取
		val impl = MyApiFailImpl(9010001)
		// 失败回调
		options.fail?.invoke(impl)
		// complete 回调
		options.complete?.invoke(impl)
	}
}

/**
 * Returns fixed fields, with fieldB echoing paramA.
 */
val myApiSync: (paramA: Boolean) -> MyApiResult = fun(paramA: Boolean): MyApiResult {
	val result = MyApiResult(
		fieldA = 85,
		fieldB = paramA,
		fieldC = "some message"
	)
	return result
}

/* ---------- UTSJSONObject ---------- */
fun startBleAdvByJs(options: BleAdvOptionsJSONObject) {
	// Fields are passed by position; the wrappers let startBleAdv call any callback even when the
	// JSON object left it null.
	startBleAdv(BleAdvOptions(options.iosUUIDs,
		options.powerLevel,
		options.frequency,
		options.manufacturer,
		fun(res:ResCode){
			if(options.success !=null){
				options.success!!(res)
			}
		},
		fun(res: ResCode){
			if(options.fail !=null){
				options.fail!!(res)
			}
		},
		fun(res:ResCode){
			if(options.complete !=null){
				options.complete!!(res)
			}
		}
))}

fun stopBleAdvByJs(options: CallbackAsyncJSONObject) {
	// Wraps the callbacks the same way startBleAdvByJs does, so unset callbacks are skipped.
	stopBleAdv(CallbackAsync(
		fun(res:ResCode){
			if(options.success !=null){
				options.success!!(res)
			}
		},
		fun(res: ResCode){
			if(options.fail !=null){
				options.fail!!(res)
			}
		},
		fun(res:ResCode){
			if(options.complete !=null){
				options.complete!!(res)
			}
		}
))}

// MyApi 方法定义
fun myApiByJs(options: MyApiOptionsJSONObject) {
	myApi(
		MyApiOptions(
			options.paramA,
			fun(res: MyApiResult) {
				if (options.success != null) {
					options.success!!(res)
				}
			},
			fun(res: MyApiFail) {
				if (options.fail != null) {
					options.fail!!(res)
				}
			},
			fun(res: Any) {
				if (options.complete != null) {
					options.complete!!(res)
				}
			}
		)
	)
}

// myApiSync 方法定义
fun myApiSyncByJs(paramA: Boolean): MyApiResult {
	return myApiSync(paramA)
}
/* ---------- UTSJSONObject ---------- */
