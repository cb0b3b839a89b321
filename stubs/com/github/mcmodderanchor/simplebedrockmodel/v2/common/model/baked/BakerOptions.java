// Stand-in for simplebedrockmodel's BakerOptions, written from sbw_helldiver's calls.
package com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked;

/** Baking options; the stand-in bakes bones only, so the defaults are the only options. */
public final class BakerOptions {
    private static final BakerOptions DEFAULTS = new BakerOptions();

    private BakerOptions() {}

    public static BakerOptions defaults() { return DEFAULTS; }
}
