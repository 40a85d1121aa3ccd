/*
 * Static helpers used by the state machine and the MQTT code: case-insensitive comparison, a
 * JSON-shape check, and whole-file read, overwrite and append. JSON objects can be written with a
 * line break after each comma or kept on one line.
 */
package utility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.time.temporal.Temporal;

import org.json.JSONException;
import org.json.JSONObject;

public class Helper
{
	public static boolean compareText (String s1, String s2)
	{
		// Case-insensitive, so "ON" matches "on"; a null first argument throws a
		// NullPointerException.
		return (s1.compareToIgnoreCase(s2) == 0);
	}

	public static String readBody (InputStream body)
	{
		int i;
		StringBuffer sb = new StringBuffer();
		try
		{
			// Each byte is cast to one char, so multi-byte characters come out as several chars;
			// on an I/O error the text read so far is returned.
			while ((i = body.read()) != -1)
				sb.append(Character.toString((char) i));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return sb.toString();
	}

	public static boolean checkJSON (String json)
	{
		// The brace check rejects arrays and padded text before any parsing; a null argument
		// throws, which is why setStato tests null first.
		if (!(json.startsWith("{") && json.endsWith("}")))
			return false;

		try
		{
			new JSONObject(json);
			return true;
		}
		catch (JSONException e)
		{
			return false;
		}
	}

	public static String leggiFile (String path) throws IOException
	{
		StringBuffer sb = new StringBuffer();
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new FileReader(path));
			String line;
			// Every line, including the last, gets a trailing "\n", and a missing file yields "".
			while ((line = reader.readLine()) != null)
				sb.append(line).append("\n");
		}
		catch (FileNotFoundException e)
		{
			// a missing file reads as empty
		}
		finally
		{
			if (reader != null)
				reader.close();
		}
		return sb.toString();
	}

	public static synchronized void scriviFile (String message, String path) throws IOException
	{
		// Overwrites the file. Lines are rewritten with the platform separator, and class-level
		// locking keeps two writes from interleaving.
		BufferedWriter writer = new BufferedWriter(new FileWriter(path));
		String[] values = message.split("\n");
		for (String s : values)
		{
			writer.write(s);
			writer.newLine();
		}
		writer.close();
	}

	public static synchronized void scriviFile (JSONObject obj, String path) throws IOException
	{
		String message = convertiJSON(obj);
		scriviFile(message, path);
	}

	private static String convertiJSON (JSONObject obj) throws IOException
	{
		String message = obj.toString();
		// {"a":1,"b":2} becomes {"a":1,\n"b":2}; the added whitespace lies between members, so the
		// result still parses.
		String[] rows = message.split(",");
		int contatore = 1;
		StringBuffer sb = new StringBuffer();
		for (String s : rows)
		{
			if (!(rows.length == contatore))
			{
				sb.append(s).append(",\n");
				contatore++;
			}
			else
				sb.append(s);
		}
		return sb.toString();
	}

	public static void appendiFile (String message, String path) throws IOException
	{
		// Reads the whole file, adds a line break only when it already has content, and rewrites
		// everything.
		String vecchiOggetti = Helper.leggiFile(path);
		StringBuffer nuovoMessaggio = new StringBuffer();
		if (!vecchiOggetti.isBlank())
			nuovoMessaggio.append(vecchiOggetti).append("\n");
		nuovoMessaggio.append(message);
		scriviFile(nuovoMessaggio.toString(), path);
	}

	/**
	 * With convertiPrima false, the object stays on one line, so each appended row is one line as
	 * Esecutore reads it.
	 */
	public static void appendiFile (JSONObject obj, String path, boolean convertiPrima) throws IOException
	{
		String message;
		if (convertiPrima)
			message = convertiJSON(obj);
		else
			message = obj.toString();
		appendiFile(message, path);
	}

	public static void appendiFile (JSONObject obj, String path) throws IOException
	{
		appendiFile(obj, path, true);
	}

	/**
	 * The result is negative when the second time comes before the first; Esecutore then treats
	 * the row as already past.
	 */
	public static long timeDifference (Temporal earlier, Temporal later)
	{
		// Gives later minus earlier in whole seconds. With 10:00:00 and 10:00:05 it returns 5.
		return Duration.between(earlier, later).toSeconds();
	}
}
