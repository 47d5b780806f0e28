/*
 * Tile slot 27: the last two characters "27" give service number 27.
 */
package com.zenrotro.quicktask.services.tiles;

public class TileService27 extends QuickTileService {
}
