/*
 * Tile slot 34: the last two characters "34" give service number 34.
 */
package com.zenrotro.quicktask.services.tiles;

public class TileService34 extends QuickTileService {
}
