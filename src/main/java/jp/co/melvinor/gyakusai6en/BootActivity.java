package jp.co.melvinor.gyakusai6en;

/**
 * The game activity that the launch check and the notifications start.
 */
public class BootActivity extends MTFPActivity {
}
