/*
 * Loads delimited, XML or JSON text into an HBase table with a map-only Hadoop job. main parses
 * five command-line options, copies each into the job Configuration, and stops with usage text
 * unless all five are present. HBaseMapReduceConfigureJob then builds the Job from that
 * Configuration, picking the input format and mapper by input type. main waits for the job and
 * exits with 0 on success, or -1 on failure or a bad command line.
 */
package com.zalnezo;

import com.zalnezo.reader.DelReader;
import com.zalnezo.reader.JsonReader;
import com.zalnezo.reader.XmlInputFormat;
import com.zalnezo.reader.XmlReader;

import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;

public class HBaseMapReduce {

	public static void main(String[] args) throws Exception 
	{
		int argsNum = 0;
		int iRc = 0;
		Configuration conf = HBaseConfiguration.create();
		
		// OptionBuilder keeps static settings that create() applies and then resets, so each
		// hasArg() call must come directly before the create() of the option it belongs to; every
		// option here takes one value.
		OptionBuilder.hasArg();
		Option optInputFile = OptionBuilder.create(Params.INPUT_FILE_OPT);
		OptionBuilder.hasArg();
		Option optInputType = OptionBuilder.create(Params.INPUT_TYPE_OPT);
		OptionBuilder.hasArg();
		Option optSeparator = OptionBuilder.create(Params.SEPARATOR_OPT);
		OptionBuilder.hasArg();
		Option optTable = OptionBuilder.create(Params.TABLENAME_OPT);
		OptionBuilder.hasArg();
		Option optColumnsDef = OptionBuilder.create(Params.COLUMNS_OPT);
		
		Options options= new Options();
		CommandLineParser parser = new GnuParser();
			options.addOption(optInputFile);
			options.addOption(optInputType);
			options.addOption(optSeparator);
			options.addOption(optTable);
			options.addOption(optColumnsDef);
			
		try 
		{
			CommandLine commandLine = parser.parse( options, args);
            
			if (commandLine.hasOption(Params.INPUT_FILE_OPT)) 
            {
    			conf.set(Params.INPUT_FILE_OPT, commandLine.getOptionValue(Params.INPUT_FILE_OPT));
    			argsNum++;
    		}
			if (commandLine.hasOption(Params.INPUT_TYPE_OPT)) 
            {
    			conf.set(Params.INPUT_TYPE_OPT, commandLine.getOptionValue(Params.INPUT_TYPE_OPT));
    			argsNum++;
    		}
    		if (commandLine.hasOption(Params.SEPARATOR_OPT)) 
    		{
    			conf.set(Params.SEPARATOR_OPT, commandLine.getOptionValue(Params.SEPARATOR_OPT));
    			argsNum++;
    		}
    		if (commandLine.hasOption(Params.TABLENAME_OPT)) 
    		{
    			conf.set(Params.TABLENAME_OPT, commandLine.getOptionValue(Params.TABLENAME_OPT));
    			argsNum++;
    		}
    		if (commandLine.hasOption(Params.COLUMNS_OPT)) 
    		{
    			conf.set(Params.COLUMNS_OPT, commandLine.getOptionValue(Params.COLUMNS_OPT));
    			argsNum++;
    		}
    		
    		// Each of the five options adds one to argsNum only when present, so leaving out any
    		// of them, the separator included, ends the run here with status -1 before a job is
    		// built.
    		if (argsNum != 5)
    		{
    			System.err.println("Error in the arguments specification !");
    			System.err.println("Usage: HBaseMapReduce --inputfile \"input\" --inputtype DEL|XML|JSON --tablename \"tablename\" --columns \"columns_definition\" --separator \"row_separator\"");          
    			System.exit(-1);
    		}	
    		
    		Job job = HBaseMapReduceConfigureJob(conf, commandLine);
    		
			System.out.println("START JOB...");
    		if (job.waitForCompletion(true))
    			iRc = 0;	
    		else
    			iRc = -1;
		}
		catch( ParseException exception )  
        {
			iRc = -1;
            System.out.println( exception.getMessage() );
        }

		if (iRc == 0)
			System.out.println("JOB SUCCESSFULLY TERMINATED");
		else
			System.out.println("JOB TERMINATED WITH ERRORS");
				
	    System.exit(iRc);
	}
	
	public static Job HBaseMapReduceConfigureJob(Configuration conf, CommandLine cmdLine) throws IOException
	{
		String strInputType = cmdLine.getOptionValue(Params.INPUT_TYPE_OPT);
		String strTableName = cmdLine.getOptionValue(Params.TABLENAME_OPT);
		// Several inputs can be given in one comma-separated value, e.g. "a.del,b.del" adds two
		// input paths.
		String[] aInputPath = cmdLine.getOptionValue(Params.INPUT_FILE_OPT).split(",");
		
		if (strInputType.equalsIgnoreCase(Params.XML_FORMAT) == true)
		{
			// For XML the separator names the record element: separator "row" stores "<row>" and
			// "</row>" under the start and end tag keys, which must be in conf before the Job is
			// created from it.
			conf.set(Params.XML_START_TAG_KEY, new StringBuilder("<").append(cmdLine.getOptionValue(Params.SEPARATOR_OPT)).append(">").toString());
            conf.set(Params.XML_END_TAG_KEY, new StringBuilder("</").append(cmdLine.getOptionValue(Params.SEPARATOR_OPT)).append(">").toString());
        }

		Job job = new Job(conf, "HBaseMapReduce_Loader");
		  
		job.setJarByClass(HBaseMapReduce.class);
		  
		// add input path
		for (String currPath : aInputPath)
			FileInputFormat.addInputPath(job, new Path(currPath));

		// Type names match case-insensitively; a type other than DEL, XML or JSON leaves the input
		// format and mapper at the Job defaults.
		if (strInputType.equalsIgnoreCase(Params.DEL_FORMAT) == true) 
		{
			job.setInputFormatClass(TextInputFormat.class);
			job.setMapperClass(DelReader.DelMapper.class);
        }
        else if (strInputType.equalsIgnoreCase(Params.XML_FORMAT) == true) 
        {
            job.setInputFormatClass(XmlInputFormat.class);
            job.setMapperClass(XmlReader.XmlMapper.class);
        }
		else if (strInputType.equalsIgnoreCase(Params.JSON_FORMAT) == true) 
		{
			job.setInputFormatClass(TextInputFormat.class);
			job.setMapperClass(JsonReader.JsonMapper.class);
	    }
	
		// With a null reducer class this only sets up table output for strTableName; since reduce
		// tasks are then set to zero, the Puts emitted by the mappers go straight to the table.
		TableMapReduceUtil.initTableReducerJob(strTableName, null, job);
		job.setNumReduceTasks(0);
	
		// A map task that fails is not retried, so one failed task fails the whole job.
		job.setMaxMapAttempts(1);

		return job;
	}
}
