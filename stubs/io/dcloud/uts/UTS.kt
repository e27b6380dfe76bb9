// Stand-in for the uni-app runtime (io.dcloud.uts), which no registry serves: only the members
// that the UTS plug-ins under src/main/java/uts call, each doing its work for real.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager

@Target(AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
annotation class JsonNotNull

open class UTSObject

open class UTSJSONObject

/** A JS function handed to the plug-in: called with the result. */
abstract class UTSCallback {
    abstract operator fun invoke(vararg args: Any?): Any?
}

/** A JS array. */
class UTSArray<T> : ArrayList<T>() {
    val length: Int
        get() = size

    fun push(vararg items: T): Int {
        addAll(items)
        return size
    }
}

fun <T> _uA(vararg items: T): UTSArray<T> {
    val array = UTSArray<T>()
    array.push(*items)
    return array
}

/** A JS Map, built from [key, value] pairs; get gives null for a missing key. */
class Map<K, V>(entries: List<List<Any?>>) : LinkedHashMap<K, V>() {
    init {
        @Suppress("UNCHECKED_CAST")
        for (entry in entries) {
            put(entry[0] as K, entry[1] as V)
        }
    }
}

fun numberEquals(a: Number?, b: Number?): Boolean {
    return a != null && b != null && a.toDouble() == b.toDouble()
}

fun <T> resolveUTSValueIterator(value: Iterable<T>): Iterable<T> = value

/** JS String.prototype.slice: a negative index counts from the end, both are clamped. */
fun String.slice(start: Number, end: Number = length): String {
    fun clamp(i: Int) = if (i < 0) maxOf(length + i, 0) else minOf(i, length)
    val from = clamp(start.toInt())
    val to = clamp(end.toInt())
    return if (from < to) substring(from, to) else ""
}

object console {
    fun log(vararg args: Any?) {
        println(args.joinToString(" "))
    }
}

/** The host app's side: the host sets hostActivity and hostContext. */
object UTSAndroid {
    var hostActivity: Activity? = null
    var hostContext: Context? = null

    fun getUniActivity(): Activity? = hostActivity

    fun getAppContext(): Context? = hostContext

    /** Calls granted when every permission is held by the activity, else denied. */
    fun requestSystemPermission(
        activity: Activity,
        permissions: List<String>,
        granted: (allRight: Boolean, grantedList: List<String>) -> Unit,
        denied: (doNotAskAgain: Boolean, grantedList: List<String>) -> Unit,
    ) {
        val held = permissions.filter {
            activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        }
        if (held.size == permissions.size) {
            granted(true, held)
        } else {
            denied(false, held)
        }
    }
}
