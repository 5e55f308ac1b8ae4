package platform.client.common.util;

/**
 * The tabs of the main screen. The ordinal is what is saved as the last tab and read back by the
 * restore switch in MyMainActivity.onCreate (0 channels, 1 classes, 2 chat, 3 friends, 4 extra),
 * so the constants keep that order.
 */
public enum MainTab {
    CHANNELS,
    CLASSES,
    CHAT,
    FRIENDS,
    EXTRA_TAB
}
