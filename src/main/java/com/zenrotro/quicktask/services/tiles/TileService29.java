/*
 * Tile slot 29: the last two characters "29" give service number 29.
 */
package com.zenrotro.quicktask.services.tiles;

public class TileService29 extends QuickTileService {
}
