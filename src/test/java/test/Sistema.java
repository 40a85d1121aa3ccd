package test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;

import scenari.Automa;
import scenari.Scenari;
import utility.Esecutore;
import utility.Helper;

/**
 * Joins Automa, Scenari and Esecutore as Scenari.startSystem does, against the broker of
 * CONF/conf.json, with a client of the test's own that publishes and collects the answers.
 * Afterwards scenari.json and db-scenari/ are put back as they were.
 */
public abstract class Sistema
{
	protected Automa automa;
	protected Scenari scenari;
	protected Esecutore esecutore;
	protected MqttClient client;
	protected String tree, brokerUrl;
	protected JSONObject zona;
	private BlockingQueue<String> ricevuti = new LinkedBlockingQueue<String>();
	private byte[] statoSalvato;
	protected List<File> scenariSalvati;

	@Before
	public void avvia () throws Exception
	{
		statoSalvato = Files.readAllBytes(Paths.get("./scenari.json"));
		scenariSalvati = fileScenari();
		automa = new Automa();
		scenari = new Scenari(automa);
		esecutore = new Esecutore(automa, scenari);
		scenari.startClient(esecutore);
		tree = Scenari.getMqttTree();
		zona = new JSONObject(Helper.leggiFile("./CONF/zona.json"));
		brokerUrl = scenari.mqttClient.getServerURI();
		client = new MqttClient(brokerUrl, "test-" + System.nanoTime(), new MemoryPersistence());
		client.connect();
		IMqttMessageListener ascolta = (topic, msg) -> ricevuti.add(topic + " " + msg);
		client.subscribe("from/" + tree + "scenari/#", ascolta);
		client.subscribe("to/" + tree + "gpio/#", ascolta);
	}

	@After
	public void ripristina () throws Exception
	{
		if (scenari.mqttClient.isConnected())
			scenari.mqttClient.disconnect();
		client.disconnect();
		Files.write(Paths.get("./scenari.json"), statoSalvato);
		for (File f : fileScenari())
			if (!scenariSalvati.contains(f))
				f.delete();
	}

	protected static List<File> fileScenari ()
	{
		return Arrays.asList(new File("./db-scenari/").listFiles((d, nome) -> nome.endsWith(".json")));
	}

	protected void pubblica (String topic, String msg) throws Exception
	{
		client.publish(topic, msg.getBytes(), 1, false);
	}

	/**
	 * The next message that the test's client gets, as topic and payload, or null when none comes
	 * within the given seconds.
	 */
	protected String prossimo (int secondi) throws InterruptedException
	{
		return ricevuti.poll(secondi, TimeUnit.SECONDS);
	}

	/**
	 * Asks for the configuration. The program handles one message at a time, in order, so the
	 * answer also follows every message published before it.
	 */
	protected JSONObject configurazione () throws Exception
	{
		pubblica("rpc/" + tree + "scenari", "{}");
		String risposta = prossimo(5);
		String attesa = "from/" + tree + "scenari ";
		Assert.assertTrue(risposta, risposta != null && risposta.startsWith(attesa));
		return new JSONObject(risposta.substring(attesa.length()));
	}

	protected JSONObject dopoEvento (String ingresso, int event) throws Exception
	{
		pubblica("from/" + tree + "gpio/" + ingresso, "{\"event\":" + event + "}");
		return configurazione();
	}
}
