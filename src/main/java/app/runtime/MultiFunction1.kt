/*
 * Bundles two unrelated one-argument callbacks into one class, with kind choosing the branch and
 * first and second holding that branch's captured values, which are cast again on each call. Kind
 * 0 copies a given input stream into a destination file through the step's stream copier. Any
 * other kind is a predicate over a screen, a kept reference and a container.
 */
package app.runtime

import android.os.Trace
import app.ui.ActivityComponent
import app.ui.ActivityState
import app.ui.ScreenContainer
import app.ui.ScreenFragmentWrapper
import com.facebook.react.bridge.JSBundleLoader
import com.facebook.react.runtime.ReactHostImpl
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

class MultiFunction1(@JvmField val first: Any?, @JvmField val second: Any?, @JvmField val kind: Int) : Function1<Any?, Any?> {
    override fun invoke(argument: Any?): Any? =
        when (kind) {
            0 -> {
                val block = first as CopyStep
                val dest = second as File
                // A null stream throws here, before the destination file is opened or created.
                val input = argument as InputStream? ?: throw FileNotFoundException("No input stream was found for the source file")
                // A copier result of 0 counts as failure, so an empty source also ends in an
                // IOException.
                if ((block.streamCopier.invoke(input, FileOutputStream(dest)) as Number).toLong() == 0L) throw IOException("No data was copied to the destination file")
                Unit
            }
            else -> {
                val keptRef = first as kotlin.jvm.internal.Ref.ObjectRef<*>
                val container = second as ScreenContainer
                val screen = argument as ScreenFragmentWrapper
                // Since && binds tighter than ||, this is true when the screen is neither the kept
                // reference nor in container.screens, or whenever its host is INACTIVE; the cast
                // runs only when the first part is false.
                screen !== keptRef.element && !container.screens.contains(screen) || (screen as ActivityComponent).host().activityState == ActivityState.INACTIVE
            }
        }
}
