package com.fenvetor.radioadultcontemporary;

/**
 * Plays a station's playlist. The playlist managers tell it from their worker threads about
 * playlists they have loaded or expanded.
 */
public class AudioService {
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * The playlist most recently loaded from its file, kept so that a service waiting for the
     * playlist it asked to be reloaded can pick it up by id.
     */
    static volatile Playlist loadedPlaylist;

    /**
     * Called by a playlist manager as soon as a LOAD has read a fresh playlist.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Called by a playlist manager with the playlist as it was before expansion; a loaded copy
     * with the same id is superseded by the expanded list, which the station hands over itself.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        Playlist loaded = loadedPlaylist;
        if ((loaded != null) && (playlist != null) && loaded.isSamePlaylist(playlist)) {
            loadedPlaylist = null;
        }
    }
}
