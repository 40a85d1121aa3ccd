/*
 * Checks that Helper.checkJSON accepts a bare JSON object and rejects leading whitespace, an
 * array, or malformed JSON.
 */
package test;

import org.junit.Assert;
import org.junit.Test;

import utility.Helper;

public class HelperTest
{
	@Test
	public void checkJSONRifiuta ()
	{
		Assert.assertTrue(Helper.checkJSON("{\"learn\":\"on\"}"));
		Assert.assertFalse(Helper.checkJSON(" {\"learn\":\"on\"}"));
		Assert.assertFalse(Helper.checkJSON("[{\"learn\":\"on\"}]"));
		Assert.assertFalse(Helper.checkJSON("{\"learn\":}"));
	}
}
