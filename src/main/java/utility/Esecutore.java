package utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.time.DateTimeException;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.json.JSONException;
import org.json.JSONObject;

import scenari.Automa;
import scenari.Scenari;

public class Esecutore extends Thread
{
	private Automa automa;
	private Scenari scenari;

	public Esecutore (Automa automa, Scenari scenari)
	{
		this.automa = automa;
		this.scenari = scenari;
	}

	private boolean isDonePublishing = false;
	private int retryNum = 0, numeroFile = 0;

	@Override
	public void run ()
	{
		try
		{
			while (true)
			{
				LocalTime now = LocalTime.now();
				// read once: getAntifurto() resets the flag
				boolean unreadStatus = this.automa.unreadStatus;
				// A cycle is skipped while antifurto is on and either the status has just changed
				// or the current file has finished.
				if ((unreadStatus && this.automa.getAntifurto())
						|| (!unreadStatus && this.automa.getAntifurto() && this.isDonePublishing))
					continue;

				FileReader fReader = this.randomFileScenari();
				if (fReader == null)
					continue;
				BufferedReader reader = new BufferedReader(fReader);
				String line = reader.readLine();
				while (line != null && line.isBlank())
					line = reader.readLine();
				boolean somethingToRead = false;
				LocalTime previous = LocalTime.now();

				while (line != null && (!this.isDonePublishing || now.isBefore(previous)))
				{
					now = LocalTime.now();
					try
					{
						JSONObject obj = new JSONObject(line);

						// tempo is written as HH-mm-ss, so 14-05-30 becomes 14:05:30.
						String[] arr = obj.getString("tempo").split("-");
						if (arr.length != 3)
							continue;

						previous = LocalTime.of(Integer.valueOf(arr[0]), Integer.valueOf(arr[1]), Integer.valueOf(arr[2]));
						LocalTime postBreakpoint = LocalTime.now();
						// With now at 14:05:00 and tempo at 14:05:30 the delay is 30000 ms. Lines
						// whose time has already passed are not sent.
						long delay = Helper.timeDifference(postBreakpoint, previous) * 1000L;
						if (delay > 0)
						{
							// The delay is in whole seconds and is slept in full, so a row goes out less than a
							// second ahead of its time and is not sent again when the file is read again.
							Thread.sleep(delay);

							somethingToRead = true;
							String luce = obj.getString("luce");
							String cmd = String.valueOf(obj.getInt("cmd"));
							String topic = "to/" + Scenari.getMqttTree() + "gpio/" + luce;
							// The key cmd goes out unquoted.
							scenari.sendMqttMessage(topic, "{cmd:" + cmd + "}");
						}
					}
					catch (InterruptedException | MqttException e)
					{
						e.printStackTrace();
					}
					catch (JSONException | NumberFormatException | DateTimeException e)
					{
						// A line that is not a row is skipped quietly, like one whose tempo has no three parts.
						// The file is read again at every cycle, so printing it would flood the output.
					}
					finally
					{
						// The next line is read however this one ended, continue included.
						line = reader.readLine();
						while (line != null && line.isBlank())
							line = reader.readLine();

						if (line == null)
							this.isDonePublishing = true;
					}
				}
				reader.close();
				fReader.close();

				this.retryNum++;
				// Stays true only if this file sent something and fewer files have been played
				// than exist.
				this.isDonePublishing = (somethingToRead && retryNum < this.numeroFile);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private ArrayList<File> filesRead = new ArrayList<File>();

	private FileReader randomFileScenari () throws IOException
	{
		File folder = new File("./db-scenari/");
		// A missing folder reads as an empty one.
		ArrayList<File> files = new ArrayList<File>(Arrays.asList(Objects.requireNonNullElse(folder.listFiles(), new File[0])));

		ArrayList<File> jsonFiles = new ArrayList<File>();
		for (File f : files)
		{
			if (f.toString().endsWith(".json"))
				jsonFiles.add(f);
		}
		this.numeroFile = jsonFiles.size();

		if (this.numeroFile == 0)
			return null;
		// Once every file has been played, the round starts again.
		if (this.filesRead.containsAll(jsonFiles))
			this.filesRead.clear();
		// A single file is returned every time, whether or not it has been read before.
		if (this.numeroFile == 1)
		{
			File f = jsonFiles.get(0);
			this.filesRead.add(f);
			return new FileReader(f);
		}

		File scenario = null;
		do
		{
			// Math.random() lies in [0,1), so the index lies in 0..n-1. For example, 0.7 with 3
			// files truncates to 2.
			int random = (int) (Math.random() * this.numeroFile);
			scenario = jsonFiles.get(random);
		}
		while (scenario == null || this.filesRead.contains(scenario));

		this.filesRead.add(scenario);
		return new FileReader(scenario);
	}
}
