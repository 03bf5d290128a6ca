/** Stand-in for Minecraft's GameRules (the game is not available here). */
package net.minecraft.world.level.gamerules;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds only mobGriefing, looked up by name, while Minecraft looks rules up by typed rule keys.
 */
public class GameRules {
    public static final String MOB_GRIEFING = "mobGriefing";

    private final Map<String, Object> values = new HashMap<>(Map.of(MOB_GRIEFING, true));

    public Object get(String rule) {
        return values.get(rule);
    }

    public void set(String rule, Object value) {
        if (!values.containsKey(rule)) {
            throw new IllegalArgumentException("Unknown game rule " + rule);
        }
        values.put(rule, value);
    }
}
