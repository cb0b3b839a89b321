// Stand-in for Superb Warfare's GunProp, written from sbw_helldiver's calls.
package com.atsuishio.superbwarfare.data.gun;

/** A weapon property: its key in the vehicle JSON weapon block and the value used when absent. */
public final class GunProp {
    public static final GunProp MAGAZINE = new GunProp("Magazine", 0);
    public static final GunProp SPREAD = new GunProp("Spread", 0.0);

    final String key;
    final Number fallback;

    private GunProp(String key, Number fallback) { this.key = key; this.fallback = fallback; }
}
