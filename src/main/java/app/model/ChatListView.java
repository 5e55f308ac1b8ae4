package app.model;

/** A screen's chat view (the video and classes screens hold one): the chat fragment. */
public interface ChatListView {

    void setVisibility(int visibility);
}
