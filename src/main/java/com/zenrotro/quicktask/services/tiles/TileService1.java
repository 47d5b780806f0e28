/*
 * Tile slot 1: the name ends in "e1", so the one-digit branch gives 1.
 */
package com.zenrotro.quicktask.services.tiles;

public class TileService1 extends QuickTileService {

}
