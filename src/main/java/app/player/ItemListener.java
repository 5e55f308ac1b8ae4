package app.player;

/**
 * PlaylistItem casts the player's item to ChatPlayerFragment (the playlist editor) for menu actions.
 */
public interface ItemListener {
}
