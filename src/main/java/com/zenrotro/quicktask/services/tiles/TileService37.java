/*
 * Tile slot 37: the last two characters "37" give service number 37.
 */
package com.zenrotro.quicktask.services.tiles;

public class TileService37 extends QuickTileService {
}
