// Stand-in for Superb Warfare's DestroyableProjectile, written from sbw_helldiver's calls.
package com.atsuishio.superbwarfare.entity.projectile;

/** Marks projectiles that take damage (and can be shot down) instead of being removed outright. */
public interface DestroyableProjectile {
}
