/*
 * Tile slot 6: the name ends in "e6", so the one-digit branch gives 6.
 */
package com.zenrotro.quicktask.services.tiles;

public class TileService6 extends QuickTileService {
}
