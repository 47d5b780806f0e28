/*
 * Tile slot 18: the last two characters "18" give service number 18.
 */
package com.zenrotro.quicktask.services.tiles;

public class TileService18 extends QuickTileService {
}
