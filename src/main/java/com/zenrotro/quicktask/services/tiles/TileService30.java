/*
 * Tile slot 30: the last two characters "30" give service number 30.
 */
package com.zenrotro.quicktask.services.tiles;

public class TileService30 extends QuickTileService {
}
