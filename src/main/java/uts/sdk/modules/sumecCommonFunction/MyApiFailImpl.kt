/*
 * Builds a shared error from a code and takes its message from myAPIErrors; codes not found there
 * get an empty message.
 */
package uts.sdk.modules.sumecCommonFunction

import io.dcloud.uniapp.UniError

// 共有的错误信息类
open class MyApiFailImpl :UniError, MyApiFail  {
	constructor(errCode: Number) : super() {
		this.errSubject = uniErrorSubject
		this.errCode = errCode
		var ret = myAPIErrors[errCode]
		if (ret == null) {
			ret = ""
		}
		this.errMsg = ret
	}
}
