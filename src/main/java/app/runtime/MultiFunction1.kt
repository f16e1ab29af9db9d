package app.runtime

import M5.D_2
import M5.E_2
import M5.J_2
import android.os.Trace
import com.facebook.react.bridge.JSBundleLoader
import com.facebook.react.runtime.ReactHostImpl
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

class MultiFunction1(@JvmField val first: Any?, @JvmField val second: Any?, @JvmField val kind: Int) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? =
        when (kind) {
            0 -> {
                val block = first as EncodedPacket
                val dest = second as File
                // A null stream is reported as a missing source file.
                val input = p1 as InputStream? ?: throw FileNotFoundException("No input stream was found for the source file")
                // Zero bytes copied counts as failure, so an empty source file also throws.
                if ((block.streamCopier.invoke(input, FileOutputStream(dest)) as Number).toLong() == 0L) throw IOException("No data was copied to the destination file")
                Unit
            }
            else -> {
                val st = first as kotlin.jvm.internal.Ref.ObjectRef<*>
                val px = second as J_2
                val nx = p1 as E_2
                nx !== st.element && !px.v.contains(nx) || (nx as D_2).W().activityState == M5.n_2.INACTIVE
            }
        }
}
