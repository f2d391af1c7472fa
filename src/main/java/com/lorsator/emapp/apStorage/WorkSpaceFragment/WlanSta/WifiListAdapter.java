/*
 * Turns a list of scanned Wi-Fi entries, maps with ssid, level and encrymode keys, into two-line
 * rows: the name on top, and signal bars with an optional lock below. The click listener is read
 * at click time, so it can be set or changed after rows are bound.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment.WlanSta;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Map;

/**
 * The Wi-Fi networks found: name, signal bars and a lock for a protected network.
 */
public class WifiListAdapter extends RecyclerView.Adapter<WifiListAdapter.Holder> {
    /**
     * Four block characters. Bars is always 1 to 4, so the prefix taken never runs past the end.
     */
    private static final String BARS = "▂▄▆█";
    private final Context context;
    private List<Map<String, Object>> networks;
    private ItemClickListener listener;

    public enum ClickType {
        ITEM
    }

    public interface ItemClickListener {
        void onItemClick(View view, ClickType clickType, int position);
    }

    public WifiListAdapter(Context context, List<Map<String, Object>> networks) {
        this.context = context;
        this.networks = networks;
    }

    public void setData(List<Map<String, Object>> networks) {
        // The new list is kept as given, not copied, and every row is rebound.
        this.networks = networks;
        notifyDataSetChanged();
    }

    /** null makes the rows inert. */
    public void setOnItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        Map<String, Object> network = networks.get(position);
        holder.ssid.setText(String.valueOf(network.get("ssid")));
        // as the connected network's icon: level / 10 + 1 gives 0 (one bar), 1 or 2 (two), 3, else four
        int level = (int) Double.parseDouble(String.valueOf(network.get("level"))) / 10 + 1;
        // The cast applies to the parsed double, then integer division truncates. For example,
        // 72.0 gives 72 / 10 + 1 = 8, which is four bars, and 15.0 gives 1 + 1 = 2, which is two
        // bars.
        int bars = level == 0 ? 1 : level == 1 || level == 2 ? 2 : level == 3 ? 3 : 4;
        // A missing key becomes the text "null", so a missing key and an empty value both show no
        // lock.
        String encryption = String.valueOf(network.get("encrymode"));
        holder.signal.setText(BARS.substring(0, bars) + ("null".equals(encryption) || encryption.isEmpty() ? "" : "  🔒"));
    }

    @Override
    public int getItemCount() {
        return networks.size();
    }

    class Holder extends RecyclerView.ViewHolder {
        final TextView ssid, signal;

        Holder(View view) {
            super(view);
            ssid = view.findViewById(android.R.id.text1);
            signal = view.findViewById(android.R.id.text2);
            view.setOnClickListener(v -> {
                if (listener != null) {
                    // The position is read at click time. RecyclerView gives NO_POSITION (-1) if
                    // the row's position is not known then.
                    listener.onItemClick(v, ClickType.ITEM, getAdapterPosition());
                }
            });
        }
    }
}
