/*
 * Starts a ZooKeeper and a single region server HBase inside the test JVM once for the class, and
 * writes an hbase-site.xml carrying only the ZooKeeper host and port. Each test creates its own
 * table and writes input files into the shared temporary directory. It then runs
 * HBaseMapReduce.main in a child java process whose class path starts with that file's directory,
 * and scans the table into a sorted string. The static dir and connection are shared by every test
 * and are valid only between startHBase and stopHBase. Each table name is used once, since tables
 * outlive a test.
 */
package com.zalnezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.LocalHBaseCluster;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.MiniZooKeeperCluster;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs HBaseMapReduce.main in a child JVM against an HBase started in this JVM, then reads the
 * table back. The child finds the HBase through an hbase-site.xml put first on its class path.
 */
public class HBaseMapReduceTest
{
	/**
	 * Passed as --columns to every load; the expected scans hold no cf:id cell, because the first
	 * field becomes the row key instead.
	 */
	private static final String COLUMNS = "cf:id,cf:name,cf:age";

	private static File dir;
	private static MiniZooKeeperCluster zooKeeper;
	private static LocalHBaseCluster hbase;
	private static Connection connection;

	@BeforeClass
	public static void startHBase() throws Exception
	{
		// Holds the ZooKeeper data, the HBase root, the conf directory, the input files and the
		// child's output files, and is deleted in stopHBase.
		dir = Files.createTempDirectory("hbasemapreduce").toFile();
		Configuration conf = HBaseConfiguration.create();
		zooKeeper = new MiniZooKeeperCluster(conf);
		// startup returns the client port it bound, and both the local configuration and the
		// child's hbase-site.xml must use that port.
		int iPort = zooKeeper.startup(new File(dir, "zk"));
		conf.set("hbase.zookeeper.quorum", "localhost");
		conf.setInt("hbase.zookeeper.property.clientPort", iPort);
		conf.set("hbase.rootdir", new File(dir, "hbase").toURI().toString());
		// Port 0 lets the master and region server pick free ports, and -1 turns off their web
		// UIs, so fixed ports already in use cannot stop the cluster.
		conf.setInt("hbase.master.port", 0);
		conf.setInt("hbase.master.info.port", -1);
		conf.setInt("hbase.regionserver.port", 0);
		conf.setInt("hbase.regionserver.info.port", -1);
		hbase = new LocalHBaseCluster(conf, 1);
		hbase.startup();
		connection = ConnectionFactory.createConnection(conf);

		// Built without defaults, so the written file carries just these two keys and leaves
		// everything else to the child's own configuration.
		Configuration site = new Configuration(false);
		site.set("hbase.zookeeper.quorum", "localhost");
		site.setInt("hbase.zookeeper.property.clientPort", iPort);
		new File(dir, "conf").mkdir();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "conf/hbase-site.xml")))
		{
			site.writeXml(out);
		}
	}

	@AfterClass
	public static void stopHBase() throws Exception
	{
		// Shut down in reverse order of startup; join waits for the HBase threads to end before
		// ZooKeeper, which they talk to, goes down.
		connection.close();
		hbase.shutdown();
		hbase.join();
		zooKeeper.shutdown();
		FileUtil.fullyDelete(dir);
	}

	/**
	 * The separator argument reaches the child as a backslash followed by a bar, since
	 * ProcessBuilder passes arguments with no shell in between.
	 */
	@Test
	public void delLinesBecomeRowsKeyedByTheirFirstField() throws Exception
	{
		// a short line leaves its last columns out; a line with only the key or too many fields writes no row
		assertEquals("{1={cf:age=30, cf:name=Ann}, 2={cf:name=Bob}, 3={cf:age=41, cf:name=Cid}}",
				load("del", write("people.csv", "1|Ann|30\n2|Bob\n3|Cid|41\n9\n8|Dan|50|x\n"), "DEL", "\\|"));
	}

	@Test
	public void jsonObjectsBecomeRowsWithTheirValuesAsStrings() throws Exception
	{
		// Key order does not matter, as Bob's object names name before id. The trailing comma
		// after Bob's object still yields a row, the number 41 is stored as the string "41", and
		// the unlisted key other is dropped.
		String strJson = "{\"id\":\"a\",\"name\":\"Ann\",\"age\":30}\n{\"name\":\"Bob\",\"id\":\"b\"},\n{\"id\":\"c\",\"age\":41,\"other\":1}\n";
		assertEquals("{a={cf:age=30, cf:name=Ann}, b={cf:name=Bob}, c={cf:age=41}}", load("json", write("people.json", strJson), "json", ","));
	}

	@Test
	public void xmlRecordsBecomeRows() throws Exception
	{
		// Row b keeps its empty name as an empty cell and writes no age for the column marked
		// null. Row c closes its age column with </age> and writes no row, yet load still requires
		// the job to succeed.
		String strXml = "<rows>\n<row><column name=\"id\">a</column><column name=\"name\">Ann</column><column name=\"age\">30</column></row>\n"
				+ "<row>\n <column name=\"id\">b</column>\n <column name=\"name\"></column>\n <column name=\"age\" null=\"true\"/>\n</row>\n"
				+ "<row><column name=\"id\">c</column><column name=\"name\">Cid</column><column name=\"age\">41</age></row>\n</rows>\n";
		assertEquals("{a={cf:age=30, cf:name=Ann}, b={cf:name=}}", load("xml", write("people.xml", strXml), "XML", "row"));
	}

	@Test
	public void everyInputFileGetsTheSameCells() throws Exception
	{
		// --inputfile takes both paths joined by a comma, and the rows from each file land in the
		// same table.
		String strFiles = write("one.csv", "1,Ann,30\n") + "," + write("other.csv", "2,Bob,41\n");
		assertEquals("{1={cf:age=30, cf:name=Ann}, 2={cf:age=41, cf:name=Bob}}", load("two", strFiles, "DEL", ","));
	}

	@Test
	public void missingArgumentsStopBeforeAnyJob() throws Exception
	{
		String strFile = write("args.csv", "1,Ann,30\n");

		// Without --separator the child exits with 255 and prints the usage text to standard error
		// before any job starts.
		Run result = run("--inputfile", strFile, "--inputtype", "DEL", "--tablename", "del", "--columns", COLUMNS);
		assertEquals(255, result.iExit);
		assertTrue(result.strErr.contains("Usage: HBaseMapReduce"));
		assertFalse(result.strOut.contains("START JOB"));

		// With --columns as the last argument and no value, the message goes to standard output
		// along with the termination line.
		result = run("--inputfile", strFile, "--inputtype", "DEL", "--separator", ",", "--tablename", "del", "--columns");
		assertEquals(255, result.iExit);
		assertTrue(result.strOut.contains("Missing argument for option: columns"));
		assertTrue(result.strOut.contains("JOB TERMINATED WITH ERRORS"));
		assertFalse(result.strOut.contains("START JOB"));
	}

	/**
	 * The exit code and the full standard output and error of one child run.
	 */
	private static class Run
	{
		int iExit;
		String strOut;
		String strErr;
	}

	private static Run run(String... args) throws IOException, InterruptedException
	{
		// The conf directory comes before the test class path, so the child's HBase client loads
		// the hbase-site.xml written in startHBase and reaches this JVM's ZooKeeper.
		List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", new File(dir, "conf") + File.pathSeparator + System.getProperty("java.class.path"), HBaseMapReduce.class.getName()));
		command.addAll(Arrays.asList(args));
		File out = new File(dir, "out.txt");
		File err = new File(dir, "err.txt");
		// Every run writes to the same out.txt and err.txt, replacing the previous run's output.
		// The files are read only after waitFor returns, once the child has ended.
		Process process = new ProcessBuilder(command).directory(dir).redirectOutput(out).redirectError(err).start();

		Run result = new Run();
		result.iExit = process.waitFor();
		result.strOut = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		result.strErr = new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8);
		return result;
	}

	/**
	 * Returns the file's path in the form passed to --inputfile.
	 */
	private static String write(String strName, String strContent) throws IOException
	{
		File file = new File(dir, strName);
		Files.write(file.toPath(), strContent.getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	/** Creates the table, loads the files into it through main and returns its cells. */
	private static String load(String strTable, String strFiles, String strType, String strSeparator) throws Exception
	{
		try (Admin admin = connection.getAdmin())
		{
			// The table needs family cf because every name in COLUMNS belongs to it; createTable
			// fails if a test reuses a table name.
			admin.createTable(new HTableDescriptor(TableName.valueOf(strTable)).addFamily(new HColumnDescriptor("cf")));
		}
		Run result = run("--inputfile", strFiles, "--inputtype", strType, "--separator", strSeparator, "--tablename", strTable,
				"--columns", COLUMNS);

		// The child's standard error becomes the assertion message, so a failed job shows its own
		// output.
		assertEquals(result.strErr, 0, result.iExit);
		assertTrue(result.strOut.contains("JOB SUCCESSFULLY TERMINATED"));
		return scan(strTable);
	}

	/** The table as row -> family:qualifier -> value, both sorted. */
	private static String scan(String strTable) throws IOException
	{
		// TreeMaps sort the rows and the cells, so equal tables always give the same string, for
		// example {1={cf:age=30, cf:name=Ann}}.
		Map<String, Map<String, String>> rows = new TreeMap<String, Map<String, String>>();
		try (ResultScanner scanner = connection.getTable(TableName.valueOf(strTable)).getScanner(new Scan()))
		{
			for (Result row : scanner)
			{
				Map<String, String> cells = new TreeMap<String, String>();
				for (Cell cell : row.rawCells())
					cells.put(Bytes.toString(CellUtil.cloneFamily(cell)) + ":" + Bytes.toString(CellUtil.cloneQualifier(cell)),
							Bytes.toString(CellUtil.cloneValue(cell)));
				rows.put(Bytes.toString(row.getRow()), cells);
			}
		}
		return rows.toString();
	}
}
