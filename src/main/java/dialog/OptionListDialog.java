/*
 * Shows strings in a single-choice list. A tap closes the dialog, then reports the tapped position
 * to the listener.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

import cn.apsystems.ema.R;

/**
 * A list to pick one entry from; a tap closes the dialog and tells the listener.
 */
public class OptionListDialog extends Dialog {
    private final ListView listView;
    private OnItemSelectedListener listener;

    public interface OnItemSelectedListener {
        void onItemSelected(int position);
    }

    public OptionListDialog(Context context, int themeRes) {
        super(context, themeRes);
        listView = new ListView(context);
        // Single-choice mode is needed for setItemChecked to mark an entry.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The dialog is closed before the listener runs, so the listener can open another
            // dialog. A listener must be set before the first tap.
            dismiss();
            listener.onItemSelected(position);
        });
        setContentView(listView);
    }

    public void setItems(List<String> items) {
        // Each call replaces the adapter; the item layout's root must be a TextView for
        // ArrayAdapter.
        listView.setAdapter(new ArrayAdapter<>(getContext(), R.layout.uilib_option_item, items));
    }

    /** The entry shown checked. */
    public void setSelectedIndex(int index) {
        // The index refers to the current items, so call this after setItems.
        listView.setItemChecked(index, true);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }
}
