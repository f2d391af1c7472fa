/*
 * Shows ECUs in one of two modes, fixed by which constructor is used. With an ECUInfo list the
 * rows are two-line and read only. With map rows they are single-choice, and a tap stores that
 * row's "ecuId" as the selection. Rows can be replaced through update. Exactly one of ecus and
 * rows drives each mode: getItemViewType, getItemCount and the holder each branch on whether ecus
 * is null.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorsator.emapp.po.ECUInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * ECU lists: the account's ECUs (id and name, read only), or the ECUs a storage unit can join
 * (rows with "ecuId"; a tap selects one).
 */
public class EcuListAdapter extends RecyclerView.Adapter<EcuListAdapter.Holder> {
    private final Context context;
    private final List<ECUInfo> ecus;
    /**
     * Set only in selection mode and replaced by update. It stays null in the ECUInfo mode.
     */
    private List<Map<String, Object>> rows;
    /**
     * Compared by equality with each row's ecuId, so at most one row is shown checked.
     */
    private String selected = "";

    public EcuListAdapter(Context context, ArrayList<ECUInfo> ecus) {
        this.context = context;
        this.ecus = ecus;
    }

    public EcuListAdapter(Context context, List<Map<String, Object>> rows) {
        this.context = context;
        this.ecus = null;
        this.rows = rows;
    }

    /** The chosen ECU's id, or "" when none is chosen. */
    public String getSelected() {
        return selected;
    }

    public void update(List<Map<String, Object>> rows, boolean keepSelection) {
        this.rows = rows;
        // With keepSelection the old id stays even when the new rows lack it. No row is then
        // checked, yet getSelected still returns that id.
        if (!keepSelection) {
            selected = "";
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the layout resource id itself, so onCreateViewHolder inflates it
        // directly.
        return ecus != null ? android.R.layout.simple_list_item_2 : android.R.layout.simple_list_item_single_choice;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(viewType, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        if (ecus != null) {
            holder.text1.setText(ecus.get(position).getShowEcuId());
            ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(ecus.get(position).getEcuName());
        } else {
            // A row without "ecuId" shows and compares as the text "null".
            String ecuId = String.valueOf(rows.get(position).get("ecuId"));
            holder.text1.setText(ecuId);
            ((CheckedTextView) holder.text1).setChecked(ecuId.equals(selected));
        }
    }

    @Override
    public int getItemCount() {
        return ecus != null ? ecus.size() : rows.size();
    }

    class Holder extends RecyclerView.ViewHolder {
        final TextView text1;

        Holder(View view) {
            super(view);
            text1 = view.findViewById(android.R.id.text1);
            // The tap handler exists only in selection mode. Read-only rows do not react.
            if (ecus == null) {
                view.setOnClickListener(v -> {
                    // Rebinding every row also clears the check on the previously chosen row.
                    selected = String.valueOf(rows.get(getAdapterPosition()).get("ecuId"));
                    notifyDataSetChanged();
                });
            }
        }
    }
}
