// Stand-in for Minecraft's FormattedText, written from sbw_helldiver's calls.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();
}
