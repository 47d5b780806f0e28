/*
 * Tile slot 25: the last two characters "25" give service number 25.
 */
package com.zenrotro.quicktask.services.tiles;

public class TileService25 extends QuickTileService {
}
