/*
 * Tile slot 9: the name ends in "e9", so the one-digit branch gives 9.
 */
package com.zenrotro.quicktask.services.tiles;

public class TileService9 extends QuickTileService {
}
