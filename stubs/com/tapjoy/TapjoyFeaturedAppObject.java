/*
 * Stand-in for the Tapjoy featured app description. The game reads nothing from it.
 */
package com.tapjoy;

public class TapjoyFeaturedAppObject {
}
