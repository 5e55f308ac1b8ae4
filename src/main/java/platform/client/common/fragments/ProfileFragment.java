/*
 * Shows one user's profile for the nick that newInstance stores in the fragment's arguments, which
 * the fragment reads back when it builds its view. The name comes from the local contact store,
 * falling back to the nick. One button starts the private-message screen for that nick and another
 * pops the fragment back stack.
 */
package platform.client.common.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.drawee.view.SimpleDraweeView;

import app.chat.client.db.ApiHelper;
import app.controller.AppController;
import app.model.FavoriteInfo;
import tv.ip.aulaam.R;
import tv.ip.my.activities.MyPrivateMessageActivity;

/**
 * A user's profile laid over the main screen: avatar, name and nick (from the local user table),
 * a button that opens a private chat with the user, and one that closes the profile.
 */
public class ProfileFragment extends Fragment {

    public String nick;

    /**
     * The value stored under "jid" is read back in onCreateView as the nick.
     */
    public static ProfileFragment newInstance(String jid) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putString("jid", jid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no arguments the nick is null and the contact lookup below is skipped.
        nick = getArguments() != null ? getArguments().getString("jid") : null;
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        FavoriteInfo user = nick == null ? null : ApiHelper.ChatSettings.getContact(nick);
        // A missing contact or an empty name shows the nick in both text fields.
        String name = user != null && user.getName() != null && !user.getName().isEmpty() ? user.getName() : nick;
        ((TextView) view.findViewById(R.id.txt_name)).setText(name);
        ((TextView) view.findViewById(R.id.txt_nick)).setText(nick);
        ((SimpleDraweeView) view.findViewById(R.id.avatar_view)).setImageURI(
                Uri.parse(AppController.instance.config.buildAvatarUrl(String.valueOf(nick))));
        view.findViewById(R.id.btn_chat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MyPrivateMessageActivity.class);
                // The private-message screen gets the nick under EXTRA_TARGET_USER.
                intent.putExtra("EXTRA_TARGET_USER", nick);
                startActivity(intent);
            }
        });
        view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing pops the top back-stack entry, the same way BaseActivity.closeOverlays
                // removes overlays.
                getFragmentManager().popBackStack();
            }
        });
        return view;
    }
}
