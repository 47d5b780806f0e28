/*
 * Tile slot 23: the last two characters "23" give service number 23.
 */
package com.zenrotro.quicktask.services.tiles;

public class TileService23 extends QuickTileService {
}
