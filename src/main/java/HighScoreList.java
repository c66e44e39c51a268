/*
 * Keeps a five-entry high-score table in memory and stores it as one record in the "rank" record
 * store. The constructor loads record 1 if the store has any record. addScore puts a better score
 * in the last slot, and sortScores must run after it to move that entry into place. saveScores
 * writes all five pairs back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * 排行榜: the five best names and scores, highest first, kept as record 1 of "rank".
 **/
public final class HighScoreList
{
	/**
	 * Parallel arrays, where entry i of names goes with entry i of scores; with an empty store
	 * they keep five empty names scored 0.
	 */
	String names[] = { "", "", "", "", "" };
	int scores[] = new int[5];

	public HighScoreList()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore("rank", true);
			if (store.getNumRecords() > 0)
			{
				// The record is five pairs of a UTF name and an int score, in rank order, the
				// layout saveScores writes.
				DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				for (int i = 0; i < 5; i++)
				{
					names[i] = dataIn.readUTF();
					scores[i] = dataIn.readInt();
				}
				dataIn.close();
			}
			store.closeRecordStore();
		} catch (Exception e)
		{
			// Failures are only printed, and the arrays keep whatever was read before the error.
			e.printStackTrace();
		}
	}

	/**
	 * The new entry takes the last place when it beats it; sortScores then moves it up.
	 */
	public void addScore(String name, int score)
	{
		// A tie is not taken: with scores[4] at 100, a new 100 leaves the table unchanged.
		if (score > scores[4])
		{
			names[4] = name;
			scores[4] = score;
		}
	}

	public void sortScores()
	{
		// Insertion sort, highest first; the strict > stops a moved entry below an equal score, so
		// older ties keep their place.
		for (int i = 1; i < 5; i++)
			for (int j = i; j > 0 && scores[j] > scores[j - 1]; j--)
			{
				String name = names[j];
				int score = scores[j];
				names[j] = names[j - 1];
				scores[j] = scores[j - 1];
				names[j - 1] = name;
				scores[j - 1] = score;
			}
	}

	public void saveScores()
	{
		try
		{
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(byteOut);
			for (int i = 0; i < 5; i++)
			{
				dataOut.writeUTF(names[i]);
				dataOut.writeInt(scores[i]);
			}
			byte data[] = byteOut.toByteArray();
			dataOut.close();
			RecordStore store = RecordStore.openRecordStore("rank", true);
			// The first save adds the record that the constructor later reads as record 1; every
			// later save overwrites record 1.
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
