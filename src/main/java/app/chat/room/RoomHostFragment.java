package app.chat.room;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.controller.AppController;
import tv.ip.aulaam.R;

public class RoomHostFragment extends ControllerFragment {

    public ClassesListFragment chatFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (AppController.debugLogging) {
            Log.d("RoomFragment", "onCreateView");
        }

        View view = inflater.inflate(R.layout.fragment_room_att_channel, container, false);

        // chatFragment is always set by onCreate, which runs before onCreateView, so it is
        // non-null here. A list already in the container (a view built again, or restored by the
        // child manager) stays, and is not added twice.
        FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.findFragmentById(R.id.fragment_container) == null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.fragment_container, chatFragment);
            transaction.commit();
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppController.debugLogging) {
            Log.d("RoomFragment", "onCreate");
        }

        // The child fragment is created once per host onCreate and placed into fragment_container
        // when the view is built, unless the container already holds the list.
        chatFragment = ClassesListFragment.newInstance(3);
    }
}
