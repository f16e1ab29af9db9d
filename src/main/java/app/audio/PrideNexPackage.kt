/*
 * Registers native modules and view managers with React Native one at a time, since each instance
 * returns the single entry selected by its index. Indices 8 and 21 give no native module and
 * instead return a view manager from createViewManagers. Every other index gives exactly one
 * native module and no view manager. Any index outside 0..21, negative ones included, falls to the
 * else branch and yields WaveformModule. Covering every entry therefore takes one instance for
 * each index 0 through 21, plus one more with an index outside that range.
 */
package app.audio

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.pridenex.AppControlModule
import com.pridenex.ArtworkColorModule
import com.pridenex.AudioAnalysisModule
import com.pridenex.AudioEqualizerModule
import com.pridenex.AudioOutputModule
import com.pridenex.AudioSessionModule
import com.pridenex.BackupFolderModule
import com.pridenex.BitPerfectModule
import com.pridenex.EqGraphViewManager
import com.pridenex.FolderBrowserModule
import com.pridenex.LockScreenModule
import com.pridenex.MediaStoreModule
import com.pridenex.MetadataExtractorModule
import com.pridenex.NativeAudioDecoderModule
import com.pridenex.NativePlaybackModule
import com.pridenex.OutputGainModule
import com.pridenex.PlayerWidgetModule
import com.pridenex.TagWriterModule
import com.pridenex.TelegramNotifyModule
import com.pridenex.TrackPlayerSessionModule
import com.pridenex.UsbDriverModule
import com.pridenex.VisualizerViewManager
import com.pridenex.WaveformModule

// Each instance registers the single module or view manager selected by [index].
class PrideNexPackage(private val index: Int) : ReactPackage {
  /**
   * Each call builds a fresh module around reactContext, and index alone decides which one.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    when (index) {
      0 -> listOf(AppControlModule(reactContext))
      1 -> listOf(ArtworkColorModule(reactContext))
      2 -> listOf(AudioAnalysisModule(reactContext))
      3 -> listOf(AudioEqualizerModule(reactContext))
      4 -> listOf(AudioOutputModule(reactContext))
      5 -> listOf(AudioSessionModule(reactContext))
      6 -> listOf(BackupFolderModule(reactContext))
      7 -> listOf(BitPerfectModule(reactContext))
      // Index 8 has no native module because its slot belongs to EqGraphViewManager in
      // createViewManagers.
      8 -> emptyList()
      9 -> listOf(FolderBrowserModule(reactContext))
      10 -> listOf(LockScreenModule(reactContext))
      11 -> listOf(MediaStoreModule(reactContext))
      12 -> listOf(MetadataExtractorModule(reactContext))
      13 -> listOf(NativeAudioDecoderModule(reactContext))
      14 -> listOf(NativePlaybackModule(reactContext))
      15 -> listOf(OutputGainModule(reactContext))
      16 -> listOf(PlayerWidgetModule(reactContext))
      17 -> listOf(TagWriterModule(reactContext))
      18 -> listOf(TelegramNotifyModule(reactContext))
      19 -> listOf(TrackPlayerSessionModule(reactContext))
      20 -> listOf(UsbDriverModule(reactContext))
      // Index 21 likewise yields nothing here, since its slot belongs to VisualizerViewManager.
      21 -> emptyList()
      else -> listOf(WaveformModule(reactContext))
    }

  /**
   * This mirrors createNativeModules, where only 8 and 21 return a manager, so renumbering the
   * cases in one method means changing the other to match.
   */
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    when (index) {
      8 -> listOf(EqGraphViewManager())
      21 -> listOf(VisualizerViewManager())
      else -> emptyList()
    }
}
