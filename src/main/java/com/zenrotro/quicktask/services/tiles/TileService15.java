/*
 * Tile slot 15: the last two characters "15" give service number 15.
 */
package com.zenrotro.quicktask.services.tiles;

public class TileService15 extends QuickTileService {
}
