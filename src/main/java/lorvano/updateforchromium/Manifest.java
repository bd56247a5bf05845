/*
 * Holds the permission name string for the app's C2D_MESSAGE permission.
 */
package lorvano.updateforchromium;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "lorvano.updateforchromium.permission.C2D_MESSAGE";
    }
}
