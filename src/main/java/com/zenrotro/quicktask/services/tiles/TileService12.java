/*
 * Tile slot 12: the last two characters "12" give service number 12.
 */
package com.zenrotro.quicktask.services.tiles;

public class TileService12 extends QuickTileService {
}
