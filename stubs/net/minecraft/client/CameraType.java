// Stand-in for Minecraft's CameraType, written from sbw_helldiver's calls.
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON(true), THIRD_PERSON_BACK(false), THIRD_PERSON_FRONT(false);

    private final boolean firstPerson;

    CameraType(boolean firstPerson) { this.firstPerson = firstPerson; }

    public boolean isFirstPerson() { return firstPerson; }
    public boolean m_90612_() { return isFirstPerson(); }
}
