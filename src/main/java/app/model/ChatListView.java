package app.model;

/** A screen's chat view (the video and classes screens hold one). */
public interface ChatListView {
}
