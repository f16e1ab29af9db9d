/*
 * Starts the whole app under Robolectric and checks its wiring in three stages. First, the
 * application object created from the manifest must already have installed the audio hooks held in
 * static registries. Next, launching the launcher activity must bring the React host to RESUMED.
 * Last, the host's package list must yield exactly the expected native modules and view managers.
 * Each stage prints what it found before asserting, so a failing run still shows how far start-up
 * got.
 */
package com.pridenex

import app.audio.VisualizerHub
import app.audio.PcmGainProcessor
import app.audio.PrideNexPackage
import app.audio.ReplayGainHelper
import app.iter.TransformFunction
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.common.LifecycleState
import com.facebook.react.common.annotations.UnstableReactNativeAPI
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactHostDelegate
import com.norrivo.kotlinaudio.players.components.PcmTapRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

/**
 * The app's start as Android makes it: Robolectric creates MainApplication from the manifest and
 * launches the launcher activity. README's start command runs this test; it prints what came up.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    @OptIn(UnstableReactNativeAPI::class)
    fun appStartsWithItsHooksItsHostAndEveryModule() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        // assertSame, not equality: the visualizer and the PCM tap registry must hold one and the
        // same tap object.
        assertSame(VisualizerHub.tap, PcmTapRegistry.tap)
        // Invoking the factory builds a fresh processor; a null factory fails the test through the
        // !! operator rather than the assertion.
        assertTrue(PcmTapRegistry.processorFactory!!.invoke() is PcmGainProcessor)
        assertTrue(PcmTapRegistry.onTrackSource is TransformFunction)
        assertSame(app, ReplayGainHelper.appContext)
        assertTrue(DefaultNewArchitectureEntryPoint.bridgelessEnabled)
        // The factory is invoked again here, so the name printed is that of a second, newly built
        // processor.
        println("MainApplication started: PCM tap ${PcmTapRegistry.tap!!.javaClass.simpleName}, PCM processor " +
            "${PcmTapRegistry.processorFactory!!.invoke()!!.javaClass.simpleName}, per-track source hook " +
            "${PcmTapRegistry.onTrackSource!!.javaClass.simpleName}, ReplayGain context set, React Native bridgeless")

        // setup() drives the activity through create, start and resume, which is what the RESUMED
        // check on the host relies on.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val host = (app as ReactApplication).reactHost!!
        assertEquals(LifecycleState.RESUMED, host.lifecycleState)
        println("${activity.javaClass.simpleName} created: React host ${host.javaClass.simpleName} ${host.lifecycleState}")

        // The package list is read by reflection from the host's private delegate field.
        val packages = ReflectionHelpers.getField<DefaultReactHostDelegate>(host, "mReactHostDelegate").reactPackages
        val context = BridgeReactContext(app)
        // Only the app's own packages are instantiated; each one's native modules and view
        // managers are built against a bridge context and reduced to their names.
        val names = packages.filterIsInstance<PrideNexPackage>().flatMap { p ->
            p.createNativeModules(context).map { it.name } + p.createViewManagers(context).map { it.name }
        }
        println("React packages: ${packages.size}, ${packages.filter { it !is PrideNexPackage }.map { it.javaClass.simpleName }}")
        println("App modules and view managers (${names.size}): $names")
        // 35 packages in all, of which the app's own supply the 23 names below; comparing the
        // sorted list ignores creation order, but a missing, extra or duplicated name still fails.
        assertEquals(35, packages.size)
        assertEquals(
            listOf(
                "AppControl", "ArtworkColorModule", "AudioAnalysisModule", "AudioEqualizerModule", "AudioOutputModule",
                "AudioSessionModule", "BackupFolderModule", "BitPerfectModule", "FolderBrowserModule", "LockScreenModule",
                "MediaStoreModule", "MetadataExtractorModule", "NativeAudioDecoderModule", "NativePlaybackModule",
                "OutputGainModule", "PlayerWidgetModule", "PrideNexEqGraph", "PrideNexVisualizer", "TagWriterModule",
                "TelegramNotifyModule", "TrackPlayerSessionModule", "UsbDriverModule", "WaveformModule",
            ),
            names.sorted(),
        )
    }
}
