/*
 * Builds a MyApiFail whose errMsg comes from MyAPIErrors by code, or is empty for unknown codes.
 */
package uts.sdk.modules.slBleAdv

import io.dcloud.uniapp.UniError

// 定义 MyApi 返回失败结果(ErrorResult)的实现类型
open class MyApiFailImpl(errCode: Number) : UniError(), MyApiFail {
	init {
		this.errSubject = UniErrorSubject;
		this.errCode = errCode;
		this.errMsg = MyAPIErrors.get(errCode) ?: "";
	}
}
