// Stand-in for simplebedrockmodel's BakedBedrockModel, written from sbw_helldiver's calls.
package com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked;

import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.runtime.BakedModelInstance;
import java.util.List;
import java.util.Map;
import org.joml.Vector3f;

/** The baked bone hierarchy (parents before children) and the locators, all in block units. */
public class BakedBedrockModel {
    public record Bone(String name, int parent, Vector3f pivot, Vector3f rotationDegrees) {}
    public record Locator(int bone, Vector3f offset) {}

    public final List<Bone> bones;
    public final Map<String, Locator> locators;

    public BakedBedrockModel(List<Bone> bones, Map<String, Locator> locators) { this.bones = bones; this.locators = locators; }

    public BakedModelInstance createInstance() { return new BakedModelInstance(this); }
}
