// Stand-in for Superb Warfare's ProjectileModelReloadListener, written from sbw_helldiver's calls.
package com.atsuishio.superbwarfare.resource.model;

import com.github.mcmodderanchor.simplebedrockmodel.v1.common.resource.GsonUtil;
import com.github.mcmodderanchor.simplebedrockmodel.v1.common.resource.pojo.BedrockModelPOJO;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked.BakedBedrockModel;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked.BakerOptions;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked.BedrockModelBaker;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

/** Baked projectile models by location, read once from assets/<ns>/<path> on the classpath. */
public final class ProjectileModelReloadListener {
    private static final Map<ResourceLocation, Optional<BakedBedrockModel>> MODELS = new ConcurrentHashMap<>();

    private ProjectileModelReloadListener() {}

    public static BakedBedrockModel getModel(ResourceLocation location) {
        return MODELS.computeIfAbsent(location, ProjectileModelReloadListener::load).orElse(null);
    }

    /** Loads a bedrock model from assets/<ns>/<path> on the classpath; empty when the file is absent. */
    public static Optional<BakedBedrockModel> load(ResourceLocation location) {
        InputStream in = ProjectileModelReloadListener.class.getClassLoader()
                .getResourceAsStream("assets/" + location.getNamespace() + "/" + location.getPath());
        if (in == null) return Optional.empty();
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return Optional.of(BedrockModelBaker.bake(GsonUtil.CLIENT_GSON.fromJson(reader, BedrockModelPOJO.class), BakerOptions.defaults()));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(location.toString(), e);
        }
    }
}
