/*
 * Pairs one error subject with a lookup from numeric error codes to their messages.
 */
package uts.sdk.modules.sumecCommonFunction

import io.dcloud.uts.Map
import io.dcloud.uts._uA

// 错误码与错误描述键值对
val uniErrorSubject = "uts-api"
/**
 * Each inner pair becomes one entry, and looking up an unlisted code gives null.
 */
val myAPIErrors: Map<Number, String> = Map<Number, String>(
	_uA(
		_uA(9010001, "custom error mseeage1"),
		_uA(9010002, "custom error mseeage2")
	)
)
