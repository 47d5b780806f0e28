/*
 * Tile slot 20: the last two characters "20" give service number 20.
 */
package com.zenrotro.quicktask.services.tiles;

public class TileService20 extends QuickTileService {
}
