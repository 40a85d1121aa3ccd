package test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import org.json.JSONObject;
import org.junit.Assert;
import org.junit.Assume;
import org.junit.Test;

import utility.Helper;

/**
 * Playback of a scenario written as SubscribeCallback.handleLearnData records it.
 */
public class EsecutoreTest extends Sistema
{
	@Test
	public void riproduceLeRigheAVenire () throws Exception
	{
		LocalTime ora = LocalTime.now();
		// the rows must not cross midnight
		Assume.assumeTrue(ora.isAfter(LocalTime.of(0, 2)) && ora.isBefore(LocalTime.of(23, 59, 40)));
		File scrittura = new File("./db-scenari/scenario-test.tmp"), altro = new File("./db-scenari/scenario-test-2.tmp");
		// lines that are not rows are skipped
		Files.writeString(scrittura.toPath(), "x\n{\"tempo\":\"12:00:00\",\"luce\":\"OUT3\",\"cmd\":1}\n"
				+ "{\"tempo\":\"1a-00-00\",\"luce\":\"OUT3\",\"cmd\":1}");
		riga(scrittura, ora.minusMinutes(1), "OUT3", 1);
		riga(scrittura, ora.plusSeconds(4), "OUT1", 1);
		// one second later, and sent once
		riga(scrittura, ora.plusSeconds(5), "OUT2", 0);
		sposta(scrittura);
		riga(altro, ora.minusMinutes(1), "OUT3", 1);
		sposta(altro);

		esecutore.start();
		Assert.assertEquals("to/" + tree + "gpio/OUT1 {cmd:1}", prossimo(9));
		Assert.assertEquals("to/" + tree + "gpio/OUT2 {cmd:0}", prossimo(4));
		Assert.assertNull(prossimo(2));

		// both files have been played, and a row added to one of them is played still
		riga(altro, LocalTime.now().plusSeconds(3), "OUT4", 1);
		sposta(altro);
		Assert.assertEquals("to/" + tree + "gpio/OUT4 {cmd:1}", prossimo(5));
	}

	/**
	 * Moves a .tmp file into place as .json whole, so that playback never reads it half written.
	 */
	private static void sposta (File scrittura) throws Exception
	{
		Files.move(scrittura.toPath(), new File(scrittura.getPath().replace(".tmp", ".json")).toPath(),
				StandardCopyOption.ATOMIC_MOVE);
	}

	private static void riga (File file, LocalTime tempo, String luce, int cmd) throws Exception
	{
		JSONObject obj = new JSONObject();
		obj.put("tempo", tempo.format(DateTimeFormatter.ofPattern("HH-mm-ss")));
		obj.put("luce", luce);
		obj.put("cmd", cmd);
		Helper.appendiFile(obj, file.getPath(), false);
	}
}
