/** Stand-in for Minecraft's DimensionDataStorage (the game is not available here): decodes saved data on first use, encodes the dirty ones on save. */
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Keeps encoded data in a map rather than in files. On first use it decodes an entry or builds a
 * new one. On save it writes back dirty entries but leaves them dirty, while Minecraft clears the
 * flag.
 */
public class DimensionDataStorage {
    private final Map<Identifier, Object> saved;
    private final Map<SavedDataType<?>, SavedData> loaded = new HashMap<>();

    public DimensionDataStorage(Map<Identifier, Object> saved) {
        this.saved = saved;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        return (T) loaded.computeIfAbsent(type, key -> saved.containsKey(type.id())
                ? type.codec().decode(saved.get(type.id()))
                : type.constructor().get());
    }

    public void save() {
        loaded.forEach((type, data) -> {
            if (data.isDirty()) {
                saved.put(type.id(), encode(type, data));
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static <T extends SavedData> Object encode(SavedDataType<T> type, SavedData data) {
        return type.codec().encode((T) data);
    }
}
