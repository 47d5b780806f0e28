/*
 * Tile slot 19: the last two characters "19" give service number 19.
 */
package com.zenrotro.quicktask.services.tiles;

public class TileService19 extends QuickTileService {
}
