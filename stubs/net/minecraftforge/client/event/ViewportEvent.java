// Stand-in for Forge's ViewportEvent, written from sbw_helldiver's calls.
package net.minecraftforge.client.event;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraftforge.eventbus.api.Event;

public class ViewportEvent extends Event {
    private final Camera camera;
    private final double partialTick;

    /**
     * The renderer is dropped, while Forge's event returns it from getRenderer.
     */
    public ViewportEvent(GameRenderer renderer, Camera camera, double partialTick) {
        this.camera = camera;
        this.partialTick = partialTick;
    }

    public Camera getCamera() { return camera; }
    public double getPartialTick() { return partialTick; }

    /** Listeners may change the camera angles the renderer then applies. */
    public static class ComputeCameraAngles extends ViewportEvent {
        private float yaw, pitch, roll;

        public ComputeCameraAngles(GameRenderer renderer, Camera camera, double partialTick, float yaw, float pitch, float roll) {
            super(renderer, camera, partialTick);
            this.yaw = yaw;
            this.pitch = pitch;
            this.roll = roll;
        }

        public float getYaw() { return yaw; }
        public void setYaw(float value) { yaw = value; }
        public float getPitch() { return pitch; }
        public void setPitch(float value) { pitch = value; }
        public float getRoll() { return roll; }
        public void setRoll(float value) { roll = value; }
    }

    /** Listeners may change the field of view (degrees) the renderer then uses. */
    public static class ComputeFov extends ViewportEvent {
        private double fov;

        /**
         * usedConfiguredFov is dropped, though Forge's event offers it through a getter.
         */
        public ComputeFov(GameRenderer renderer, Camera camera, double partialTick, double fov, boolean usedConfiguredFov) {
            super(renderer, camera, partialTick);
            this.fov = fov;
        }

        public double getFOV() { return fov; }
        public void setFOV(double value) { fov = value; }
    }
}
