/*
 * Shared error contract: a uni error whose errCode is a Number.
 */
package uts.sdk.modules.sumecCommonFunction

import io.dcloud.uniapp.IUniError

// 共有的错误信息类
 interface MyApiFail : IUniError {
	override var errCode: Number
}
