/*
 * Tile slot 26: the last two characters "26" give service number 26.
 */
package com.zenrotro.quicktask.services.tiles;

public class TileService26 extends QuickTileService {
}
