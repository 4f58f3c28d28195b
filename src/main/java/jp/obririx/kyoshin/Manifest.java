/*
 * Declares one string constant naming this package's C2D_MESSAGE permission.
 */
package jp.obririx.kyoshin;

/** マニフェストの定義（権限） */
public final class Manifest {
    /** プッシュ用 */
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "jp.obririx.kyoshin.permission.C2D_MESSAGE";
    }
}
