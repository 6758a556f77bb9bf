/*
 * Maps each input line, a single JSON object, to one HBase row. setup loads the shared column
 * list. map drops a trailing separator, parses the line with json-simple and looks up each
 * configured qualifier as a key. It then passes the found values, in column order, to
 * CommonReaderHBaseInsertRow.
 */
package com.zalnezo.reader;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class JsonReader extends CommonReader
{

    /* Enum type for reporting the custom counters (per-job) */
    public static enum Counters
    {
        /**
         * ERROR is the counter the mappers here increment, once per rejected record.
         */
        ROWS, COLS, ERROR, VALID
    }

    @SuppressWarnings("unchecked")
    public static class JsonMapper extends Mapper<LongWritable, Text, ImmutableBytesWritable, Mutation>
    {

        protected void setup(Context context) throws IOException, InterruptedException
        {
            CommonReaderInit(context.getConfiguration());
        }

        @Override
        public void map(LongWritable offset, Text line, Context context) throws IOException
        {

            JSONParser parser = new JSONParser();

            try
            {
                // every row is composed by a list of column names and values.
                ArrayList<Pair<String, String>> listRowValues = new ArrayList<Pair<String, String>>();

                int iLen = line.getLength();
                // With separator "," a line {"id":1}, loses its last character and parses as
                // {"id":1}; exactly one character is cut.
                if (line != null && iLen > 0 && line.toString().endsWith(strSep))
                {
                    // remove the trailing character
                    line.set(line.getBytes(), 0, iLen - 1);
                }

                JSONObject jsonObj = (JSONObject) parser.parse(line.toString());

                for (int i = 0; i < listColumns.size(); i++)
                {
                    String strColName = listColumns.get(i).getSecond();

                    // Keys are matched by qualifier alone; an absent key adds no pair, so if the
                    // first column's key is missing the next present value becomes the row key.
                    Object objValue = jsonObj.get(strColName);

                    if (objValue != null)
                        listRowValues.add(new Pair<String, String>(strColName, objValue.toString()));
                }

                CommonReaderHBaseInsertRow(context, listRowValues);

            }
            catch (ParseException e)
            {
                e.printStackTrace();
                // A line that is not valid JSON is counted under ERROR and writes no row.
                context.getCounter(Counters.ERROR).increment(1);
            }
        }

    }

}
