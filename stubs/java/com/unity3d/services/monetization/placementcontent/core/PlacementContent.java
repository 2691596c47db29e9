// Stand-in for the Unity Ads monetization SDK (not available here): placement content.
package com.unity3d.services.monetization.placementcontent.core;

public class PlacementContent {
}
