/*
 * Reads one XML file through XmlRecordReader for every split size from 1 byte up to the whole
 * file, with consecutive splits covering the file. It checks that the records from all splits,
 * taken in order, are exactly the four rows in file order. A record lost at a split boundary, or
 * read by two neighbouring splits, changes the list.
 */
package com.zalnezo.reader;

import static org.junit.Assert.assertEquals;

import com.zalnezo.Params;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;
import org.junit.Test;

public class XmlInputFormatTest
{
	@Test
	public void everyRecordIsReadOnceWhereverTheSplitsFall() throws Exception
	{
		// " <r<row>" holds a partial start tag running straight into a real one, the third row
		// nests another element, and the last row is empty.
		String strXml = "<rows>\n<row><column name=\"id\">1</column></row> text <r<row>2</row>\n<row>3 <b>x</b></row><row></row>\n</rows>";
		List<String> expected = Arrays.asList("<row><column name=\"id\">1</column></row>", "<row>2</row>", "<row>3 <b>x</b></row>",
				"<row></row>");
		File file = File.createTempFile("records", ".xml");
		file.deleteOnExit();
		Files.write(file.toPath(), strXml.getBytes(StandardCharsets.UTF_8));

		Configuration conf = new Configuration(false);
		conf.set(Params.XML_START_TAG_KEY, "<row>");
		conf.set(Params.XML_END_TAG_KEY, "</row>");
		TaskAttemptContextImpl context = new TaskAttemptContextImpl(conf, new TaskAttemptID());

		for (int iSplitSize = 1; iSplitSize <= strXml.length(); iSplitSize++)
		{
			List<String> records = new ArrayList<String>();
			// The last split is cut short by Math.min; for example, 10-byte splits start at 0, 10,
			// 20 and so on until the end of the file.
			for (long lStart = 0; lStart < strXml.length(); lStart += iSplitSize)
			{
				// The hosts are null because a local file needs no locality.
				FileSplit split = new FileSplit(new Path(file.toURI()), lStart, Math.min(iSplitSize, strXml.length() - lStart), null);
				RecordReader<?, ?> reader = new XmlInputFormat().createRecordReader(split, context);
				reader.initialize(split, context);
				while (reader.nextKeyValue())
					records.add(reader.getCurrentValue().toString());
				reader.close();
			}
			assertEquals("split size " + iSplitSize, expected, records);
		}
	}
}
