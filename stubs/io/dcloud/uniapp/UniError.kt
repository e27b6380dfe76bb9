// Stand-in for the uni-app runtime (io.dcloud.uniapp), which no registry serves: the error types
// that the UTS plug-ins under src/main/java/uts extend.
package io.dcloud.uniapp

interface IUniError {
    var errSubject: String
    var errCode: Number
    var errMsg: String
}

open class UniError : IUniError {
    override var errSubject: String = ""
    override var errCode: Number = 0
    override var errMsg: String = ""
}
