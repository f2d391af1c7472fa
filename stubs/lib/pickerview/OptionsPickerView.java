package pickerview;

import android.view.View;
import android.widget.NumberPicker;

import java.util.List;

/**
 * Small stand-in for the options-picker library, which no registry serves (written from the
 * app's calls): up to three linked wheels; the second lists the entries under the first wheel's
 * row, the third those under the first two.
 */
public class OptionsPickerView<T> extends BasePickerView {
    private final NumberPicker[] wheel = new NumberPicker[3];
    private final int[] selected = new int[3];
    private List<T> options1;
    private List<List<T>> options2;
    private List<List<List<T>>> options3;

    public OptionsPickerView(PickerOptions options) {
        super(options);
        selected[0] = options.selectOption;
        for (int i = 0; i < 3; i++) {
            final int level = i;
            wheel[i] = addWheel();
            wheel[i].setOnValueChangedListener((picker, oldValue, newValue) -> {
                selected[level] = newValue;
                for (int lower = level + 1; lower < 3; lower++) {
                    selected[lower] = 0;
                }
                refresh();
            });
        }
    }

    public void setPicker(List<T> options1) {
        setPicker(options1, null, null);
    }

    public void setPicker(List<T> options1, List<List<T>> options2, List<List<List<T>>> options3) {
        this.options1 = options1;
        this.options2 = options2;
        this.options3 = options3;
        refresh();
    }

    public void setSelectOptions(int option1) {
        setSelectOptions(option1, 0, 0);
    }

    public void setSelectOptions(int option1, int option2, int option3) {
        selected[0] = option1;
        selected[1] = option2;
        selected[2] = option3;
        refresh();
    }

    /** Fills each wheel with the list under the rows picked above it; a level without lists is hidden. */
    private void refresh() {
        List<?> items = options1;
        for (int level = 0; level < 3; level++) {
            wheel[level].setVisibility(items == null ? View.GONE : View.VISIBLE);
            if (items == null) {
                continue;
            }
            String[] names = new String[items.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = String.valueOf(items.get(i));
            }
            wheel[level].setDisplayedValues(null);
            wheel[level].setMinValue(0);
            wheel[level].setMaxValue(Math.max(names.length - 1, 0));
            wheel[level].setDisplayedValues(names.length == 0 ? null : names);
            wheel[level].setValue(selected[level]);
            selected[level] = wheel[level].getValue();
            items = level == 0 ? (options2 == null ? null : options2.get(selected[0]))
                    : (options3 == null ? null : options3.get(selected[0]).get(selected[1]));
        }
    }

    @Override
    public void returnData() {
        options.optionSelectedListener.onOptionSelected(selected[0], selected[1], selected[2], wheels);
    }
}
