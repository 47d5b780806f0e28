/*
 * Tile slot 33: the last two characters "33" give service number 33.
 */
package com.zenrotro.quicktask.services.tiles;

public class TileService33 extends QuickTileService {
}
