package app.chat.room;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.chat.client.db.ApiHelper;
import tv.ip.aulaam.R;

/**
 * The prompt laid over the main screen that asks to read the phone's state (calls): "allow" has
 * the screen (its Listener) ask for the permission, "not now" turns the prompt off
 * (DISABLE_PHONE_STATE_PERMISSION). Either way the prompt closes.
 */
public class PhoneStateFragment extends Fragment {

    /** The screen that asks for the permission. */
    public interface Listener {
        void requestPhoneStatePermission();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_phone_state, container, false);
        view.findViewById(R.id.btn_allow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
                if (getActivity() instanceof Listener) {
                    ((Listener) getActivity()).requestPhoneStatePermission();
                }
            }
        });
        view.findViewById(R.id.btn_not_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApiHelper.ChatSettings.setString("DISABLE_PHONE_STATE_PERMISSION", "true");
                close();
            }
        });
        return view;
    }

    void close() {
        if (isAdded()) {
            getFragmentManager().popBackStack();
        }
    }
}
