package adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.apStorage.bean.GridProfileToExcelBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cn.apsystems.ema.R;

/**
 * The grid parameter table: name, allowed range and an editable value per row. An edit is
 * written into the row's "value" and marks the row as selected for sending, until refresh().
 */
public class ParameterAdapter extends SimpleAdapter {
    private final Context context;
    private final List<Map<String, Object>> rows;
    private final int itemLayout;
    private final Set<Map<String, Object>> edited = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Implemented by the screen that shows the table, to learn of an edit: each screen has one of
     * the two methods.
     */
    public interface EditListener {
        default void setUnsavedChanges(Boolean changed) {
        }

        default void setModified(Boolean modified) {
        }
    }

    /** from and to are SimpleAdapter's column binding, unused here (the rows bind themselves). */
    public ParameterAdapter(Context context, List<Map<String, Object>> rows, int itemLayout, String[] from, int[] to) {
        super(context, rows, itemLayout, from, to);
        this.context = context;
        this.rows = rows;
        this.itemLayout = itemLayout;
    }

    /** Shows the rows anew, with no edit pending. */
    public void refresh() {
        edited.clear();
        notifyDataSetChanged();
    }

    /** Whether every edited value is a number within its row's min and max. */
    public boolean isValueValid() {
        try {
            for (Map<String, Object> row : getSelectedItems()) {
                double value = Double.parseDouble(String.valueOf(row.get("value")));
                String min = String.valueOf(row.get("min"));
                String max = String.valueOf(row.get("max"));
                if (!min.isEmpty() && value < Double.parseDouble(min) || !max.isEmpty() && value > Double.parseDouble(max)) {
                    return false;
                }
            }
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The edited rows, in table order. */
    public List<Map<String, Object>> getSelectedItems() {
        List<Map<String, Object>> selected = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            if (edited.contains(row)) {
                selected.add(row);
            }
        }
        return selected;
    }

    /** Code → new value of the edited rows. */
    public Map<String, Object> getEditedValues() {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map<String, Object> row : getSelectedItems()) {
            values.put(String.valueOf(row.get("code")), row.get("value"));
        }
        return values;
    }

    /** Every row shown, as name (with unit) and value. */
    public List<GridProfileToExcelBean> getExportData() {
        List<GridProfileToExcelBean> data = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            String unit = String.valueOf(row.get("unit"));
            data.add(new GridProfileToExcelBean(name(row) + (unit.isEmpty() ? "" : " (" + unit + ")"), String.valueOf(row.get("value"))));
        }
        return data;
    }

    /** The row's name in the app's language when the table has it. */
    private static String name(Map<String, Object> row) {
        Object translated = row.get(BaseApplication.getLanguage().startsWith("zh") ? "translateCN" : "translateEN");
        return translated == null || "".equals(translated) ? String.valueOf(row.get("name")) : String.valueOf(translated);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder = convertView == null ? new Holder(LayoutInflater.from(context).inflate(itemLayout, parent, false)) : (Holder) convertView.getTag();
        Map<String, Object> row = rows.get(position);
        holder.row = null;
        holder.name.setText(name(row));
        holder.range.setText(context.getString(R.string.parameter_range, row.get("min"), row.get("max"), row.get("unit")));
        holder.value.setText(String.valueOf(row.get("value")));
        holder.row = row;
        return holder.view;
    }

    private class Holder implements TextWatcher {
        final View view;
        final TextView name, range;
        final EditText value;
        /** The row shown, null while binding. */
        Map<String, Object> row;

        Holder(View view) {
            this.view = view;
            name = view.findViewById(R.id.parameter_name);
            range = view.findViewById(R.id.parameter_range);
            value = view.findViewById(R.id.parameter_value);
            value.addTextChangedListener(this);
            view.setTag(this);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (row == null) {
                return;
            }
            row.put("value", s.toString());
            edited.add(row);
            if (context instanceof EditListener) {
                ((EditListener) context).setUnsavedChanges(true);
                ((EditListener) context).setModified(true);
            }
        }
    }
}
