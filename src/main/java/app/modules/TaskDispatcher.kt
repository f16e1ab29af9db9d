package app.modules

import android.os.Bundle
import app.chunk.ChunkExtractor
import app.collect.ListCopies
import app.collect.ListMapper
import app.common.ValueConsumer
import app.container.ContainerExtractor
import app.extractor.FormatExtractor
import app.extractor.FormatExtractorFactory
import app.function.Mapper
import app.item.ItemRef
import app.listener.ListenerAction
import app.listener.ListenerSource
import app.listener.StateListener
import app.media.CircleSpec
import app.predicate.Filter
import app.record.RecordEntry
import app.source.ResourceHolder
import app.source.TrackBundle
import app.source.TrackSource
import app.stream.StreamExtractor
import app.support.AudioSessionFactory
import app.text.TextCue
import app.tuple.Pair2
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.NativeMap
import com.facebook.react.runtime.ReactInstance
import com.facebook.react.uimanager.UIConstantsProviderBinding
import com.facebook.react.uimanager.f0_2
import com.facebook.react.views.scroll.ReactHorizontalScrollContainerViewManager
import com.swmansion.gesturehandler.react.RNGestureHandlerButtonViewManager
import com.swmansion.gesturehandler.react.RNGestureHandlerRootViewManager
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.util.ArrayList
import java.util.concurrent.ExecutorService
import javax.inject.Provider

/**
 * One class implements many single-method interfaces, and `type` picks the branch in each method.
 * Every method sends all types it does not list to its else branch, so a type meant for one
 * interface silently gets another method's default case.
 */
class TaskDispatcher(
    val type: Int,
) : Mapper, ValueConsumer, Provider<Any>, ListenerAction, FormatExtractorFactory, Filter, UIConstantsProviderBinding.DefaultEventTypesProvider {
    /**
     * Types 12 to 15 map to specific callbacks. Any other value calls onStopped.
     */
    override fun perform(m: StateListener, o: ListenerSource) {
        when (type) {
            12 -> m.onAttached(o)
            13 -> m.onActive(o)
            14 -> m.onDetached(o)
            15 -> m.onPaused()
            else -> m.onStopped()
        }
    }

    /**
     * Type 4 releases the holder's resource. Any other type expects an ExecutorService, so a wrong
     * argument fails with ClassCastException.
     */
    override fun accept(o: Any?) {
        when (type) {
            4 -> (o as ResourceHolder).resource.release()
            else -> (o as ExecutorService).shutdown()
        }
    }

    override fun apply(o: Any?): Any? =
        when (type) {
            1 -> ListCopies.copyOf((o as TextCue).value)
            2 ->
                run {
                    val data = o as FormatExtractor
                    data.underlyingImplementation.javaClass.simpleName
                }
            // Entries are mapped by a type-5 dispatcher, which reads CircleSpec.value, so every
            // entry must be a CircleSpec.
            3 -> ListCopies.copyOfIterable(ListMapper.map((o as TrackSource).trackList().entries, TaskDispatcher(5)))
            5 -> (o as CircleSpec).value
            6 ->
                run {
                    val e = o as RecordEntry
                    e.key
                }
            7 ->
                run {
                    val e = o as RecordEntry
                    e.value
                }
            else ->
                run {
                    val trackBundle = o as TrackBundle
                    // The bundle always holds the list under groupsKey. Empty groups give an empty
                    // list, not a missing key.
                    val bundle = Bundle()
                    val key = TrackBundle.groupsKey
                    val groups = trackBundle.groups
                    val arrayList = ArrayList<Bundle>(groups.count)
                    val iterator = groups.listIterator(0)
                    while (iterator.hasNext()) {
                        arrayList.add((iterator.next() as CircleSpec).asBundle())
                    }

                    bundle.putParcelableArrayList(key, arrayList)
                    bundle
                }
        }

    /**
     * Accepts every item.
     */
    override fun apply(o: ItemRef): Boolean = true

    /**
     * Classes are loaded by name, so a missing decoder module surfaces as the declared
     * ClassNotFoundException.
     */
    @Throws(ClassNotFoundException::class, IllegalAccessException::class, NoSuchMethodException::class, InvocationTargetException::class)
    fun extractorConstructor(): Constructor<*>? =
        when (type) {
            // Returns null when FlacLibrary reports it is not available, so callers must handle
            // null.
            19 ->
                if (java.lang.Boolean.TRUE == Class.forName("androidx.media3.decoder.flac.FlacLibrary").getMethod("isAvailable").invoke(null)) {
                    // The FLAC constructor takes one int argument. The MIDI one takes none.
                    Class
                        .forName("androidx.media3.decoder.flac.FlacExtractor")
                        .asSubclass(FormatExtractor::class.java)
                        .getConstructor(Int::class.javaPrimitiveType)
                } else {
                    null
                }
            else ->
                Class
                    .forName("androidx.media3.decoder.midi.MidiExtractor")
                    .asSubclass(FormatExtractor::class.java)
                    .getConstructor()
        }

    /**
     * Each call returns a new single-element array.
     */
    override fun createExtractors(): Array<FormatExtractor> =
        when (type) {
            22 -> arrayOf<FormatExtractor>(StreamExtractor(0))
            24 -> arrayOf<FormatExtractor>(ContainerExtractor())
            else -> arrayOf<FormatExtractor>(ChunkExtractor())
        }

    /**
     * A new view manager is built on every call, never cached.
     */
    override fun get(): Any =
        when (type) {
            8 -> RNGestureHandlerRootViewManager()
            9 -> RNGestureHandlerButtonViewManager()
            else -> ReactHorizontalScrollContainerViewManager()
        }

    override fun getDefaultEventTypes(): NativeMap {
        val h = ReactInstance.h
        return Arguments.makeNativeMap(
            AudioSessionFactory.mapOfPairs(
                arrayOf(Pair2("bubblingEventTypes", f0_2.a), Pair2("directEventTypes", f0_2.b)),
            ),
        )
    }
}
