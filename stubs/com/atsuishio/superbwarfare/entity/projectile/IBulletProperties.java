// Stand-in for Superb Warfare's IBulletProperties, written from sbw_helldiver's calls.
package com.atsuishio.superbwarfare.entity.projectile;

public interface IBulletProperties {
    float getDamage();
    void setDamage(float damage);
    float getExplosionDamage();
    void setExplosionDamage(float damage);
    float getExplosionRadius();
    void setExplosionRadius(float radius);
    void setCustomGravity(float gravity);
}
