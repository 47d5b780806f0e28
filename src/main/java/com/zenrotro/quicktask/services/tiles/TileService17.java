/*
 * Tile slot 17: the last two characters "17" give service number 17.
 */
package com.zenrotro.quicktask.services.tiles;

public class TileService17 extends QuickTileService {
}
