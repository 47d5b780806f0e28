/*
 * Tile slot 7: the name ends in "e7", so the one-digit branch gives 7.
 */
package com.zenrotro.quicktask.services.tiles;

public class TileService7 extends QuickTileService {
}
