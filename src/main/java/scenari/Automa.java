/*
 * Holds a state of 0, 1 or 2, loaded from the "stato-attuale" key of scenari.json, and mirrors it
 * into the learn and antifurto flags. setStato parses a one-key command text such as
 * {"learn":"on"}. It only moves from state 0 to state 1 or 2 and back again. By default each move
 * is written back to the same JSON file. findPossibleCommand scans the arrays in that file for a
 * row matching the current state and says which command a trigger should send. Every change raises
 * unreadStatus, and any getter clears it.
 */
package scenari;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utility.Helper;

public class Automa
{
	/**
	 * Always set together with learn and antifurto in setCollaterals, so 1 means learn only, 2
	 * means antifurto only and 0 means neither.
	 */
	private int stato;
	private JSONObject jsonObject;
	private boolean learn, antifurto;
	private final String DATABASE_PATH = "./scenari.json";
	/**
	 * Raised on every setCollaterals call and cleared by each of the three getters; Esecutore
	 * reads it directly to tell whether a change is still unread.
	 */
	public boolean unreadStatus = false;

	public Automa () throws JSONException, IOException
	{
		// A missing file comes back from leggiFile as an empty string, which the JSONObject
		// constructor rejects with a JSONException.
		this.jsonObject = new JSONObject(Helper.leggiFile(DATABASE_PATH));
		// The overload without a write flag is used so loading the state does not rewrite the
		// file; a value outside 0–2 leaves stato at its default 0.
		this.setCollaterals(this.jsonObject.getInt("stato-attuale"));
	}

	public synchronized void setStato (String s)
	{
		// With fileInizializzazione false, the negated flag passed on makes every accepted change
		// get written to the file.
		this.setStato(s, false);
	}

	public synchronized void setStato (String s, boolean fileInizializzazione)
	{
		// Accepts only an object text holding a learn or antifurto key and an "on"/"off" value
		// with no space after the colon, so {"learn":"on"} passes while {"learn": "on"} and
		// {"antifurto":true} are dropped.
		if (s == null || !Helper.checkJSON(s) || !(s.contains("\"learn\":") || s.contains("\"antifurto\":"))
				|| !(s.contains(":\"on\"") || s.contains(":\"off\"")))
			return;

		// For {"learn":"on"} the colon split gives {"learn" and "on"}, and each quote split with
		// limit 3 takes the middle part, learn and on; only the first key is read.
		String[] arr = s.split(":");
		String type = arr[0].split("\"", 3)[1], command = arr[1].split("\"", 3)[1];
		if (Helper.compareText(type, "learn"))
		{
			// A repeated "on" in the same state, or an "on" while the other mode is active,
			// matches no branch, so nothing changes, nothing is written and unreadStatus stays as
			// it was.
			if (Helper.compareText(command, "on") && this.stato == 0)
				this.setCollaterals(1, !fileInizializzazione);

			else if (Helper.compareText(command, "off") && this.stato == 1)
				this.setCollaterals(0, !fileInizializzazione);
		}
		else if (Helper.compareText(type, "antifurto"))
		{
			if (Helper.compareText(command, "on") && this.stato == 0)
				this.setCollaterals(2, !fileInizializzazione);

			else if (Helper.compareText(command, "off") && this.stato == 2)
				this.setCollaterals(0, !fileInizializzazione);
		}
	}

	/**
	 * Returns the first "off" or "on" whose target state in the matching row differs from the
	 * current one. A row {stato:0, learn-off:0, learn-on:1} gives "on" for learn. The result is
	 * null for any other rule type or when no row matches.
	 */
	public String findPossibleCommand (String tipoRegola) throws JSONException
	{
		// Shadows the field; when the learn comparison succeeds, the antifurto comparison is not
		// evaluated.
		boolean learn;
		if ((learn = Helper.compareText(tipoRegola, "learn")) || Helper.compareText(tipoRegola, "antifurto"))
		{
			// Every top-level key is tried; the integer "stato-attuale" is not an array, so
			// getJSONArray throws for it and the catch below skips it silently.
			Iterator<String> iter = jsonObject.keys();
			while (iter.hasNext())
			{
				String key = iter.next();
				try
				{
					JSONArray arr = this.jsonObject.getJSONArray(key);
					for (int i = 0; i < arr.length(); i++)
					{
						JSONObject obj = arr.getJSONObject(i);
						int s = obj.getInt("stato");

						if (s == this.stato)
						{
							if (learn)
							{
								if (obj.getInt("learn-off") != s)
									return "off";
								else if (obj.getInt("learn-on") != s)
									return "on";
							}
							else
							{
								if (obj.getInt("antifurto-off") != s)
									return "off";
								else if (obj.getInt("antifurto-on") != s)
									return "on";
							}
						}
					}
				}
				catch (JSONException e)
				{
					//il file non è sbagliato pertanto all'inizio si trova questo errore, non serve printarlo
					if (!e.getMessage().contains("stato-attuale"))
						System.out.println(e.getMessage());
				}
			}
		}
		return null;
	}

	private synchronized void setCollaterals (int s)
	{
		this.setCollaterals(s, false);
	}

	/**
	 * Unknown values leave all three fields as they were, but unreadStatus is still raised and the
	 * file may still be rewritten.
	 */
	private synchronized void setCollaterals (int s, boolean scrivi)
	{
		switch (s)
		{
			case 0:
				this.stato = 0;
				this.learn = false;
				this.antifurto = false;
				break;
			case 1:
				this.stato = 1;
				this.learn = true;
				this.antifurto = false;
				break;
			case 2:
				this.stato = 2;
				this.learn = false;
				this.antifurto = true;
				break;
		}
		this.unreadStatus = true;
		if (scrivi)
			this.writeStatoOnDatabase();
	}

	/**
	 * Errors are only printed, so the in-memory state keeps the change even when the file write
	 * fails.
	 */
	private synchronized void writeStatoOnDatabase ()
	{
		try
		{
			this.jsonObject.put("stato-attuale", this.stato);
			Helper.scriviFile(this.jsonObject, DATABASE_PATH);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reading any getter counts as consuming the change, because each one clears unreadStatus.
	 */
	public synchronized int getStato ()
	{
		this.unreadStatus = false;
		return stato;
	}

	public synchronized boolean getLearn ()
	{
		this.unreadStatus = false;
		return learn;
	}

	public synchronized boolean getAntifurto ()
	{
		this.unreadStatus = false;
		return antifurto;
	}
}
