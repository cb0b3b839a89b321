// Stand-in for simplebedrockmodel's BedrockModelPOJO, written from sbw_helldiver's calls.
package com.github.mcmodderanchor.simplebedrockmodel.v1.common.resource.pojo;

import com.google.gson.annotations.SerializedName;
import java.util.List;
import java.util.Map;

/** The parts of a bedrock .geo.json the baker reads: bones with parent, pivot, rotation and locators. */
public class BedrockModelPOJO {
    @SerializedName("minecraft:geometry")
    public List<Geometry> geometries;

    public static class Geometry {
        public List<Bone> bones;
    }

    public static class Bone {
        public String name;
        public String parent;
        public float[] pivot;
        public float[] rotation;
        public Map<String, float[]> locators;
    }
}
