/*
 * Declares the app's own permission name as a string constant.
 */
package jp.syravia.kodairabousai;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "jp.syravia.kodairabousai.permission.MAPS_RECEIVE";
    }
}
