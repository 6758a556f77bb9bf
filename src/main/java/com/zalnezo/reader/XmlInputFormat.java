package com.zalnezo.reader;

import com.zalnezo.Params;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

/**
 * Hands each record from the start tag to the end tag, both included, to XmlReader.XmlMapper as one
 * Text value keyed by its offset in the file. The tags are read from the job configuration under
 * Params.XML_START_TAG_KEY and Params.XML_END_TAG_KEY; text outside records is skipped.
 */
public class XmlInputFormat extends FileInputFormat<LongWritable, Text>
{
    @Override
    public RecordReader<LongWritable, Text> createRecordReader(InputSplit split, TaskAttemptContext context)
    {
        return new XmlRecordReader();
    }

    /**
     * A record belongs to the split in which its start tag begins: it is read to its end tag even
     * past the split's end, and a start tag found at or after the split's end is left to the next
     * split.
     */
    public static class XmlRecordReader extends RecordReader<LongWritable, Text>
    {
        private byte[] abStartTag;
        private byte[] abEndTag;
        private long lStart;
        private long lEnd;
        private long lPos;
        private FSDataInputStream fsin;
        private DataOutputBuffer buffer = new DataOutputBuffer();
        private LongWritable currentKey = new LongWritable();
        private Text currentValue = new Text();

        @Override
        public void initialize(InputSplit split, TaskAttemptContext context) throws IOException
        {
            Configuration conf = context.getConfiguration();
            FileSplit fileSplit = (FileSplit) split;

            abStartTag = conf.get(Params.XML_START_TAG_KEY).getBytes(StandardCharsets.UTF_8);
            abEndTag = conf.get(Params.XML_END_TAG_KEY).getBytes(StandardCharsets.UTF_8);

            lStart = fileSplit.getStart();
            lEnd = lStart + fileSplit.getLength();
            lPos = lStart;

            fsin = fileSplit.getPath().getFileSystem(conf).open(fileSplit.getPath());
            fsin.seek(lStart);
        }

        @Override
        public boolean nextKeyValue() throws IOException
        {
            buffer.reset();

            if (XmlRecordReaderReadUntil(abStartTag, false))
            {
                long lRecordStart = lPos - abStartTag.length;
                buffer.write(abStartTag);

                if (XmlRecordReaderReadUntil(abEndTag, true))
                {
                    currentKey.set(lRecordStart);
                    currentValue.set(buffer.getData(), 0, buffer.getLength());
                    return true;
                }
            }

            return false;
        }

        /**
         * Reads up to and including the tag, copying the bytes read into the buffer when boWithinRecord
         * is set. Outside a record the search stops at the split's end unless a tag has begun before it.
         */
        private boolean XmlRecordReaderReadUntil(byte[] abTag, boolean boWithinRecord) throws IOException
        {
            int iMatched = 0;

            while (boWithinRecord || iMatched > 0 || lPos < lEnd)
            {
                int b = fsin.read();

                /* end of file */
                if (b == -1)
                    return false;

                lPos++;

                if (boWithinRecord)
                    buffer.write(b);

                if (b == abTag[iMatched])
                {
                    iMatched++;
                    if (iMatched == abTag.length)
                        return true;
                }
                // a tag may begin again on this byte, unless it lies past the split's end
                else if (b == abTag[0] && (boWithinRecord || lPos <= lEnd))
                    iMatched = 1;
                else
                    iMatched = 0;
            }

            return false;
        }

        @Override
        public LongWritable getCurrentKey()
        {
            return currentKey;
        }

        @Override
        public Text getCurrentValue()
        {
            return currentValue;
        }

        @Override
        public float getProgress()
        {
            if (lEnd == lStart)
                return 1.0f;

            return Math.min(1.0f, (lPos - lStart) / (float) (lEnd - lStart));
        }

        @Override
        public void close() throws IOException
        {
            if (fsin != null)
                fsin.close();
        }
    }
}
