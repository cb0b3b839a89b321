// Stand-in for Superb Warfare's VehicleAnimationContext, written from sbw_helldiver's calls.
package com.atsuishio.superbwarfare.client.animation.entity;

import com.atsuishio.superbwarfare.client.animation.AnimationPlayType;
import com.maydaymemory.mae.control.runner.AnimationRunner;
import java.util.HashMap;
import java.util.Map;

/**
 * The animations a vehicle model offers (name to length in nanoseconds) and the runners playing now, keyed by the
 * animation name without its "animation." prefix.
 */
public class VehicleAnimationContext<T> {
    private final T target;
    private final Map<String, Long> animations;
    private final Map<String, AnimationRunner<T>> weaponRunners = new HashMap<>();
    private final Map<String, AnimationPlayType> playTypes = new HashMap<>();

    public VehicleAnimationContext(T target, Map<String, Long> animations) { this.target = target; this.animations = animations; }

    public Map<String, Long> getAnimations() { return animations; }

    private static String key(String name) { return name.startsWith("animation.") ? name.substring("animation.".length()) : name; }

    /** Starts the named animation from its first frame; unknown names are ignored. */
    public void playAnimation(String name, AnimationPlayType type, int layer) {
        Long length = animations.get(name);
        if (length == null) return;
        weaponRunners.put(key(name), new AnimationRunner<>(target, length, type == AnimationPlayType.LOOP));
        playTypes.put(key(name), type);
    }

    public void stopAnimation(String name, int layer) {
        weaponRunners.remove(key(name));
        playTypes.remove(key(name));
    }

    /** Plays a weapon's fire animation, "animation.<weapon>.fire", once. */
    public void fire(String weapon, int layer) { playAnimation("animation." + weapon + ".fire", AnimationPlayType.PLAY_ONCE_STOP, layer); }

    /** Advances every runner to the given time; finished play-once-stop runs are dropped. */
    public void update(long now) {
        weaponRunners.entrySet().removeIf(e -> !e.getValue().update(now) && playTypes.get(e.getKey()) == AnimationPlayType.PLAY_ONCE_STOP);
    }
}
