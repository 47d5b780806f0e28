/*
 * Tile slot 21: the last two characters "21" give service number 21.
 */
package com.zenrotro.quicktask.services.tiles;

public class TileService21 extends QuickTileService {
}
