/*
 * Tile slot 24: the last two characters "24" give service number 24.
 */
package com.zenrotro.quicktask.services.tiles;

public class TileService24 extends QuickTileService {
}
