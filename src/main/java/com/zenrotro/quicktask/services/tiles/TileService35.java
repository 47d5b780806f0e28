/*
 * Tile slot 35: the last two characters "35" give service number 35.
 */
package com.zenrotro.quicktask.services.tiles;

public class TileService35 extends QuickTileService {
}
