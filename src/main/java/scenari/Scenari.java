/*
 * Reads broker and topic settings from CONF/conf.json and CONF/zona.json, builds an MQTT client
 * and subscribes it to the broadcast, rpc and gpio topics. Incoming messages go to a
 * SubscribeCallback that shares the Automa and the Esecutore. main wires the Automa, Scenari and
 * Esecutore together in order and then starts the playback thread.
 */
package scenari;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;

import utility.Esecutore;
import utility.Helper;
import utility.SubscribeCallback;

public class Scenari
{
	private static String brokerUrl;
	private String learnTrigger;
	private String attivaScenari;
	private static ArrayList<String> topicsSub;
	/**
	 * The current epoch milliseconds plus a suffix, so instances created in different milliseconds
	 * get distinct ids.
	 */
	private String clientId = Long.toString(new Date().getTime()) + "-scenari";
	private Automa automa;
	private String mqttDomain;
	private String mqttSubdomain;
	/**
	 * Static and set only once: a later instance keeps the first tree even if its configuration
	 * differs.
	 */
	private static String mqttTree;
	public MqttClient mqttClient;

	public Scenari (Automa automa) throws JSONException, IOException, MqttException
	{
		this.automa = automa;
		JSONObject obj = new JSONObject(Helper.leggiFile("./CONF/conf.json"));
		brokerUrl = obj.getString("protocol") + "://" + obj.getString("broker") + ":" + obj.getInt("port");
		this.mqttDomain = obj.getString("mqttDomain");
		this.mqttSubdomain = obj.getString("mqttSubdomain");
		// Must run after the domain and subdomain are set and before any topic using mqttTree is
		// built.
		makeMqttTree();

		// Static, so each new instance replaces the list of the one before.
		topicsSub = new ArrayList<String>();
		topicsSub.add("to/all");
		topicsSub.add("rpc/" + mqttTree + "scenari");

		JSONObject obj2 = new JSONObject(Helper.leggiFile("./CONF/zona.json"));
		this.learnTrigger = obj2.getString("learn-trigger");
		this.attivaScenari = obj2.getString("attiva-scenari");
		// The # wildcard covers every level under gpio/, including the IN and OUT subtopics the
		// callback handles.
		topicsSub.add("from/" + mqttTree + "gpio/#");

		// MemoryPersistence keeps in-flight message state in memory only.
		mqttClient = new MqttClient(brokerUrl, clientId, new MemoryPersistence());
	}

	public void startClient (Esecutore esec) throws MqttException
	{
		MqttConnectOptions connOpts = new MqttConnectOptions();
		connOpts.setUserName("MQTT_USERNAME");
		connOpts.setPassword("MQTT_PASSWORD".toCharArray());
		connOpts.setCleanSession(false);
		// The callback is set before connecting and subscribing, so messages delivered right after
		// subscribe already reach it.
		mqttClient.setCallback(new SubscribeCallback(this, learnTrigger, attivaScenari, esec, automa));
		mqttClient.connect(connOpts);

		for (String s : topicsSub)
			mqttClient.subscribe(s);
	}

	public void sendMqttMessage (String topic, String msg) throws MqttException
	{
		// Uses MqttMessage defaults, so the message is published with QoS 1 and not retained.
		mqttClient.getTopic(topic).publish(new MqttMessage(msg.getBytes()));
	}

	private void makeMqttTree ()
	{
		if (mqttTree != null)
			return;
		// A domain and subdomain such as casa and piano1 give "casa/piano1/", with the trailing
		// slash that topic names rely on.
		mqttTree = this.mqttDomain + "/" + this.mqttSubdomain + "/";
	}

	public static String getMqttTree ()
	{
		return mqttTree;
	}

	public static void main (String[] args) throws MqttException, JSONException, IOException
	{
		System.out.println("started");
		startSystem();
	}

	/**
	 * The Automa comes first because both other objects need it, and the client gets its Esecutore
	 * before that thread is started.
	 */
	private static void startSystem () throws MqttException, JSONException, IOException
	{
		Automa bot = new Automa();
		Scenari scenari = new Scenari(bot);
		Esecutore esec = new Esecutore(bot, scenari);
		scenari.startClient(esec);
		esec.start();
	}
}
