/** Stand-in for Minecraft's EntityType (the game is not available here). */
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/**
 * Keeps only a factory and a size, while Minecraft's type holds far more.
 */
public class EntityType<T extends Entity> {
    private final EntityFactory<T> factory;
    private final EntityDimensions dimensions;

    public EntityType(EntityFactory<T> factory, EntityDimensions dimensions) {
        this.factory = factory;
        this.dimensions = dimensions;
    }

    public T create(Level level) {
        return factory.create(this, level);
    }

    public EntityDimensions getDimensions() {
        return dimensions;
    }

    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
