/** Stand-in for Fabric API's FabricEntityTypeBuilder (Fabric is not available here); there is no network to track over. */
package net.fabricmc.fabric.api.object.builder.v1.entity;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public final class FabricEntityTypeBuilder<T extends Entity> {
    private final EntityType.EntityFactory<T> factory;
    private EntityDimensions dimensions;

    private FabricEntityTypeBuilder(EntityType.EntityFactory<T> factory) {
        this.factory = factory;
    }

    public static <T extends Entity> FabricEntityTypeBuilder<T> create(MobCategory category, EntityType.EntityFactory<T> factory) {
        return new FabricEntityTypeBuilder<>(factory);
    }

    public FabricEntityTypeBuilder<T> dimensions(EntityDimensions dimensions) {
        this.dimensions = dimensions;
        return this;
    }

    public FabricEntityTypeBuilder<T> trackRangeChunks(int range) {
        return this;
    }

    public FabricEntityTypeBuilder<T> trackedUpdateRate(int rate) {
        return this;
    }

    public EntityType<T> build(ResourceKey<EntityType<?>> key) {
        return new EntityType<>(factory, dimensions);
    }
}
