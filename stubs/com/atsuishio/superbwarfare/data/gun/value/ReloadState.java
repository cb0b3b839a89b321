// Stand-in for Superb Warfare's ReloadState, written from sbw_helldiver's calls.
package com.atsuishio.superbwarfare.data.gun.value;

public enum ReloadState { NOT_RELOADING, RELOADING }
