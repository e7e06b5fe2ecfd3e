/*
 * Holds static build flags read elsewhere. buildTest is a compile-time constant, while the develop
 * and master flags can change at runtime through the setters.
 */
package jp.co.melvinor.gyakusai6en;

/**
 * 現在の buildMode を保持するだけ
 */
public final class MtBuildMode {

	public static final boolean buildTest = false;
	public static boolean buildDevelop = false;
	public static boolean buildMaster = true;


    /**
     * ビルドモードをセットする
     */
	public static void setBuildDevelop(boolean mode) {
		buildDevelop = mode;
	}

    /**
     * ビルドモードをセットする
     */
    public static void setBuildMaster(boolean mode) {
        buildMaster = mode;
    }

}
