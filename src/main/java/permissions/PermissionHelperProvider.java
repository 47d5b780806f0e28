package permissions;

/**
 * Implemented by the activities that ask for permissions through a {@link PermissionHelper}, so
 * that a recreated reason dialog reaches the helper of the current activity.
 */
public interface PermissionHelperProvider {

    PermissionHelper getPermissionHelper();
}
