/*
 * Tile slot 32: the last two characters "32" give service number 32.
 */
package com.zenrotro.quicktask.services.tiles;

public class TileService32 extends QuickTileService {
}
