/*
 * Tile slot 16: the last two characters "16" give service number 16.
 */
package com.zenrotro.quicktask.services.tiles;

public class TileService16 extends QuickTileService {
}
