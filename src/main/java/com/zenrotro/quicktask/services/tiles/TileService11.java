/*
 * Tile slot 11: the last two characters "11" give service number 11.
 */
package com.zenrotro.quicktask.services.tiles;

public class TileService11 extends QuickTileService {
}
