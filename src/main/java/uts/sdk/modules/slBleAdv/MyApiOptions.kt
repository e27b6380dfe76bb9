package uts.sdk.modules.slBleAdv

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// 定义 MyApi 请求参数类
open class MyApiOptions (
	@JsonNotNull
	var paramA: Boolean = false,
	var success: ((res: MyApiResult) -> Unit)? = null,
	var fail: ((res: MyApiFail) -> Unit)? = null,
	var complete: ((res: Any) -> Unit)? = null,
) : UTSObject()
