package com.pelrero.iptv.zappa.common.model;

/**
 * Key codes sent to stb:s.
 * <p>
 * Codes are consecutive ints from 0 to 35. The digit keys equal their digit value, and MENY is
 * the menu key. The fields are public static but not final, so any code can reassign them at
 * runtime, and every sender reads the current value.
 */
public class Key
{
	/** Key code for zero. */
	public  static int ZERO = 0;
	/** Key code for one. */
	public  static int ONE = 1;
	/** Key code for two. */
	public  static int TWO = 2;
	/** Key code for three. */
	public  static int THREE = 3;
	/** Key code for four. */
	public  static int FOUR = 4;
	/** Key code for five. */
	public  static int FIVE = 5;
	/** Key code for six. */
	public  static int SIX = 6;
	/** Key code for seven. */
	public  static int SEVEN = 7;
	/** Key code for eight. */
	public  static int EIGHT = 8;
	/** Key code for nine. */
	public  static int NINE = 9;
	/** Key code for volume up. */
	public  static int VOLUP = 10;
	/** Key code for volume down. */
	public  static int VOLDO = 11;
	/** Key code for mute. */
	public  static int MUTE = 12;
	/** Key code for ok. */
	public  static int OK = 13;
	/** Key code for e. */
	public  static int E = 14;
	/** Key code for help. */
	public  static int HELP = 15;
	/** Key code for info. */
	public  static int INFO = 16;
	/** Key code for text. */
	public  static int TEXT = 17;
	/** Key code for back-space.  */
	public  static int BACKSP = 18;
	/** Key code for exit. */
	public  static int EXIT = 19;
	/** Key code for up. */
	public  static int UP = 20;
	/** Key code for down. */
	public  static int DOWN = 21;
	/** Key code for right. */
	public  static int RIGHT   = 22;
	/** Key code for left. */
	public  static int LEFT  = 23;
	/** Key code for page-up. */
	public  static int P_UP  = 24;
	/** Key code for page-down. */
	public  static int P_DOWN = 25;
	/** Key code for play.  */
	public  static int PLAY = 26;
	/** Key code for stop.  */
	public  static int STOP = 27;
	/** Key code for reverse. */
	public  static int REV = 28;
	/** Key code for fast-forward.  */
	public  static int FF = 29;
	/** Key code for red.  */
	public  static int RED = 30;
	/** Key code for green. */
	public  static int GREEN = 31;
	/** Key code for yellow.  */
	public  static int YELLOW = 32;
	/** Key code for blue.  */
	public  static int BLUE = 33;
	/** Key code for menu. */
	public  static int MENY = 34;
	/** Key code for video. */
	public  static int VIDEO = 35;


	
}
