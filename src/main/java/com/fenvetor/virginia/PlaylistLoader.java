package com.fenvetor.virginia;

/**
 * Marks a service that loads the station screens' data; the screens keep it only as a binding.
 */
public interface PlaylistLoader {
}
