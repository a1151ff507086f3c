/*
 * Tests parsing of a load average line with five space-separated fields, of which the first three
 * are the 1, 5 and 15 minute loads. Lines with too few fields, a non-number or an extra field are
 * rejected. The last test reads the machine's own load twice.
 */
package org.meldevio.verifiercloud.global.util.system.linux.load;

import org.junit.Assert;
import org.junit.Test;
import org.meldevio.verifiercloud.global.util.system.UnexpectedFileFormatException;
import org.meldevio.verifiercloud.transportable.info.worker.LoadData;

public class LoadDataReaderTest {

  @Test
  public void testParse() throws Exception {
    LoadData load = LoadDataReader.parseLoadavg("0.50 1.25 12.00 3/123 4567");
    Assert.assertEquals(0.5f, load.getLoad1Minute(), 0f);
    Assert.assertEquals(1.25f, load.getLoad5Minutes(), 0f);
    Assert.assertEquals(12f, load.getLoad15Minutes(), 0f);
  }

  @Test
  public void testMalformedLines() throws Exception {
    // Each line breaks one rule: only three fields, a non-numeric load, six fields, or an empty
    // line.
    for (String line : new String[] {"0.50 1.25 12.00", "0.50 x 12.00 3/123 4567",
        "0.50 1.25 12.00 0.1 3/123 4567", ""}) {
      try {
        LoadDataReader.parseLoadavg(line);
        Assert.fail(line);
      } catch (UnexpectedFileFormatException expected) {
      }
    }
  }

  @Test
  public void testThisMachine() throws Exception {
    LoadDataReader reader = new LoadDataReader();
    LoadData load = reader.readLoad();
    Assert.assertTrue(load.getLoad15Minutes() >= 0);
    // Read again within four seconds, the cached value is returned.
    Assert.assertSame(load, reader.readLoad());
  }
}
