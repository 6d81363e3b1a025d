package com.belravik.view.maps;

/**
 * A cab corner's bubble: the corner and its score in the plain two-line bubble, which is never
 * hover-clickable.
 */
public class CabInfoBubble extends GroupRideInfoBubble {
}
