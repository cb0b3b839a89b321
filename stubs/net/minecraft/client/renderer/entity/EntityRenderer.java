// Stand-in for Minecraft's EntityRenderer, written from sbw_helldiver's calls. The host calls the SRG
// spellings, which call the Mojang ones, so an override under either name takes effect. Draws nothing itself.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher entityRenderDispatcher;
    protected final Font font;
    protected float f_114477_;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
        this.font = context.getFont();
    }

    public boolean m_5523_(T entity, Frustum frustum, double camX, double camY, double camZ) {
        return shouldRender(entity, frustum, camX, camY, camZ);
    }
    /**
     * Skips the no-culling flag and the empty-box fallback that Minecraft's checks before the
     * frustum test.
     */
    public boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ) {
        if (!entity.m_6000_(camX, camY, camZ)) return false;
        return frustum.m_113029_(entity.m_6921_().inflate(0.5));
    }

    public void m_7392_(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int packedLight) {
        render(entity, yaw, partialTick, pose, buffers, packedLight);
    }
    public void render(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int packedLight) {}

    /** The texture a subclass draws with; the base names none. */
    public ResourceLocation m_5478_(T entity) { return getTextureLocation(entity); }
    public ResourceLocation getTextureLocation(T entity) { return null; }

    /** No light engine in the stand-in level: every block position is fully lit. */
    protected int m_6086_(T entity, BlockPos pos) { return getBlockLightLevel(entity, pos); }
    protected int getBlockLightLevel(T entity, BlockPos pos) { return 15; }
}
