/** Stand-in for GeckoLib's AnimationController (GeckoLib is not available here): asks its handler which animation plays. */
package com.geckolib.animation;

import com.geckolib.animation.object.PlayState;

public class AnimationController<T> {
    private final AnimationStateHandler<T> handler;

    public AnimationController(String name, int transitionTicks, AnimationStateHandler<T> handler) {
        this.handler = handler;
    }

    // The animation playing after this render pass, or null.
    public RawAnimation process(boolean moving) {
        AnimationTest test = new AnimationTest(moving);
        return handler.handle(test) == PlayState.CONTINUE ? test.animation : null;
    }

    public interface AnimationStateHandler<T> {
        PlayState handle(AnimationTest test);
    }

    public static final class AnimationTest {
        private final boolean moving;
        private RawAnimation animation;

        AnimationTest(boolean moving) {
            this.moving = moving;
        }

        public boolean isMoving() {
            return moving;
        }

        public PlayState setAndContinue(RawAnimation animation) {
            this.animation = animation;
            return PlayState.CONTINUE;
        }
    }
}
