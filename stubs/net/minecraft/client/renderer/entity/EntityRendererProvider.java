// Stand-in for Minecraft's EntityRendererProvider, written from sbw_helldiver's calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.gui.Font;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    /**
     * This context holds only the dispatcher and font; the real one also supplies models, the item
     * renderer and resources.
     */
    class Context {
        private final EntityRenderDispatcher entityRenderDispatcher;
        private final Font font;

        public Context(EntityRenderDispatcher entityRenderDispatcher, Font font) {
            this.entityRenderDispatcher = entityRenderDispatcher;
            this.font = font;
        }

        public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
        public Font getFont() { return font; }
    }
}
