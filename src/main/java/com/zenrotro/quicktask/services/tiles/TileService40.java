/*
 * Tile slot 40: the last two characters "40" give the highest service number, 40.
 */
package com.zenrotro.quicktask.services.tiles;

public class TileService40 extends QuickTileService {
}
