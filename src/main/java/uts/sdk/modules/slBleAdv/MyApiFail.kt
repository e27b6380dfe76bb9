/*
 * Error type for MyApi fail callbacks, with a settable errCode.
 */
package uts.sdk.modules.slBleAdv

import io.dcloud.uniapp.IUniError

// 定义 MyApi 返回失败结果(ErrorResult)类型
interface MyApiFail : IUniError {
    override var errCode: Number;
}
