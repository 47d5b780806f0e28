/*
 * Tile slot 28: the last two characters "28" give service number 28.
 */
package com.zenrotro.quicktask.services.tiles;

public class TileService28 extends QuickTileService {
}
