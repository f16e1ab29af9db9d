package k0;

/** Stand-in for Media3's MediaItem, passed on by DeferredAction kind 3: its type only. */
public interface H_2 {
}
