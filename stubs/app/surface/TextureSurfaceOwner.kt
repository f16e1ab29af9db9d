package app.surface

import android.graphics.SurfaceTexture
import android.view.Surface

/** Stand-in for Media3's spherical GL surface view state that TaskRunnable kind 8 swaps: its texture, surface and players. */
interface TextureSurfaceOwner {
    var texture: SurfaceTexture?
    var surface: Surface?
    val listeners: Any
}
