/*
 * Checks Automa against the real ./scenari.json in the working directory. One test covers the
 * state transitions and the rejection of malformed commands. The other checks which command
 * findPossibleCommand suggests in each state. Accepted changes are written to that file, so each
 * test saves the starting state first and restores it at the end.
 */
package test;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Assert;
import org.junit.Test;

import scenari.Automa;

/**
 * Automa Test
 */
public class AutomaTest
{
	@Test
	public void test01 () throws JSONException, IOException
	{
		// Fails with an exception unless ./scenari.json exists and parses.
		Automa bot = new Automa();
		JSONObject learnOff = new JSONObject().put("learn", "off"), learnOn = new JSONObject().put("learn", "on"),
				antiOff = new JSONObject().put("antifurto", "off"), antiOn = new JSONObject().put("antifurto", "on");

		// Saved so the file can be put back to its starting state at the end.
		int stato = bot.getStato();
		bot.setStato(learnOff.toString());
		bot.setStato(antiOff.toString());
		Assert.assertEquals(0L, bot.getStato());
		bot.setStato(learnOn.toString());
		Assert.assertEquals(1L, bot.getStato());
		bot.setStato(learnOff.toString());
		Assert.assertEquals(0L, bot.getStato());
		bot.setStato(antiOn.toString());
		Assert.assertEquals(2L, bot.getStato());

		bot.setStato(antiOff.toString());
		Assert.assertEquals(0L, bot.getStato());
		bot.setStato(learnOff.toString());
		Assert.assertEquals(0L, bot.getStato());
		bot.setStato(antiOff.toString());
		Assert.assertEquals(0L, bot.getStato());
		bot.setStato(learnOn.toString());
		Assert.assertEquals(1L, bot.getStato());

		// A repeated "on" in state 1 matches no transition, so the state stays 1 and nothing is
		// written.
		bot.setStato(learnOn.toString()); //rinnovo la durata del learn
		Assert.assertEquals(1L, bot.getStato());
		// Antifurto commands are ignored in state 1, because state 2 can only be reached from
		// state 0.
		bot.setStato(antiOff.toString());
		Assert.assertEquals(1L, bot.getStato());
		bot.setStato(antiOn.toString());
		Assert.assertEquals(1L, bot.getStato());

		bot.setStato(learnOff.toString());
		bot.setStato(antiOn.toString()); //sto settando l'antifurto
		Assert.assertEquals(2L, bot.getStato());
		bot.setStato(learnOn.toString());
		Assert.assertEquals(2L, bot.getStato());
		bot.setStato(learnOff.toString());
		Assert.assertEquals(2L, bot.getStato());
		bot.setStato(antiOn.toString()); //rinnovo la durata dell'antifurto
		Assert.assertEquals(2L, bot.getStato());

		// Null input, text without braces, an unknown key and a boolean value all fail the input
		// check, so the state stays 2.
		bot.setStato(null);
		Assert.assertEquals(2L, bot.getStato());
		bot.setStato("\"antifurto\":\"on\"");
		Assert.assertEquals(2L, bot.getStato());
		bot.setStato("{\"dati\":\"on\"}");
		Assert.assertEquals(2L, bot.getStato());
		bot.setStato("{\"antifurto\":true}");
		Assert.assertEquals(2L, bot.getStato());

		resetStato(stato, bot, learnOff, antiOff, learnOn, antiOn);
	}

	/**
	 * Where a trigger leads from each state, as the rows of scenari.json say.
	 */
	@Test
	public void findPossibleCommand () throws JSONException, IOException
	{
		Automa bot = new Automa();
		JSONObject learnOff = new JSONObject().put("learn", "off"), learnOn = new JSONObject().put("learn", "on"),
				antiOff = new JSONObject().put("antifurto", "off"), antiOn = new JSONObject().put("antifurto", "on");
		int stato = bot.getStato();
		// Row s gives the learn and antifurto answers expected in state s. This depends on the
		// rows stored in scenari.json.
		String[][] attesi = { { "on", "on" }, { "off", null }, { null, "off" } };
		for (int s = 0; s < attesi.length; s++)
		{
			resetStato(s, bot, learnOff, antiOff, learnOn, antiOn);
			Assert.assertEquals(attesi[s][0], bot.findPossibleCommand("learn"));
			Assert.assertEquals(attesi[s][1], bot.findPossibleCommand("antifurto"));
			// Any rule type other than learn or antifurto gives null.
			Assert.assertNull(bot.findPossibleCommand("luce"));
		}
		resetStato(stato, bot, learnOff, antiOff, learnOn, antiOn);
	}

	private void resetStato (int s, Automa bot, JSONObject learnOff, JSONObject antiOff, JSONObject learnOn,
			JSONObject antiOn)
	{
		// Reaches 1 or 2 through state 0 because setStato only leaves state 0; from 2, the
		// learn-off request is ignored, antifurto off gives 0, then learn on gives 1.
		switch (s)
		{
			case 0:
				bot.setStato(learnOff.toString());
				bot.setStato(antiOff.toString());
				break;
			case 1:
				resetStato(0, bot, learnOff, antiOff, learnOn, antiOn);
				bot.setStato(learnOn.toString());
				break;
			case 2:
				resetStato(0, bot, learnOff, antiOff, learnOn, antiOn);
				bot.setStato(antiOn.toString());
				break;
		}
	}
}
