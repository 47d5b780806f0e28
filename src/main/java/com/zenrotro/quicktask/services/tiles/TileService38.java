/*
 * Tile slot 38: the last two characters "38" give service number 38.
 */
package com.zenrotro.quicktask.services.tiles;

public class TileService38 extends QuickTileService {
}
