package util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import com.lorsator.emapp.po.ComponentDetail;

/**
 * Turns the module lists of a ViewShell into the modules of a module map.
 */
public class ComponentUtil {

    /** Appended modules per row, as many as the inverter view asks for. */
    private static final int COLUMNS = 10;

    /** The modules of a JSON array; none for no text. */
    public static List<ComponentDetail> parseDetails(String detail) {
        List<ComponentDetail> details = new Gson().fromJson(detail, new TypeToken<List<ComponentDetail>>() {
        }.getType());
        return details == null ? new ArrayList<>() : details;
    }

    /**
     * Adds the modules nobody placed yet, in rows of ten below the placed ones (a cell is two
     * position steps).
     */
    public static void appendModules(List<ComponentDetail> details, String appendModule) {
        int top = 0;
        for (ComponentDetail detail : details) {
            top = Math.max(top, detail.getYposition() + 2);
        }
        List<ComponentDetail> modules = parseDetails(appendModule);
        for (int i = 0; i < modules.size(); i++) {
            modules.get(i).setXposition(i % COLUMNS * 2);
            modules.get(i).setYposition(top + i / COLUMNS * 2);
        }
        details.addAll(modules);
    }
}
