// Stand-in for the AATKit ad SDK's placement sizes (not available here).
package com.intentsoftware.addapptr;

/**
 * Holds only two of the sizes AATKit offers.
 */
public enum PlacementSize { Banner320x53, Fullscreen }
