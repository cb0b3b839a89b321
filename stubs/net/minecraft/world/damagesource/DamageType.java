// Stand-in for Minecraft's DamageType, written from sbw_helldiver's calls.
package net.minecraft.world.damagesource;

/** A kind of damage: its message id and the exhaustion it causes. */
public final class DamageType {
    private final String msgId;
    private final float exhaustion;

    public DamageType(String msgId, float exhaustion) { this.msgId = msgId; this.exhaustion = exhaustion; }
    public DamageType(String msgId) { this(msgId, 0.1f); }

    public String msgId() { return msgId; }
    public String f_268677_() { return msgId(); }
    public float exhaustion() { return exhaustion; }

    @Override public String toString() { return "DamageType[" + msgId + "]"; }
}
