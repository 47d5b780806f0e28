/*
 * Tile slot 5: the name ends in "e5", so the one-digit branch gives 5.
 */
package com.zenrotro.quicktask.services.tiles;

public class TileService5 extends QuickTileService {
}
