/*
 * Returns a value chosen by kind. Kind 0 builds the process-wide React host on its first call,
 * from the application context, a fixed list of packages, a Hermes runtime and the bundled JS
 * asset, and then returns the stored host. Any other kind wraps the payload, cast to SessionOwner,
 * in a SessionHandle. The host lives in ReactHostHolder, so later kind-0 calls reuse it, and the
 * package list they build is not used.
 */
package app.audio

import com.norrivo.trackplayer.TrackPlayerPackage
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.JSBundleLoader
import com.facebook.react.common.annotations.UnstableReactNativeAPI
import com.facebook.react.defaults.DefaultComponentsRegistry
import com.facebook.react.defaults.DefaultReactHostDelegate
import com.facebook.react.defaults.DefaultTurboModuleManagerDelegate
import com.facebook.react.fabric.ComponentFactory
import com.facebook.react.runtime.ReactHostImpl
import com.facebook.react.runtime.hermes.HermesInstance
import com.facebook.react.shell.MainReactPackage
import com.pridenex.MainApplication
import extras.ExtrasPackage
import processing.ProcessingPackage
import session.SessionHandle
import session.SessionOwner
import views.ViewsPackage

class ReactHostProvider(val kind: Int, val payload: Any?) : () -> Any? {
  @Suppress("DEPRECATION")
  @OptIn(UnstableReactNativeAPI::class)
  override fun invoke(): Any? {
    return when (this.kind) {
      0 -> {
        // With kind 0 the payload must be the MainApplication; any other type throws
        // ClassCastException here.
        val application = this.payload as MainApplication
        val flags = MainApplication.initFlags
        val context = application.getApplicationContext()
        val packages = ArrayList<ReactPackage>().apply {
          add(MainReactPackage())
          add(ExtrasPackage(2))
          add(ViewsPackage(0))
          add(com.rnfs.RNFSPackage(0))
          add(ProcessingPackage())
          add(com.rnfs.RNFSPackage(1))
          add(ExtrasPackage(0))
          add(ViewsPackage(2))
          add(ViewsPackage(1))
          add(ExtrasPackage(3))
          add(TrackPlayerPackage())
          add(ExtrasPackage(1))
        }
        packages.add(PrideNexPackage(12))
        packages.add(PrideNexPackage(11))
        packages.add(PrideNexPackage(3))
        packages.add(PrideNexPackage(13))
        packages.add(PrideNexPackage(5))
        packages.add(PrideNexPackage(19))
        packages.add(PrideNexPackage(9))
        packages.add(PrideNexPackage(14))
        packages.add(PrideNexPackage(0))
        packages.add(PrideNexPackage(16))
        packages.add(PrideNexPackage(4))
        packages.add(PrideNexPackage(22))
        packages.add(PrideNexPackage(21))
        packages.add(PrideNexPackage(1))
        packages.add(PrideNexPackage(7))
        packages.add(PrideNexPackage(20))
        packages.add(PrideNexPackage(15))
        packages.add(PrideNexPackage(18))
        packages.add(PrideNexPackage(10))
        packages.add(PrideNexPackage(2))
        packages.add(PrideNexPackage(8))
        packages.add(PrideNexPackage(17))
        packages.add(PrideNexPackage(6))
        // Errors reported to the host delegate are rethrown rather than swallowed.
        val handler: (Exception) -> Unit = { throw it }
        // The host is built only while none is stored, so later calls return the first host even
        // if the context or packages would differ.
        if (ReactHostHolder.reactHost == null) {
          val bundleLoader = JSBundleLoader.createAssetLoader(
            context,
            "assets://" + "index.android.bundle",
            true,
          )
          val delegate = DefaultTurboModuleManagerDelegate.Builder()
          val hermesInstance = HermesInstance()
          val hostDelegate = DefaultReactHostDelegate(
            "index",
            bundleLoader,
            packages,
            hermesInstance,
            exceptionHandler = handler,
            turboModuleManagerDelegateBuilder = delegate,
          )
          val componentFactory = ComponentFactory()
          // Registers the default Fabric components on the factory before the host is given it.
          DefaultComponentsRegistry.register(componentFactory)
          ReactHostHolder.reactHost = ReactHostImpl(
            context,
            hostDelegate,
            componentFactory,
            // Packager access allowed and dev support off, as in a release build.
            true,
            false,
          )
        }
        // The field is set by this point; the cast only turns the nullable type into ReactHost.
        ReactHostHolder.reactHost as ReactHost
      }
      else -> SessionHandle(payload as SessionOwner)
    }
  }
}

/** The process's one React host (React Native's DefaultReactHost keeps its own privately). */
private object ReactHostHolder {
  var reactHost: ReactHost? = null
}
