/*
 * Points GeckoLib at the snail's geometry, texture and animation assets in the immortal_snail
 * namespace. Each method returns a fixed identifier, whatever render state or entity it is passed.
 */
package de.eltaza.immortalsnail.client;

import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import de.eltaza.immortalsnail.ImmortalSnailEntity;

import net.minecraft.resources.Identifier;

public final class ImmortalSnailModel extends GeoModel<ImmortalSnailEntity> {
	@Override
	public Identifier getModelResource(GeoRenderState state) {
		return Identifier.fromNamespaceAndPath("immortal_snail", "immortal_snail");
	}

	@Override
	public Identifier getTextureResource(GeoRenderState state) {
		return Identifier.fromNamespaceAndPath("immortal_snail", "textures/entity/immortal_snail.png");
	}

	@Override
	public Identifier getAnimationResource(ImmortalSnailEntity animatable) {
		return Identifier.fromNamespaceAndPath("immortal_snail", "immortal_snail");
	}
}
