/*
 * Acts on MQTT messages for the scenari service. Broadcast and rpc requests get the Automa state
 * back. The learn and antifurto trigger inputs flip the Automa through findPossibleCommand. While
 * learn is on, output events are recorded as rows in a scenario file. A lost connection is handled
 * by rebuilding the whole system through Scenari.main, retrying for up to ten minutes before
 * exiting.
 */
package utility;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

import scenari.Automa;
import scenari.Scenari;

public class SubscribeCallback implements MqttCallback
{
	private Scenari scenari;
	private String learnTrigger;
	private String attivaScenari;
	private Esecutore esec;
	private Automa automa;

	public SubscribeCallback (Scenari scenari, String learnTrigger, String attivaScenari, Esecutore esec, Automa automa)
	{
		this.scenari = scenari;
		this.learnTrigger = learnTrigger;
		this.attivaScenari = attivaScenari;
		this.esec = esec;
		this.automa = automa;
	}

	@Override
	public void connectionLost (Throwable cause)
	{
		System.out.println("connessione persa	" + cause);
		Date oraPrecedente = new Date();
		// Measured right after oraPrecedente is taken, so it starts near zero and the loop below
		// always runs at least once.
		long diff = Math.abs(new Date().getTime() - oraPrecedente.getTime());

		// Minutes, so the limit is 60000 × 10 = 600000 ms; attempts follow each other with no
		// pause until one succeeds or that time has passed.
		int connectionRetryTime = 10;

		while (diff < 60000 * connectionRetryTime)
		{
			try
			{
				System.out.println("retrying...");
				// Each success builds a new Automa, Scenari and Esecutore and connects a new
				// client.
				Scenari.main(null);
				return;
			}
			catch (MqttException | JSONException | IOException ex)
			{
				System.out.println("non sono riusciuto");
				diff = Math.abs(new Date().getTime() - oraPrecedente.getTime());
			}
		}
		System.out.println("fuori dal while");
		if (diff >= 60000 * connectionRetryTime)
		{
			System.out.println("Tentativo di riconnessione fallito");
			System.exit(1);
		}
	}

	@Override
	public void deliveryComplete (IMqttDeliveryToken token)
	{
		System.out.println("inviato");
	}

	@Override
	public void messageArrived (String topic, MqttMessage message) throws MqttException, JSONException, IOException
	{
		System.out.println("new message: " + topic + "  " + message.toString());
		// to/all gets only the state number on the description topic, while the rpc topic gets the
		// full configuration.
		if (topic.equals("to/all"))
		{
			System.out.println("invio lo stato dell'automa");
			this.sendRequested("from/" + Scenari.getMqttTree() + "scenari/description", false);
		}
		else if (topic.equals("rpc/" + Scenari.getMqttTree() + "scenari"))
		{
			System.out.println("invio la mia configurazione");
			this.sendRequested("from/" + Scenari.getMqttTree() + "scenari", true);
		}
		else
		{
			// Parsed before the topic is dispatched, so a non-JSON payload throws here even on
			// topics that are otherwise only logged.
			JSONObject msg = new JSONObject(message.toString());
			if (topic.equals("from/" + Scenari.getMqttTree() + "gpio/" + this.learnTrigger))
			{
				System.out.println("trigger per learn	" + !automa.getAntifurto());
				// A learn trigger is ignored while antifurto is active; the getter also clears
				// unreadStatus.
				if (this.automa.getAntifurto())
					return;

				int event = msg.getInt("event");
				// Only event 1 acts; any other event number is ignored.
				switch (event)
				{
					case 1:
						this.handleEvent(event, this.learnTrigger);
						break;
				}
			}
			else if (topic.equals("from/" + Scenari.getMqttTree() + "gpio/" + this.attivaScenari))
			{
				System.out.println("trigger per antifurto	" + !automa.getLearn());
				if (this.automa.getLearn())
					return;

				int event = msg.getInt("event");
				switch (event)
				{
					case 1:
						this.handleEvent(event, this.attivaScenari);
						break;
				}
			}
			else if (topic.startsWith("from/" + Scenari.getMqttTree() + "gpio/IN"))
				System.out.println("totalmente inutile per me!");

			else if (topic.startsWith("from/" + Scenari.getMqttTree() + "gpio/OUT"))
			{
				if (message.toString().contains("event"))
				{
					System.out.println("se learn==true, salvo questo event!");
					System.out.println(this.automa.getLearn() + "	" + msg.toString());
				}
				if (this.automa.getLearn() && message.toString().contains("event"))
				{
					// The first recorded event of a session creates the file name; the learn-on
					// request inside handleLearn changes nothing because state is already 1.
					if (this.scenarioName == null)
						this.handleLearn(true);
					int comando = msg.getInt("event");
					// fixed offset of the light name inside the topic
					this.handleLearnData(topic.substring(23), comando);
				}
				return;
			}
			else
				System.out.println("Impossibile");
		}
	}

	private void handleEvent (int event, String tipoRegola) throws JSONException, MqttException
	{
		// Compares references: the learn path passes the learnTrigger field itself, so it maps to
		// "learn", and the other path maps to "antifurto".
		String tipo = (tipoRegola == this.learnTrigger) ? "learn" : "antifurto";
		String ris = this.automa.findPossibleCommand(tipo);
		// null means no row of scenari.json matches the current state, so the trigger does
		// nothing.
		if (ris == null)
			return;

		System.out.println("handling event: " + tipo + "	" + ris);
		// JSONObject.toString writes {"learn":"on"} with no spaces, which is the shape setStato's
		// text checks need.
		JSONObject obj = new JSONObject().put(tipo, ris);
		this.automa.setStato(obj.toString());
		System.out.println("stato	" + this.automa.getStato());

		// For learn, the repeated state request is a no-op; the call only opens or closes the
		// scenario file name.
		if (Helper.compareText(tipo, "learn"))
			this.handleLearn(Helper.compareText(ris, "on"));
	}

	private String scenarioName = null;

	private void handleLearn (boolean settaOn)
	{
		System.out.println("handleLearn " + settaOn + " ; " + this.automa.getLearn());
		this.automa.setStato("{\"learn\":" + ((settaOn) ? "\"on\"" : "\"off\"") + "}");
		System.out.println("	" + this.automa.getLearn());
		if (this.automa.getLearn())
		{
			if (scenarioName == null)
				scenarioName = "scenario-" + LocalDateTime.now().toString().replace(':', '-') + ".json";
		}
		else
			this.scenarioName = null;
	}

	private void handleLearnData (String luce, int comandoDaExecutore) throws MqttException, IOException, JSONException
	{
		JSONObject obj = new JSONObject();
		// HH-mm-ss gives three dash-separated fields, which Esecutore splits back into hour,
		// minute and second.
		obj.put("tempo", LocalTime.now().format(DateTimeFormatter.ofPattern("HH-mm-ss")));
		obj.put("luce", luce);
		obj.put("cmd", comandoDaExecutore);

		// Appended unconverted, so each row stays on its own line, and Esecutore parses the file
		// line by line.
		Helper.appendiFile(obj, "./db-scenari/" + scenarioName, false);
	}

	private void sendRequested (String topic, boolean completo) throws MqttException, JSONException
	{
		JSONObject msg = new JSONObject();
		// The getters also clear unreadStatus, so answering a request counts as reading the
		// change.
		msg.put("stato", this.automa.getStato());
		if (completo)
		{
			msg.put("learn", this.automa.getLearn());
			msg.put("antifurto", this.automa.getAntifurto());
			msg.put("learn-trigger", this.learnTrigger);
			msg.put("attiva-scenari", this.attivaScenari);
		}
		this.scenari.sendMqttMessage(topic, msg.toString());
	}
}
