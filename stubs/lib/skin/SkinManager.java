package skin;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Small stand-in for the skin library, which no registry serves (written from the app's calls).
 * A skin is a text file under assets/skins/ with one "type/name=#colour" line per resource it
 * recolours (e.g. "color/card_bg=#202124"); resources.ColorUtil asks for these colours. The
 * chosen skin is kept in the manager's own preferences and loaded again on the next start.
 */
public class SkinManager {
    private static final SkinManager INSTANCE = new SkinManager();
    private final Map<String, Integer> colors = new HashMap<>();
    private Context context;

    public static SkinManager getInstance() {
        return INSTANCE;
    }

    /** Called by the Application: keeps its context and loads the skin chosen last time. */
    public void init(Context context) {
        this.context = context.getApplicationContext();
        String skinName = preferences().getString("name", "");
        if (!skinName.isEmpty()) {
            loadSkin(skinName, preferences().getInt("strategy", 0));
        }
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences("skin", Context.MODE_PRIVATE);
    }

    /** Strategy 0 reads the skin from assets/skins/ (the only place the app keeps skins). */
    public void loadSkin(String skinName, int strategy) {
        colors.clear();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("skins/" + skinName)))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String[] pair = line.split("=");
                if (pair.length == 2) {
                    colors.put(pair[0].trim(), Color.parseColor(pair[1].trim()));
                }
            }
            preferences().edit().putString("name", skinName).putInt("strategy", strategy).apply();
        } catch (IOException e) {
            colors.clear();
        }
    }

    public void restoreDefaultSkin() {
        colors.clear();
        preferences().edit().clear().apply();
    }

    /** The skin's colour for a resource ("color/card_bg"), or null where the skin keeps the app's own. */
    public Integer getColor(String resourceName) {
        return colors.get(resourceName);
    }
}
