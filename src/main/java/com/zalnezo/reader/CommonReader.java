/*
 * Holds shared state and helpers for the three mappers. CommonReaderInit is called from each
 * mapper's setup; it reads the separator and parses the columns option into a static list of
 * (family, qualifier) pairs, which the map methods then read. Because these fields are static,
 * they are shared by every mapper in the same JVM. CommonReaderHBaseInsertRow turns one record's
 * (column, value) pairs into a Put written to the context.
 */
package com.zalnezo.reader;

import com.zalnezo.Params;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.mapreduce.Mapper;

public class CommonReader 
{
	/* protected attributes */
	protected static String strSep = "";
	protected static Boolean boReady = false;
	protected static ArrayList<Pair<String, String>> listColumns = new ArrayList<Pair<String, String>>();
	
	protected static void CommonReaderInit(Configuration conf)
	{
		strSep = conf.get(Params.SEPARATOR_OPT);
		// each map task of the JVM starts from the configured columns once
		listColumns.clear();
		if (CommonReaderCreateColumnList(conf.get(Params.COLUMNS_OPT)) == false)
			throw new IllegalArgumentException("Invalid columns definition: " + conf.get(Params.COLUMNS_OPT));
		boReady = true;
	}
	
	protected static boolean CommonReaderCreateColumnList(String strColumns)
	{
		boolean boReturn = true;
		
		// Columns come as comma-separated family:qualifier entries, e.g. "cf:id,cf:name" gives
		// (cf,id) and (cf,name), and the first one stands for the row key. An entry without a
		// colon fails the whole list, and init then throws.
		String[] astrListColumnsTemp = strColumns.split(",");
		
		if (astrListColumnsTemp.length > 0)
		{
			for( String currCol : astrListColumnsTemp )
			{						
				boReturn = CommonReaderProcessColumn(currCol);
				
				/* break in case of error */
				if (boReturn == false)
					break;
			}
		}
		else
			boReturn = false;
			
		return boReturn;
	}
	
	private static boolean CommonReaderProcessColumn(String strColumnName)
	{
		boolean boReturn = true;
		
		byte[][] abTempColCF = KeyValue.parseColumn(Bytes.toBytes(strColumnName));
		
	    if (abTempColCF.length > 1)
		{
			// use Pair construct to set the Column Family and Qualifier
			Pair<String, String> pairCFCol = new Pair<String, String>(Bytes.toString(abTempColCF[0]), Bytes.toString(abTempColCF[1]));
						
			// add column to the internal list
			boReturn = listColumns.add(pairCFCol);
		}
		else
			boReturn = false;
			
		return boReturn;
	}
	
	protected static boolean CommonReaderHBaseInsertRow(Mapper.Context context, ArrayList<Pair<String, String>> listRowValues) throws IOException
	{
		// A record with fewer than two pairs, or a null list from a failed parse, writes nothing;
		// the value of the first pair is the row key.
		if ((listRowValues != null) && (listRowValues.size() > 1))
		{
			// every INSERTED row is composed by a list of column names and values.
			Put put;

			byte[] rowKey = Bytes.toBytes(listRowValues.get(0).getSecond());
			put = new Put(rowKey);
			
			boolean boFirst = true;
			for(Pair<String, String> pairCFCol : listColumns)
			{
				// skip the first one, it is the row key column
				if (boFirst == true)
				{
					boFirst = false;
					continue;
				}
			
				// Each remaining configured column takes the value of the first pair whose name
				// equals its qualifier; a column with no matching pair gets no cell.
				for (Pair<String, String> pairColValue : listRowValues)
				{
					try
					{
						if (pairColValue.getFirst().equals(pairCFCol.getSecond()))
						{
							put.add(Bytes.toBytes(pairCFCol.getFirst()), Bytes.toBytes(pairCFCol.getSecond()), Bytes.toBytes(pairColValue.getSecond()));
							break;
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			
			try 
			{
				context.write(new ImmutableBytesWritable(rowKey), put);
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
		}

		// The result is true whether or not a row was written.
		return true;
	}

}
