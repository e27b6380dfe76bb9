/*
 * Checks that MyApiFailImpl takes its subject and message from its code table and leaves the
 * message empty for an unlisted code.
 */
package uts.sdk.modules.sumecCommonFunction

import org.junit.Assert.assertEquals
import org.junit.Test

class MyApiFailImplTest {

    @Test
    fun subjectAndMessageComeFromTheTable() {
        val fail = MyApiFailImpl(9010002)
        assertEquals(listOf("uts-api", 9010002, "custom error mseeage2"),
            listOf(fail.errSubject, fail.errCode, fail.errMsg))
        assertEquals("", MyApiFailImpl(42).errMsg)
    }
}
