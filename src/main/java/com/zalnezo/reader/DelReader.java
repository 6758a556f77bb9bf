package com.zalnezo.reader;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

public class DelReader extends CommonReader {
	
	/**
	 * One text line per record; fields map to the configured columns by position.
	 */
	public static class DelMapper extends Mapper<LongWritable, Text, ImmutableBytesWritable, Put> 
	  {
		
		   	protected void setup(Context context) throws IOException, InterruptedException 
	        {
		   		CommonReaderInit(context.getConfiguration());
	        }
		  
	 	   @Override
	 	   public void map(LongWritable key, Text line, Context context) throws IOException 
	 	   {
	 		   // every row is composed by a list of column names and values.
	 		   ArrayList<Pair<String, String>> listRowValues = new ArrayList<Pair<String, String>>();
				
	 		   // split() treats the separator as a regex, so "|" must be given as "\\|". Trailing
	 		   // empty fields are dropped.
	 		   String[] astrValues = (line.toString()).split(strSep);

	 		   // a line with more fields than columns is counted as an error and not written
	 		   if (astrValues.length > listColumns.size())
	 		   {
	 			   context.getCounter(JsonReader.Counters.ERROR).increment(1);
	 			   return;
	 		   }
					
	 		   int i=0;
	 		   for( String strValue : astrValues)
	 		   {
	 			   listRowValues.add(new Pair<String, String>(listColumns.get(i).getSecond(),strValue));
	 			   i++;
	 		   }
	 		   
	 		   CommonReaderHBaseInsertRow(context, listRowValues);   	
	 	   }
	  }
}
