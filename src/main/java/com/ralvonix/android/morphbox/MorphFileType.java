/*
 * Defines file-type codes as distinct single bits, so they can be combined with OR. For example,
 * WAVE | MP3 gives 0x0009, and NONE is the empty set.
 */
package com.ralvonix.android.morphbox;

public class MorphFileType 
{
	public static final int NONE = 0x0000;
	public static final int WAVE = 0x0001;
	public static final int SPEEX = 0x0002;
	public static final int OPUS = 0x0004;
	public static final int MP3 = 0x0008;
	public static final int OGG = 0x0010;
}
