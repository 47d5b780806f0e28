/*
 * Tile slot 22: the last two characters "22" give service number 22.
 */
package com.zenrotro.quicktask.services.tiles;

public class TileService22 extends QuickTileService {
}
