package test;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Assert;
import org.junit.Test;

/**
 * In a class of its own: the system that connectionLost starts stays in this JVM.
 */
public class RiconnessioneTest extends Sistema
{
	@Test
	public void ripartePersaLaConnessione () throws Exception
	{
		// The broker drops a client when another connects with its id.
		MqttClient intruso = new MqttClient(brokerUrl, scenari.mqttClient.getClientId(), new MemoryPersistence());
		intruso.connect();
		String risposta = null;
		for (int i = 0; i < 20 && risposta == null; i++)
		{
			pubblica("to/all", "{}");
			risposta = prossimo(1);
		}
		intruso.disconnect();
		Assert.assertFalse(scenari.mqttClient.isConnected());
		Assert.assertEquals("from/" + tree + "scenari/description {\"stato\":0}", risposta);
	}
}
