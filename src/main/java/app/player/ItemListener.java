package app.player;

/**
 * PlaylistItem casts the player's item to ChatRoomFragment for menu actions.
 */
public interface ItemListener {
}
