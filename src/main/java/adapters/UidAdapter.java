/*
 * Lists each row's "uid" with a check mark and keeps checked state in a position-keyed map. Taps
 * and setAllChecked change that map. The join methods and the select-all callback read it back
 * through isChecked. After a tap the hosting context, if it implements SelectAllListener, is told
 * whether every row is now checked.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The UID list: one row per UID with a check mark; a tap checks or unchecks it.
 */
public class UidAdapter extends RecyclerView.Adapter<UidAdapter.Holder> {
    private final Context context;
    private final List<Map<String, Object>> uids;
    /**
     * Keyed by row position, not by uid, so a state stays with its position if the list changes. A
     * missing entry counts as unchecked.
     */
    private final Map<Integer, Boolean> checkedStates = new HashMap<>();

    /**
     * Implemented by the screen that shows the list, so its select-all box follows the rows:
     * each screen has one of the two methods.
     */
    public interface SelectAllListener {
        /**
         * Both methods are empty defaults, so a screen overrides just the one it uses. onClick
         * calls both.
         */
        default void setCheckAll(Boolean checked) {
        }

        default void setSelectAll(Boolean checked) {
        }
    }

    public UidAdapter(Context context, List<Map<String, Object>> uids) {
        this.context = context;
        this.uids = uids;
    }

    public ArrayList<String> getAllUids() {
        ArrayList<String> all = new ArrayList<>();
        for (Map<String, Object> row : uids) {
            all.add(String.valueOf(row.get("uid")));
        }
        return all;
    }

    /** The checked UIDs, written one after another. */
    public String getSelectedUids() {
        return joinUids(true);
    }

    public String getUnselectedUids() {
        return joinUids(false);
    }

    /**
     * UIDs are appended with no separator. For example, with "A1" and "B2" both checked,
     * getSelectedUids gives "A1B2".
     */
    private String joinUids(boolean checked) {
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < uids.size(); i++) {
            if (isChecked(i) == checked) {
                joined.append(uids.get(i).get("uid"));
            }
        }
        return joined.toString();
    }

    public List<Map<String, Object>> getUidList() {
        return uids;
    }

    public void setAllChecked(boolean checked) {
        for (int i = 0; i < uids.size(); i++) {
            // Writes an entry for every current position, so afterwards no row relies on the
            // missing-means-unchecked default.
            checkedStates.put(i, checked);
        }
        notifyDataSetChanged();
    }

    /** Checked state by row position. */
    public Map<Integer, Boolean> getCheckedStates() {
        return checkedStates;
    }

    private boolean isChecked(int position) {
        // Boolean.TRUE.equals makes a missing or null entry count as false.
        return Boolean.TRUE.equals(checkedStates.get(position));
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The root of simple_list_item_multiple_choice is a CheckedTextView, which is why the
        // holder casts the view itself.
        return new Holder(LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_multiple_choice, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        holder.text.setText(String.valueOf(uids.get(position).get("uid")));
        holder.text.setChecked(isChecked(position));
    }

    @Override
    public int getItemCount() {
        return uids.size();
    }

    class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final CheckedTextView text;

        Holder(View view) {
            super(view);
            text = (CheckedTextView) view;
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // Toggles the state, so a missing entry becomes true on the first tap.
            checkedStates.put(position, !isChecked(position));
            notifyItemChanged(position);
            if (context instanceof SelectAllListener) {
                // True only when no row is unchecked and at least one row exists. An empty list
                // therefore reports false, because its empty unselected string would otherwise
                // read as "all checked".
                Boolean all = getUnselectedUids().isEmpty() && !uids.isEmpty();
                ((SelectAllListener) context).setCheckAll(all);
                ((SelectAllListener) context).setSelectAll(all);
            }
        }
    }
}
