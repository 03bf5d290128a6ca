/*
 * Registers the snail's GeckoLib renderer for its entity type when the client starts.
 */
package de.eltaza.immortalsnail.client;

import de.eltaza.immortalsnail.ImmortalSnailMod;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;

public final class ImmortalSnailClient implements ClientModInitializer {
	@Override
	public void onInitializeClient() {
		EntityRendererRegistry.register(ImmortalSnailMod.SNAIL_ENTITY_TYPE, ImmortalSnailRenderer::new);
	}
}
