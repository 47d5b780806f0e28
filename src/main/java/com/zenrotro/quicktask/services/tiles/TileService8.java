/*
 * Tile slot 8: the name ends in "e8", so the one-digit branch gives 8.
 */
package com.zenrotro.quicktask.services.tiles;

public class TileService8 extends QuickTileService {
}
