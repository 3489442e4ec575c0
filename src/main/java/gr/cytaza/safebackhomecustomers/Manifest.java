/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant for use in code.
 */
package gr.cytaza.safebackhomecustomers;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "gr.cytaza.safebackhomecustomers.permission.C2D_MESSAGE";
    }
}
