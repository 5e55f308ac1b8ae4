package app.model;

/** A fragment that a video screen holds as its current list (VideoPlayerController.setCurrentItem). */
public interface FragmentHolder {
}
