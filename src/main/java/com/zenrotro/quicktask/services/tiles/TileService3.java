/*
 * Tile slot 3: the name ends in "e3", so the one-digit branch gives 3.
 */
package com.zenrotro.quicktask.services.tiles;

public class TileService3 extends QuickTileService {
}
