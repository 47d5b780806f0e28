/*
 * Tile slot 4: the name ends in "e4", so the one-digit branch gives 4.
 */
package com.zenrotro.quicktask.services.tiles;

public class TileService4 extends QuickTileService {
}
