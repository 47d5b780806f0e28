/*
 * Tile slot 13: the last two characters "13" give service number 13.
 */
package com.zenrotro.quicktask.services.tiles;

public class TileService13 extends QuickTileService {
}
