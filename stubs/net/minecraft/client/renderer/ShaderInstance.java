// Stand-in for Minecraft's ShaderInstance, written from sbw_helldiver's calls. Reads the shader's JSON
// (shaders/core/<name>.json) for its uniform names and keeps the values set on them; compiles nothing.
package net.minecraft.client.renderer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class ShaderInstance {
    private final String name;
    private final VertexFormat vertexFormat;
    private final Map<String, Uniform> uniforms = new LinkedHashMap<>();

    public ShaderInstance(ResourceProvider provider, ResourceLocation shaderLocation, VertexFormat format) throws IOException {
        this.name = shaderLocation.toString();
        this.vertexFormat = format;
        ResourceLocation json = new ResourceLocation(shaderLocation.getNamespace(), "shaders/core/" + shaderLocation.getPath() + ".json");
        try (Reader reader = provider.openAsReader(json)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            if (root.has("uniforms"))
                for (JsonElement u : root.getAsJsonArray("uniforms")) {
                    String uniform = u.getAsJsonObject().get("name").getAsString();
                    // Only each uniform's name is read, and the Uniform is built from the name
                    // alone; the real class also reads each uniform's type, count and default
                    // values and compiles and links the shader program.
                    uniforms.put(uniform, new Uniform(uniform));
                }
        } catch (RuntimeException e) {
            throw new IOException("Invalid shader definition " + json, e);
        }
    }

    @Override public String toString() { return "ShaderInstance[" + name + ", " + vertexFormat + ", " + uniforms.values() + "]"; }

    public Uniform getUniform(String name) { return uniforms.get(name); }
    public Uniform m_173348_(String name) { return getUniform(name); }
}
