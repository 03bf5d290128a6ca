/** Stand-in for Minecraft's LivingEntityRenderState (the game is not available here). */
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState {
}
