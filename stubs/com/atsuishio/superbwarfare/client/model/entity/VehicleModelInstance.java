// Stand-in for Superb Warfare's VehicleModelInstance, written from sbw_helldiver's calls.
package com.atsuishio.superbwarfare.client.model.entity;

import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked.BakedBedrockModel;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.runtime.BakedModelInstance;

/** A vehicle's posable bedrock model. */
public class VehicleModelInstance extends BakedModelInstance {
    public VehicleModelInstance(BakedBedrockModel model) { super(model); }
}
