/**
 * Copies the player's save strings into GameData.saveFields and writes them, off the game thread.
 */
final class SaveThread extends Thread {
	private Player2 player;

	SaveThread(Player2 player) {
		this.player = player;
	}

	public final void run() {
		GameData.saveFields[0] = player.powerText;
		GameData.saveFields[1] = player.itemIds;
		GameData.saveFields[2] = player.itemWearers;
		GameData.saveFields[3] = player.itemValues;
		GameData.saveFields[4] = player.clearedIds;
		GameData.saveFields[5] = String.valueOf(player.getWins());
		GameData.saveFields[6] = String.valueOf(player.getLosses());
		GameData.saveData();
	}
}
