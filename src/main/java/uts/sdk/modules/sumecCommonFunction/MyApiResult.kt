package uts.sdk.modules.sumecCommonFunction

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// 共有的返回类型类，
// 不管是回调的结果参数，还是Promise的返回值，都用这个类
 class MyApiResult(/** 返回的数字 */ @JsonNotNull
				  var fieldA: Number, /** 返回的布尔值 */ @JsonNotNull
				  var fieldB: Boolean = false, /** 返回的字符串 */ @JsonNotNull
				  var fieldC: String) : UTSObject() {
}
