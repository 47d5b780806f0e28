/*
 * Tile slot 14: the last two characters "14" give service number 14.
 */
package com.zenrotro.quicktask.services.tiles;

public class TileService14 extends QuickTileService {
}
