/** Stand-in for GeckoLib's GeoRenderState (GeckoLib is not available here). */
package com.geckolib.renderer.base;

public interface GeoRenderState {
}
