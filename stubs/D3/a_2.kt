package D3

import android.os.FileUtils
import java.io.InputStream
import java.io.OutputStream

/** Stand-in for the document picker's API-29 outline that runtime.MultiFunction2 kind 0 calls: Android's FileUtils.copy. */
object a_2 {
    @JvmStatic
    fun c(input: InputStream, out: OutputStream): Long = FileUtils.copy(input, out)
}
