/*
 * Holds the fields of one local notification: its texts, icon, sound choice, a delay, and whether
 * it may show while the app is in the foreground.
 */
package jp.co.melvinor.gyakusai6en;

public class MTFPNotificationData {

	private String	title;
	private String	text;
	private String	ticker;
	private int		icon;
	/**
	 * Starts empty rather than null; MTFPPushService sets a custom sound only when its soundFile
	 * extra is not the empty string.
	 */
	private String	soundFile		= "";
	private boolean	soundDefault	= false;
	private long	delay;
	private boolean	foregroundEnable;

	public long getDelay() {
		return delay;
	}

	public boolean getForegroundEnable() {
		return foregroundEnable;
	}

	public int getIcon() {
		return icon;
	}

	public int getNotificationId() {
		// Derived from the clock and truncated to its low 32 bits, so separate calls can return
		// different values. Read it once and reuse it to address the same notification.
		return (int) System.currentTimeMillis();
	}

	public boolean getSoundDefault() {
		return soundDefault;
	}

	public String getSoundFile() {
		return soundFile;
	}

	public String getText() {
		return text;
	}

	public String getTicker() {
		return ticker;
	}

	public String getTitle() {
		return title;
	}

	public void setDelay(long delay) {
		this.delay = delay;
	}

	public void setForegroundEnable(boolean foregroundEnable) {
		this.foregroundEnable = foregroundEnable;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	/**
	 * Only sets the flag to true; nothing here clears it again.
	 */
	public void setSoundDefault() {
		this.soundDefault = true;
	}

	public void setSoundFile(String soundfile) {
		this.soundFile = soundfile;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setTicker(String ticker) {
		this.ticker = ticker;
	}

	public void setTitle(String title) {
		this.title = title;
	}

}
