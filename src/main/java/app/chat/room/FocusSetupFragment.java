/*
 * Lets the user choose a mosaic layout or a focus layout and, for focus, which call users to
 * include and which one is main or picture-in-picture, then saves the result through the app's
 * focus settings. onResume checks one radio button from the saved settings; checking focus fills
 * selectedItems from the active channels plus saved focus users and calls setUserList to draw one
 * row per user. Row listeners receive the fragment and a row index; save then reads each item's
 * selected flag together with mainIndex and pipIndex. selectedItems, checkBoxes, pipButtons and
 * mainButtons share the same index per row.
 */
package app.chat.room;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.fragment.app.Fragment;

import app.controller.AppController;
import app.controller.FocusSettings;
import app.model.CallInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.aulaam.R;

public class FocusSetupFragment extends Fragment {
    public AppCompatRadioButton mosaicRadio;
    public AppCompatRadioButton focusRadio;
    public View focusView;
    public LinearLayout userFocusList;
    public List<CallInfo> selectedItems;
    public List<RadioButton> pipButtons;
    public List<RadioButton> mainButtons;
    public List<CheckBox> checkBoxes;
    /**
     * pipIndex and mainIndex are row indexes into selectedItems, with -1 meaning no row is chosen.
     */
    public int pipIndex;
    public int mainIndex;

    public FocusSetupFragment() {
        this.selectedItems = new ArrayList<>();
        this.pipButtons = new ArrayList<>();
        this.mainButtons = new ArrayList<>();
        this.checkBoxes = new ArrayList<>();
        pipIndex = -1;
        mainIndex = -1;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        FocusSettings settings = AppController.instance.focusSettings;
        List<String> users = settings.focusUsers;
        String pip = settings.pipUser;
        RadioButton radioButton;
        // Mosaic when there are neither focus users nor a pip user; checking the radio fires its
        // listener, which for focus builds the user list.
        radioButton = users.isEmpty() && pip.isEmpty() ? mosaicRadio : focusRadio;
        radioButton.setChecked(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {

        View view = layoutInflater.inflate(R.layout.fragment_setup_window_focus, container, false);

        ((Button) view.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    getActivity().getSupportFragmentManager().popBackStack();
                } catch (Exception e) {
                }
            }
        });

        ((Button) view.findViewById(R.id.btn_save)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Stays null in mosaic mode or when no user is selected, and null is what gets
                    // saved then.
                    String str = null;
                    if (focusRadio.isChecked()) {
                        JSONArray entries = new JSONArray();
                        for (int i2 = 0; i2 < selectedItems.size(); i2++) {
                            CallInfo selectedUser = selectedItems.get(i2);
                            if (selectedUser.selected) {
                                JSONObject obj = new JSONObject();
                                obj.put("n", selectedUser.name);
                                // Main wins when both indexes name the same row; e.g. selected A,
                                // B, C with mainIndex 0 and pipIndex 2 give
                                // {"wf":{"list":[{"n":"A","main":true},{"n":"B"},{"n":"C","pip":true}]}}.
                                // Unselected rows are skipped but still count toward the index.
                                if (mainIndex == i2) {
                                    obj.put("main", true);
                                } else if (pipIndex == i2) {
                                    obj.put("pip", true);
                                }
                                entries.put(obj);
                            }
                        }
                        if (entries.length() > 0) {
                            JSONObject root = new JSONObject();
                            JSONObject windowFocus = new JSONObject();
                            windowFocus.put("list", entries);
                            root.put("wf", windowFocus);
                            str = root.toString();
                        }
                    }
                    // Save runs before leaving; a JSONException skips it, and the back stack is
                    // popped either way.
                    AppController.instance.focusSettings.save(str);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    getActivity().getSupportFragmentManager().popBackStack();
                } catch (Exception e2) {
                }
            }
        });

        mosaicRadio = view.findViewById(R.id.radio_mosaic);
        focusRadio  = view.findViewById(R.id.radio_focus);
        focusView = view.findViewById(R.id.focus_view);
        userFocusList = view.findViewById(R.id.list_user_focus);
        mosaicRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    focusView.setVisibility(View.GONE);
                    // Clearing drops the focus choice; the list is rebuilt when focus is checked
                    // again.
                    selectedItems.clear();
                }
            }
        });
        focusRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    focusView.setVisibility(View.VISIBLE);
                    // Starts from a copy of the active channels; saved focus users not already
                    // present are inserted at the front, marked selected and offline.
                    selectedItems = new ArrayList<>(AppController.instance.activeChannels);
                    List<String> list = AppController.instance.focusSettings.focusUsers;
                    for (String name : list) {
                        CallInfo user = new CallInfo(name);
                        user.selected = true;
                        user.online = false;
                        if (!selectedItems.contains(user)) {
                            selectedItems.add(0, user);
                        }
                    }
                    // Every entry is then reselected only if its name is in the saved focus list,
                    // by exact string equality.
                    for (CallInfo selectedUser : selectedItems) {
                        selectedUser.selected = false;
                        if (list.contains(selectedUser.name)) {
                            selectedUser.selected = true;
                        }
                    }
                    setUserList();
                }
            }
        });
        return view;
    }

    private void setUserList() {
        CheckBox checkBox;

        // Views, the parallel lists and both indexes are reset so each call rebuilds the rows from
        // scratch.
        this.userFocusList.removeAllViews();
        this.pipButtons.clear();
        this.mainButtons.clear();
        this.checkBoxes.clear();
        this.mainIndex = -1;
        this.pipIndex = -1;
        FocusSettings settings = AppController.instance.focusSettings;
        String mainName = settings.mainUser;
        String pipName = settings.pipUser;
        for (int i2 = 0; i2 < this.selectedItems.size(); i2++) {
            CallInfo selectedUser = this.selectedItems.get(i2);
            String userName = selectedUser.name;
            boolean checked = selectedUser.selected;
            boolean visible = selectedUser.online;
            // Saved main and pip names are matched ignoring case, unlike the focus list match
            // above.
            boolean isMain = userName.equalsIgnoreCase(mainName);
            boolean isPip = selectedUser.name.equalsIgnoreCase(pipName);
            View listItemView = View.inflate(requireContext(), R.layout.item_select_list_row, null);
            listItemView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            checkBox = listItemView.findViewById(R.id.checkbox);
            RadioButton listItemViewPip = listItemView.findViewById(R.id.pip);
            RadioButton listItemViewMain = listItemView.findViewById(R.id.main);
            checkBox.setText(userName);
            checkBox.setChecked(checked);

            // Users no longer present are shown in red and struck through
            if (!visible) {
                checkBox.setTextColor(Color.RED);
                // The flag is ORed in so the other paint flags are kept.
                checkBox.setPaintFlags(checkBox.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }

            checkBox.setOnCheckedChangeListener(new ItemCheckListener(this, i2));
            listItemViewPip.setOnClickListener(new PipClickListener(this, i2, listItemViewPip));
            listItemViewMain.setOnClickListener(new FocusMainClickListener(this, i2, listItemViewMain));
            // Since the lists were cleared, adding at i2 appends in row order.
            this.checkBoxes.add(i2, checkBox);
            this.pipButtons.add(i2,  listItemViewPip);
            this.mainButtons.add(i2, listItemViewMain);
            if (isMain) {
                // performClick runs the row's own click listener, so the saved main or pip choice
                // is restored the same way a tap would set it; a name matching both is restored as
                // main only.
                listItemViewMain.performClick();
            } else if (isPip) {
                listItemViewPip.performClick();
            }
            this.userFocusList.addView(listItemView);

        }
    }
}
