// Stand-in for simplebedrockmodel's GsonUtil, written from sbw_helldiver's calls.
package com.github.mcmodderanchor.simplebedrockmodel.v1.common.resource;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public final class GsonUtil {
    public static final Gson CLIENT_GSON = new GsonBuilder().create();

    private GsonUtil() {}
}
