/*
 * Drives the running system from the test's MQTT client and checks both the replies and what is
 * written to disk. Each test publishes on to/all, rpc or gpio topics and then reads the answer
 * through prossimo, configurazione or dopoEvento. The state codes checked are 0 for idle, 1 for
 * learn and 2 for antifurto. statoSuFile confirms that each change of state also reaches
 * scenari.json.
 */
package test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Assert;
import org.junit.Test;

import utility.Helper;

/**
 * The jobs of SubscribeCallback, through the broker.
 */
public class SubscribeCallbackTest extends Sistema
{
	@Test
	public void statoSuToAll () throws Exception
	{
		// With learn on, the description published in answer to to/all carries stato 1.
		automa.setStato("{\"learn\":\"on\"}");
		pubblica("to/all", "{}");
		Assert.assertEquals("from/" + tree + "scenari/description {\"stato\":1}", prossimo(5));
	}

	@Test
	public void configurazioneSuRpc () throws Exception
	{
		// Antifurto on alone gives stato 2 with learn false.
		automa.setStato("{\"antifurto\":\"on\"}");
		JSONObject conf = configurazione();
		Assert.assertEquals(2, conf.getInt("stato"));
		Assert.assertFalse(conf.getBoolean("learn"));
		Assert.assertTrue(conf.getBoolean("antifurto"));
		Assert.assertEquals(zona.getString("learn-trigger"), conf.getString("learn-trigger"));
		Assert.assertEquals(zona.getString("attiva-scenari"), conf.getString("attiva-scenari"));
	}

	@Test
	public void learn () throws Exception
	{
		String learn = zona.getString("learn-trigger"), antifurto = zona.getString("attiva-scenari");
		// Each event 1 on the learn trigger toggles learn, and the new state is saved as
		// stato-attuale 1, then 0.
		Assert.assertTrue(dopoEvento(learn, 1).getBoolean("learn"));
		Assert.assertEquals(1, statoSuFile());
		Assert.assertFalse(dopoEvento(learn, 1).getBoolean("learn"));
		Assert.assertEquals(0, statoSuFile());

		// While antifurto is on, a learn event is refused and stato stays 2.
		Assert.assertTrue(dopoEvento(antifurto, 1).getBoolean("antifurto"));
		JSONObject conf = dopoEvento(learn, 1);
		Assert.assertFalse(conf.getBoolean("learn"));
		Assert.assertEquals(2, conf.getInt("stato"));
	}

	@Test
	public void antifurto () throws Exception
	{
		String learn = zona.getString("learn-trigger"), antifurto = zona.getString("attiva-scenari");
		// Event 2 on the antifurto input leaves stato at 0; only event 1 toggles it below.
		Assert.assertEquals(0, dopoEvento(antifurto, 2).getInt("stato"));
		Assert.assertTrue(dopoEvento(antifurto, 1).getBoolean("antifurto"));
		Assert.assertEquals(2, statoSuFile());
		Assert.assertFalse(dopoEvento(antifurto, 1).getBoolean("antifurto"));

		// While learning, an antifurto event is refused and stato stays 1.
		Assert.assertTrue(dopoEvento(learn, 1).getBoolean("learn"));
		JSONObject conf = dopoEvento(antifurto, 1);
		Assert.assertFalse(conf.getBoolean("antifurto"));
		Assert.assertEquals(1, conf.getInt("stato"));
	}

	@Test
	public void registrazione () throws Exception
	{
		String learn = zona.getString("learn-trigger");
		// OUT1 and OUT2 arrive while learning; OUT3 comes after learn is turned off, so it must
		// not be recorded.
		pubblica("from/" + tree + "gpio/" + learn, "{\"event\":1}");
		pubblica("from/" + tree + "gpio/OUT1", "{\"event\":1}");
		pubblica("from/" + tree + "gpio/OUT2", "{\"event\":0}");
		Assert.assertFalse(dopoEvento(learn, 1).getBoolean("learn"));
		pubblica("from/" + tree + "gpio/OUT3", "{\"event\":1}");
		// This answer shows that OUT3 has been handled before the files are listed.
		configurazione();

		List<File> nuovi = new ArrayList<File>(fileScenari());
		nuovi.removeAll(scenariSalvati);
		Assert.assertEquals(1, nuovi.size());
		Assert.assertTrue(nuovi.get(0).getName().startsWith("scenario-"));
		List<JSONObject> righe = new ArrayList<JSONObject>();
		// The file holds one JSON row per line, so blank lines are skipped.
		for (String riga : Helper.leggiFile(nuovi.get(0).getPath()).split("\n"))
			if (!riga.isBlank())
				righe.add(new JSONObject(riga));
		Assert.assertEquals(2, righe.size());
		Assert.assertEquals("OUT1", righe.get(0).getString("luce"));
		Assert.assertEquals(1, righe.get(0).getInt("cmd"));
		Assert.assertEquals("OUT2", righe.get(1).getString("luce"));
		Assert.assertEquals(0, righe.get(1).getInt("cmd"));
	}

	private static int statoSuFile () throws Exception
	{
		return new JSONObject(Helper.leggiFile("./scenari.json")).getInt("stato-attuale");
	}
}
