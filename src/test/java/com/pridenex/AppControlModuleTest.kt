package com.pridenex

import com.facebook.react.bridge.JavaOnlyArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppControlModuleTest {
    private val module = AppControlModule(Rn.context())

    @Test
    fun hashesTexts() {
        val out = Rn.call { module.sha256(JavaOnlyArray.of("abc", null), it) }.await() as JavaOnlyArray
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", out.getString(0))
        assertEquals("e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855", out.getString(1))
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Rn.call { module.md5("abc", it) }.await())
    }
}
