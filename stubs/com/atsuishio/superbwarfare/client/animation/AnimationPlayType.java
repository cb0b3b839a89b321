// Stand-in for Superb Warfare's AnimationPlayType, written from sbw_helldiver's calls.
package com.atsuishio.superbwarfare.client.animation;

/** LOOP repeats; PLAY_ONCE_HOLD stays on the last frame; PLAY_ONCE_STOP ends and is dropped. */
public enum AnimationPlayType { LOOP, PLAY_ONCE_HOLD, PLAY_ONCE_STOP }
