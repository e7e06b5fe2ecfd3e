package jp.co.melvinor.android.mtfp;

/**
 * ローカル通知のオブジェクトです.
 */
public class MTFPNotificationData {
    /** 通知タイトル. */
    private String title;
    /** 通知本文. */
    private String text;
    /** 起動時に通知したいアイコン番号を定義した整数 R.drawable.icon. */
    private int icon;
    /** アプリがフォアグラウンドでも通知を有効にするかを決定します。TRUE でアプリ起動中に通知を行います. */
    private boolean foregroundEnable;
    /** ステータスバーに表示されるテキスト. */
    private String ticker;
    /** 通知の遅延時間. */
    private long	delay;
    /** 効果音を鳴らすファイル名. */
    private String soundFile;
    /** 通知のためにデフォルトの効果音を有効にするか.
     * デフォルトではデフォルトサウンドを無効にします. */
    private boolean soundDefault;

	/** コンストラクタ. */
	public MTFPNotificationData() {
		// そのほかの値の初期化
		soundFile		= "";
		// Empty rather than null, so the receiver's isEmpty check leaves the sound unset; title,
		// text and ticker stay null, and icon and delay stay 0.
		soundDefault	= false;
	}

	/**
	 * 通知タイトルを取得します.
	 * @return 通知タイトル.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * 通知タイトルを設定します.<br>
	 * 通知するテキストを表すための短い文字列.
	 * @param title 通知タイトル.
	 */
	public void setTitle(final String title) {
		this.title = title;
	}

	/**
	 * 通知するテキスト(本文)を取得します.
	 * @return 通知するテキスト(本文).
	 */
	public String getText() {
		return text;
	}

	/**
	 * 通知するテキスト(本文)を設定します.
	 * @param text 通知するテキスト(本文).
	 */
	public void setText(final String text) {
		this.text = text;
	}

	/**
	 * 起動時に通知したいアイコン番号を定義した整数 R.drawable.icon を取得します.
	 * @return 起動時に通知したいアイコン番号を定義した整数 R.drawable.icon.
	 */
	public int getIcon() {
		return icon;
	}

	/**
	 * 起動時に通知したいアイコン番号を定義した整数 R.drawable.icon を設定します.
	 * @param icon 起動時に通知したいアイコン番号を定義した整数 R.drawable.icon.
	 */
	public void setIcon(final int icon) {
		this.icon = icon;
	}

	/**
	 * ステータスバーに表示されるテキストを取得します.
	 * @return ステータスバーに表示されるテキストを取得.
	 */
	public String getTicker() {
		return ticker;
	}

	/**
	 * ステータスバーに表示されるテキストを設定します.
	 * @param ticker ステータスバーに表示されるテキスト.
	 */
	public void setTicker(final String ticker) {
		this.ticker = ticker;
	}

	/**
	 * notification ID を取得します.
	 * <br>
	 * 現在時刻(ミリ秒)を int に切り詰めた値を返します.
	 * @return notification ID を返します.
	 */
	public int getNotificationId() {
	    // Truncation keeps only the low 32 bits and may give a negative id; for example 4294967301
	    // ms becomes 5. Each call returns a new value, so read it once per notification; calls in
	    // the same millisecond collide.
	    return (int)System.currentTimeMillis();
	}

	/**
	 * アプリがフォアグラウンドでも通知を有効にするかを決定します。.
	 * TRUE でアプリ起動中に通知を行います。
	 * @return アプリがフォアグラウンドでも通知を有効にするかを決定します。.
	 * TRUE でアプリ起動中に通知を行います。
	 */
	public boolean getForegroundEnable() {
		return foregroundEnable;
	}
	/**
	 * アプリがフォアグラウンドでも通知を有効にするかを決定します。.
	 * TRUE でアプリ起動中に通知を行います。
	 * @param foreground アプリがフォアグラウンドの時は通知を有効にする(true).
	 */
	public void setForegroundEnable(final boolean foreground) {
		foregroundEnable = foreground;
	}

	/** 通知のためにデフォルトの効果音を有効にするか.
	 *  デフォルトではデフォルトサウンドを無効にします.
	 *  @return 有効なら TRUE.
	 */
	public boolean getSoundDefault() {
		return soundDefault;
	}

	/**
	 * 通知のためにデフォルトの効果音を有効にするかのフラグをセットします.
	 */
	public void setSoundDefault() {
		// This only turns the flag on; no setter turns it back off.
		this.soundDefault = true;
	}

	/**
	 * 起動時通知に使う効果音ファイル名（独自のもの）を取得します.
	 * @return 効果音のファイル名.
	 */
	public String getSoundFile() {
		return soundFile;
	}

	/**
	 * 効果音ファイル名（独自のもの）を設定します.
	 * @param soundFile 効果音ファイル名.
	 */
	public void setSoundFile(final String soundFile) {
		this.soundFile = soundFile;
	}

	/**
	 * 通知の遅延時間を取得します.
	 * @return 通知の遅延時間.
	 */
	public long getDelay() {
		return delay;
	}
	/**
	 * 通知の遅延時間を設定します.
	 * @param delayTime 通知の遅延時間.
	 */
	public void setDelay(final long delayTime) {
		// There is no range check; the value is stored as given.
		this.delay = delayTime;
	}

}
