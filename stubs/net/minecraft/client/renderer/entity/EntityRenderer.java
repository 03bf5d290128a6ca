/** Stand-in for Minecraft's EntityRenderer (the game is not available here): renders an entity and reports what it drew. */
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

public interface EntityRenderer<T extends Entity> {
    String render(T entity);
}
