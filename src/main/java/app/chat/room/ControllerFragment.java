package app.chat.room;

import androidx.fragment.app.Fragment;

import app.chat.client.core.DataChangeListener;
import app.controller.AppController;

/**
 * The base of the main screen's list fragments: the app's controller, and the data listener the
 * fragment makes (createEventListener), registered with the controller while the fragment is
 * started.
 */
public abstract class ControllerFragment extends Fragment {

    public final AppController appController = AppController.instance;
    /** The same controller, under the name the classes list uses. */
    public final AppController controller = appController;
    /** The same controller, under the name the group callbacks use. */
    public final AppController callController = appController;

    public DataChangeListener eventListener;

    /** The listener for data changes that concern this fragment; null for none. */
    public DataChangeListener createEventListener() {
        return null;
    }

    @Override
    public void onStart() {
        super.onStart();
        eventListener = createEventListener();
        if (eventListener != null) {
            appController.dataListeners.add(eventListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (eventListener != null) {
            appController.dataListeners.remove(eventListener);
            eventListener = null;
        }
    }
}
