/** Stand-in for Fabric API's AttackEntityCallback (Fabric is not available here); hand and hit result are not modelled. */
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public interface AttackEntityCallback {
    Event<AttackEntityCallback> EVENT = new Event<>();

    InteractionResult interact(LivingEntity player, Level world, Object hand, Entity entity, Object hitResult);
}
