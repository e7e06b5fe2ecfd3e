/*
 * Holds process-wide build-mode flags as static fields. DEBUG is a compile-time constant, while
 * buildDevelop (false by default) and buildMaster (true by default) are changed at runtime through
 * the setters.
 */
package jp.co.melvinor.android.mtfp;

/**
* ビルドモード定義
*/
public final class MtBuildMode
{
	/**
	 * MT Framework デバッグモード
	 */
	public static final boolean DEBUG = false;

	/**
	 * 開発ビルドかどうか
	 */
	public static boolean buildDevelop;
	
	/**
	 * マスタービルドかどうか
	 */
	public static boolean buildMaster = true;
	
	/**
	 * |buildDevelop|フラグをセットする
	 */
	public static void setBuildDevelop(boolean isBuildMode){
		buildDevelop = isBuildMode;
	}
	
	/**
	 * |buildMaster|フラグをセットする
	 */
	public static void setBuildMaster(boolean isBuildMode){
		buildMaster = isBuildMode;
	}
}
