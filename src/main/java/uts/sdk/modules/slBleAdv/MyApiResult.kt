/*
 * Result object with a required number and string and a boolean fieldB defaulting to false, all
 * marked @JsonNotNull.
 */
package uts.sdk.modules.slBleAdv

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

class MyApiResult: UTSObject {
    @JsonNotNull
    var fieldA: Number;
    @JsonNotNull
    var fieldB: Boolean = false;
    @JsonNotNull
    var fieldC: String;
constructor(fieldA: Number, fieldB: Boolean = false, fieldC: String) : super() {
    this.fieldA = fieldA
    this.fieldB = fieldB
    this.fieldC = fieldC
}
}
