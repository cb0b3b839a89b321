// Stand-in for simplebedrockmodel's BedrockModelBaker, written from sbw_helldiver's calls.
package com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked;

import com.github.mcmodderanchor.simplebedrockmodel.v1.common.resource.pojo.BedrockModelPOJO;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.joml.Vector3f;

public final class BedrockModelBaker {
    private BedrockModelBaker() {}

    private static Vector3f vec(float[] a, float scale) { return a == null || a.length < 3 ? new Vector3f() : new Vector3f(a[0] * scale, a[1] * scale, a[2] * scale); }

    /** Orders the bones parent-first and converts pixel units to blocks. */
    public static BakedBedrockModel bake(BedrockModelPOJO pojo, BakerOptions options) {
        List<BedrockModelPOJO.Bone> pending = new ArrayList<>();
        if (pojo != null && pojo.geometries != null) {
            for (BedrockModelPOJO.Geometry g : pojo.geometries) if (g.bones != null) pending.addAll(g.bones);
        }
        List<BakedBedrockModel.Bone> bones = new ArrayList<>();
        Map<String, Integer> index = new HashMap<>();
        Map<String, BakedBedrockModel.Locator> locators = new HashMap<>();
        boolean progress = true;
        while (!pending.isEmpty() && progress) {
            progress = false;
            for (var it = pending.iterator(); it.hasNext(); ) {
                BedrockModelPOJO.Bone b = it.next();
                Integer parent = b.parent == null ? Integer.valueOf(-1) : index.get(b.parent);
                if (parent == null) continue;
                index.put(b.name, bones.size());
                bones.add(new BakedBedrockModel.Bone(b.name, parent, vec(b.pivot, 1f / 16f), vec(b.rotation, 1f)));
                if (b.locators != null) b.locators.forEach((k, v) -> locators.put(k, new BakedBedrockModel.Locator(index.get(b.name), vec(v, 1f / 16f))));
                it.remove();
                progress = true;
            }
        }
        return new BakedBedrockModel(bones, locators);
    }
}
