/*
 * Tile slot 39: the last two characters "39" give service number 39.
 */
package com.zenrotro.quicktask.services.tiles;

public class TileService39 extends QuickTileService {
}
