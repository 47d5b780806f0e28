/*
 * Tile slot 10: the last two characters "10" give service number 10.
 */
package com.zenrotro.quicktask.services.tiles;

public class TileService10 extends QuickTileService {
}
