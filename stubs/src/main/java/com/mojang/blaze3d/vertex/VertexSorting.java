// Stand-in for Minecraft's VertexSorting (no registry serves Minecraft).
package com.mojang.blaze3d.vertex;

/**
 * An enum here, where Minecraft's VertexSorting is an interface that sorts.
 */
public enum VertexSorting { DISTANCE_TO_ORIGIN }
