/*
 * Tile slot 31: the last two characters "31" give service number 31.
 */
package com.zenrotro.quicktask.services.tiles;

public class TileService31 extends QuickTileService {
}
