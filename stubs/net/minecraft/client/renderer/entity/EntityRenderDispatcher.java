// Stand-in for Minecraft's EntityRenderDispatcher, written from sbw_helldiver's calls. Builds each entity
// type's renderer from its registered provider on first use and calls it; the camera is the game renderer's.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private boolean renderHitBoxes;

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        EntityType<?> type = entity.m_6095_();
        EntityRenderer<?> renderer = renderers.get(type);
        // Each renderer is built the first time its type is asked for and then cached; the real
        // dispatcher builds all renderers when resources reload.
        if (renderer == null) {
            EntityRendererProvider<?> provider = EntityRenderers.provider(type);
            if (provider == null) return null;
            Minecraft mc = Minecraft.getInstance();
            renderer = provider.create(new EntityRendererProvider.Context(this, mc.f_91062_));
            renderers.put(type, renderer);
        }
        return (EntityRenderer<? super T>) renderer;
    }
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) { return getRenderer(entity); }

    public <E extends Entity> void render(E entity, double x, double y, double z, float yaw, float partialTick,
                                          PoseStack pose, MultiBufferSource buffers, int packedLight) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        if (renderer == null) return;
        // This only translates and calls the renderer; the real dispatcher also applies the
        // renderer's offset and draws shadows, fire and hit boxes.
        pose.pushPose();
        pose.translate(x, y, z);
        renderer.m_7392_(entity, yaw, partialTick, pose, buffers, packedLight);
        pose.popPose();
    }
    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yaw, float partialTick,
                                             PoseStack pose, MultiBufferSource buffers, int packedLight) {
        render(entity, x, y, z, yaw, partialTick, pose, buffers, packedLight);
    }

    public Quaternionf cameraOrientation() { return Minecraft.getInstance().f_91063_.getMainCamera().rotation(); }
    public Quaternionf m_253208_() { return cameraOrientation(); }

    public void setRenderHitBoxes(boolean render) { renderHitBoxes = render; }
    public boolean shouldRenderHitBoxes() { return renderHitBoxes; }
}
