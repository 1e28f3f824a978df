package com.ralnevan.global.android.social.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.data.User;

import java.util.HashMap;
import java.util.List;

/**
 * The friend picker's list: one row per friend with a name and a check box. The checked states are
 * kept by user id, so a recycled row shows the state of the friend it now holds; each box carries
 * its user as its tag.
 */
public class FriendListAdapter extends ArrayAdapter<User> {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(CompoundButton v, boolean isChecked);
    }

    private final int layoutId;
    /**
     * Keyed by user id. A missing entry counts as unchecked.
     */
    private final HashMap<String, Boolean> checkedStates = new HashMap<String, Boolean>();
    private OnCheckedChangeListener onCheckedChangeListener;

    public FriendListAdapter(Context context, int layoutId, List<User> friends) {
        super(context, layoutId, friends);
        this.layoutId = layoutId;
    }

    /**
     * Returns the live map, not a copy. This class only reads it, so the owner writes the states
     * into it.
     */
    public HashMap<String, Boolean> getCheckedStates() {
        return checkedStates;
    }

    /** A null listener hears no changes until one is set again. */
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.onCheckedChangeListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused. Inflating against the parent without attaching gives the row
        // the parent's layout params.
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
        User user = getItem(position);

        TextView name = (TextView) row.findViewById(RalnevanResource.getViewId("friendPickerItemNameTextView"));
        name.setText(user.getNickname());

        CheckBox check = (CheckBox) row.findViewById(RalnevanResource.getViewId("friendPickerItemCheckBox"));
        // Detached while the row is filled, so showing the stored state reports no change.
        check.setOnCheckedChangeListener(null);
        check.setTag(user);
        // Looked up by id rather than by position, so a recycled row shows the state of the friend
        // it now holds.
        Boolean checked = checkedStates.get(user.getId());
        check.setChecked(checked != null && checked.booleanValue());
        // The listener field is read at click time, so a listener set later also applies to rows
        // already shown.
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                if (onCheckedChangeListener != null) {
                    onCheckedChangeListener.onCheckedChanged(v, isChecked);
                }
            }
        });
        return row;
    }
}
