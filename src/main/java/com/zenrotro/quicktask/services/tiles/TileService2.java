/*
 * Tile slot 2: the name ends in "e2", so the one-digit branch gives 2.
 */
package com.zenrotro.quicktask.services.tiles;

public class TileService2 extends QuickTileService {
}
