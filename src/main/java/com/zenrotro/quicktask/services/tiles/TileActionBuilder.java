/*
 * Declares a final class that has no declared fields or methods.
 */
package com.zenrotro.quicktask.services.tiles;

public final class TileActionBuilder {
}
