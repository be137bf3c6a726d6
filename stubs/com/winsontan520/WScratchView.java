/*
 * Stand-in for the WScratchView library view, which no registry serves. ImageOverlayBitmap only
 * declares a field of this type and calls none of its members, so it has none.
 */
package com.winsontan520;

public class WScratchView {
}
