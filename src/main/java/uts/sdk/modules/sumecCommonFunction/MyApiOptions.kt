package uts.sdk.modules.sumecCommonFunction

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// 共有的API
 class MyApiOptions(/** 参数A */ @JsonNotNull
				  var paramA: Boolean = false, var success: ((res: MyApiResult) -> Unit)? = null, var fail: ((err: MyApiFail) -> Unit)? = null, var complete: ((res: Any) -> Unit)? = null) : UTSObject() {
}
