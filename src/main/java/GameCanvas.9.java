import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable
{
	static Actor2[] actors;
	static byte[] byteData;
	static int counter;
	static int index;
	static int values[];

	static short[][] shortTable;
	static Graphics graphicsContext;
	static boolean soundEnabled;
	private static int currentTrack;
	public static Player audioPlayer;
	private static String[] trackNames;
	static int menuIndex;



	private void drawBox(Graphics graphics, int posX, int posY, int width, int height, boolean nodes)
	{
		// The inner frame is inset 4 pixels; the outline below is drawn only when nodes is true.
		drawFrameBorder(graphics,posX+4,posY+4,width-7,height-7);
		
		if (nodes)
		{
			graphics.setColor(0);
			graphics.drawRect(posX, posY, width, height);
			graphics.setColor(0xa88a2f);
			graphics.drawRect(posX + 1, posY + 1, width - 2, height - 2);
			graphics.setColor(0);
			graphics.drawLine(posX, posY + height - 2, posX + width, posY + height - 2);
		}
	}

	private static void setVolume(int volume) {
		if (!GameCanvas.soundEnabled) {
			return;
		}
		// The level is scaled by 14, so a menu level of 7 gives 98 on the 0–100 VolumeControl
		// scale.
		volume *= 14;
		try {
			System.out.println(new StringBuffer().append("vol=").append(volume).toString());
			VolumeControl volumeControl;
			(volumeControl = (VolumeControl) ((Controllable)  audioPlayer).getControl("VolumeControl")).setLevel(volume);
		} catch (Exception logException) {
			logException(new StringBuffer().append("setVolume=").append(volume).toString(), logException);
		}
	}
	
	static void playTrack(int track, int par0) {
	
		if (!GameCanvas.soundEnabled) {
			return;
		}
		if (track < 0) {
			return;
		}
		try {
			// A track that is already playing is not restarted.
			if (currentTrack == track) {
				return;
			}
			// The old player is closed first so that only one Player holds the audio at a time.
			stopMusic();
			currentTrack = track;
			final String string = new StringBuffer().append(String.valueOf(GameCanvas.trackNames[track])).append(".mid").toString();
			final InputStream resourceAsStream = "".getClass().getResourceAsStream(string);
			(GameCanvas.audioPlayer = Manager.createPlayer(resourceAsStream, "audio/midi")).realize();
			currentTrack = track;
			// Volume is set after realize() because the player's controls are only obtained once
			// it is realized.
			setVolume(menuIndex);
			// The loop count must be set before start(); -1 loops without end.
			GameCanvas.audioPlayer.setLoopCount(par0);
			GameCanvas.audioPlayer.start();
		
		} catch (Exception logException) {
			logException(new StringBuffer().append("PlayerEXception=").append(track).toString(), logException);
		}
	}
	
	public static void stopMusic() {
	
		// This is reset even when there is no player, so the next playTrack call never skips a
		// track.
		currentTrack = -1;
		try {
			if (GameCanvas.audioPlayer == null) {
				return;
			}
			GameCanvas.audioPlayer.stop();
			GameCanvas.audioPlayer.close();
			GameCanvas.audioPlayer = null;
			System.gc();
		} 
	catch (Exception logException) {
			logException(new StringBuffer().append("PlayerEXception=").append(currentTrack).toString(), logException);
		}
	}

	static byte readByte(final DataInputStream dataInputStream) { 
		try {
			return (byte)dataInputStream.readByte();
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	static byte readUnsignedByte(final DataInputStream dataInputStream) {
		try {
			return  (byte)(dataInputStream.readByte() & 0xFF);
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	static int readUnsignedShort2(final DataInputStream dataInputStream) { 
		try {
			// Both bytes are masked, giving 0..65535; 0x12, 0x34 gives 4660.
			return ((dataInputStream.readByte() & 0xFF) << 8) | (dataInputStream.readByte() & 0xFF);
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	static short readShort2(final DataInputStream dataInputStream) { 
		try {
			// The high byte keeps its sign and only the low byte is masked, so 0xFF, 0x38 gives
			// -200.
			return (short)((dataInputStream.readByte()<< 8) | (dataInputStream.readByte() & 0xFF));
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	static int readInt(final DataInputStream dataInputStream) { 
		try {
			// Big-endian: 0x00, 0x00, 0x01, 0x02 gives 258.
			return (dataInputStream.readByte() & 0xFF) << 24 | (dataInputStream.readByte() & 0xFF) << 16 | (dataInputStream.readByte() & 0xFF) << 8 | (dataInputStream.readByte() & 0xFF);
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}
	
	
	// Reads length bytes into the start of buffer; returns -1 on error or if the buffer is too small.
	static int readBytes(DataInputStream stream, byte[] buffer, int offset, int length)
	{
		if (buffer == null)
		{
			return -1;
		}
		if (length + 0 > buffer.length)
		{
			return -1;
		}
		int i = 0;
		// A failure partway through returns -1, but the bytes already read stay in the buffer.
		while (i < length)
		{
			try
			{
				buffer[i + 0] = stream.readByte();
				i++;
			}
			catch (Exception ex)
			{
				return -1;
			}
		}
		return i;
	}
	
	public static void drawImageRegion(Image image, int xSrc, int ySrc, int widthR, int heightR, int transform, int posX, int posY, int anchor)
	{
		try {
			graphicsContext.drawRegion(image, xSrc, ySrc, widthR, heightR, transform, posX, posY, anchor);
		} catch (Exception ex){
		}
	}

	private static void logException(String param, Exception ex)
	{
		graphicsContext.setColor(0xff0000);
		// An anchor of 20 is TOP | LEFT.
		graphicsContext.drawString(param, 10, 10, 20);
		graphicsContext.drawString(ex.toString(), 0, 50, 20);
		System.out.println(new StringBuffer().append("Catch Exception in: ").append(param).toString());
		ex.printStackTrace();
	}
	
	private static Image loadImage(String imgName)
	{
		Image img = null;
		try
		{
			img = Image.createImage(imgName);
		}
		catch (Exception e1)
		{
		}

		// This is null when the image cannot be created.
		return img;
	}

	// Rethrows any throwable unchecked, so the stream readers need no throws clause.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The cast to T is erased at runtime, so checked exceptions such as IOException reach the
		// caller unchanged and unwrapped.
		throw (T) thrown;
	}

}
