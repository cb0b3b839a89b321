// Stand-in for Minecraft's Screenshot, written from sbw_helldiver's calls. Nothing is drawn, so a capture is
// a blank image the size of the render target; grab() writes it as PNG under <gameDirectory>/screenshots.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;

public class Screenshot {
    public static NativeImage takeScreenshot(RenderTarget target) {
        return new NativeImage(target.f_83915_, target.f_83916_, false);
    }
    public static NativeImage m_92279_(RenderTarget target) { return takeScreenshot(target); }

    public static void grab(File gameDirectory, RenderTarget target, Consumer<Component> messages) {
        grab(gameDirectory, null, target, messages);
    }

    public static void grab(File gameDirectory, String name, RenderTarget target, Consumer<Component> messages) {
        File dir = new File(gameDirectory, "screenshots");
        // The real class adds _1, _2 and so on when the timestamped file already exists; here two
        // captures in the same second get one name.
        File file = name == null
                ? new File(dir, new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss").format(new Date()) + ".png")
                : new File(dir, name);
        try (NativeImage image = takeScreenshot(target)) {
            image.writeToFile(file);
            messages.accept(Component.translatable("screenshot.success", file.getName()));
        } catch (Exception e) {
            messages.accept(Component.translatable("screenshot.failure", e.getMessage()));
        }
    }
    public static void m_92295_(File gameDirectory, String name, RenderTarget target, Consumer<Component> messages) {
        grab(gameDirectory, name, target, messages);
    }
}
