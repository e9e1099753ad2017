/*
 * Runs one of three commands chosen by the first argument. "migrate" parses a schema file and has
 * AvroUtil rewrite the Avro files matched by a glob into that schema. "merge" joins a folder's
 * .avro files into one file, then reads that file back and prints each record. "counters" writes
 * one sequence file per GROUP:NAME=VALUE argument, each keyed by a single Counters record. It then
 * runs a map-only job with CountersMapper over the folder and prints the job's total for each
 * argument.
 */
import java.io.File;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileStream;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.mapred.Counters;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.SequenceFileInputFormat;
import org.apache.hadoop.mapred.lib.NullOutputFormat;

import crush.AvroUtil;
import crush.CountersMapper;

/**
 * Calls the library as a caller would:
 *   migrate SOURCE_GLOB SCHEMA_FILE OUT_GLOB
 *   merge FOLDER MERGED_FILE
 *   counters FOLDER GROUP:NAME=VALUE...
 */
public class Example {
	public static void main(String[] args) throws Exception {
		Configuration conf = new Configuration();
		switch (args[0]) {
		case "migrate":
			// args[2] names a local file holding the schema as JSON text, parsed before any Avro
			// file is touched.
			Schema schema = new Schema.Parser().parse(new File(args[2]));
			AvroUtil.migrateAvroFileToSchema(new Path(args[1]), schema, conf, new Path(args[3]));
			break;
		case "merge":
			Path merged = new Path(args[2]);
			// A false return is reported as a folder without .avro files and ends the program with
			// status 1, before anything is read.
			if (!AvroUtil.mergeAvroFiles(new Path(args[1]), merged, conf)) {
				System.err.println("no .avro file in " + args[1]);
				System.exit(1);
			}
			// The merged file is opened through whatever file system conf resolves for its path,
			// and the reader takes the record schema from the file's own header.
			try (DataFileStream<GenericRecord> records = new DataFileStream<GenericRecord>(
					merged.getFileSystem(conf).open(merged), new GenericDatumReader<GenericRecord>())) {
				for (GenericRecord record : records) {
					System.out.println(record);
				}
			}
			break;
		case "counters":
			JobConf job = new JobConf(conf);
			Path folder = new Path(args[1]);
			// One file a record, as each task of an earlier job would write its counters.
			for (int i = 2; i < args.length; ++i) {
				// Names start at counters-2 because i starts at the first counter argument;
				// "counters out g:n=5 h:m=7" writes counters-2 holding g/n=5 and counters-3
				// holding h/m=7.
				try (SequenceFile.Writer writer = SequenceFile.createWriter(job, SequenceFile.Writer.file(new Path(folder, "counters-" + i)),
						SequenceFile.Writer.keyClass(Counters.class), SequenceFile.Writer.valueClass(NullWritable.class))) {
					Counters counters = new Counters();
					// The value is the text after the first '=', so "g:n=5" adds 5 to counter n of
					// group g; a non-numeric value throws NumberFormatException before anything is
					// appended.
					counters.incrCounter(group(args[i]), name(args[i]), Long.parseLong(args[i].substring(args[i].indexOf('=') + 1)));
					writer.append(counters, NullWritable.get());
				}
			}
			// Zero reducers and NullOutputFormat make the job write no output, so its counters are
			// the only result.
			job.setMapperClass(CountersMapper.class);
			job.setInputFormat(SequenceFileInputFormat.class);
			job.setOutputFormat(NullOutputFormat.class);
			job.setNumReduceTasks(0);
			FileInputFormat.setInputPaths(job, folder);
			Counters result = JobClient.runJob(job).getCounters();
			for (int i = 2; i < args.length; ++i) {
				// Counters for the same group and name from several files add up in the job, so
				// "g:n=5 g:n=7" prints "g n 12" twice.
				System.out.println(group(args[i]) + " " + name(args[i]) + " " + result.findCounter(group(args[i]), name(args[i])).getValue());
			}
			break;
		default:
			System.err.println("usage: migrate SOURCE_GLOB SCHEMA_FILE OUT_GLOB | merge FOLDER MERGED_FILE | counters FOLDER GROUP:NAME=VALUE...");
			System.exit(2);
		}
	}

	/**
	 * Text before the first ':'; an argument without ':' makes substring throw
	 * StringIndexOutOfBoundsException.
	 */
	private static String group(String arg) {
		return arg.substring(0, arg.indexOf(':'));
	}

	/**
	 * Text between the first ':' and the first '=', so "g:n=5" gives "n".
	 */
	private static String name(String arg) {
		return arg.substring(arg.indexOf(':') + 1, arg.indexOf('='));
	}
}
