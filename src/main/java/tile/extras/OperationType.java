/*
 * Ordinals travel in message bundles, so constant order matters.
 */
package tile.extras;

public enum OperationType {
    QUERY_TILE,
    HIDE_TILE,
    CHANGE_LABEL,
    CHANGE_IMAGE,
    GET_TILE_INFO
}
