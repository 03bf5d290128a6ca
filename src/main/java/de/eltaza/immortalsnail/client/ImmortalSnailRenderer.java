/*
 * GeckoLib renderer for the snail that uses LivingEntityRenderState; each renderer instance builds
 * its own ImmortalSnailModel.
 */
package de.eltaza.immortalsnail.client;

import com.geckolib.renderer.GeoEntityRenderer;

import de.eltaza.immortalsnail.ImmortalSnailEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public final class ImmortalSnailRenderer extends GeoEntityRenderer<ImmortalSnailEntity, LivingEntityRenderState> {
	public ImmortalSnailRenderer(EntityRendererProvider.Context context) {
		super(context, new ImmortalSnailModel());
	}
}
