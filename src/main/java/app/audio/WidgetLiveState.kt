package app.audio

/** What the home-screen widget's live bars last showed. */
class WidgetLiveState {
    /** The [VisualizerHub.version] of the spectrum the last frame was drawn from. */
    var version = -1
}
