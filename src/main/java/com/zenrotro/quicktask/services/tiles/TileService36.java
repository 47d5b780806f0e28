/*
 * Tile slot 36: the last two characters "36" give service number 36.
 */
package com.zenrotro.quicktask.services.tiles;

public class TileService36 extends QuickTileService {
}
