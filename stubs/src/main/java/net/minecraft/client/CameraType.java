// Stand-in for Minecraft's CameraType (no registry serves Minecraft).
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON;

    public boolean isFirstPerson() { return this == FIRST_PERSON; }
}
