/*
 * Checks that a map-only job with CountersMapper, run over sequence files whose keys are Counters
 * and whose values are NullWritable, ends with job counters equal to the sums of all stored
 * counters. The write helper stores one Counters record per value, and the test runs the job
 * locally and reads the totals from the finished job.
 */
package crush;

import static org.junit.Assert.assertEquals;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.mapred.Counters;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.SequenceFileInputFormat;
import org.apache.hadoop.mapred.lib.NullOutputFormat;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CountersMapperTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void jobCountersAreTheSumsOfTheStoredCounters() throws Exception {
		JobConf job = new JobConf();
		Path in = new Path(tmp.getRoot().toString());
		// Every record of a file holds the same groups: Hadoop reuses one key a file.
		write(job, new Path(in, "a"), 1, 2);
		// File a stores g/n values 1 and 2 with h/m 10 and 20, and file b stores g/n 10 and 20
		// with h/m 100 and 200.
		write(job, new Path(in, "b"), 10, 20);

		job.setMapperClass(CountersMapper.class);
		job.setInputFormat(SequenceFileInputFormat.class);
		job.setOutputFormat(NullOutputFormat.class);
		// With no reducers and NullOutputFormat, the job writes no output and the results exist
		// only as job counters.
		job.setNumReduceTasks(0);
		FileInputFormat.setInputPaths(job, in);
		Counters result = JobClient.runJob(job).getCounters();
		// 1+2+10+20 = 33 for g/n, and 10+20+100+200 = 330 for h/m.
		assertEquals(33, result.findCounter("g", "n").getValue());
		assertEquals(330, result.findCounter("h", "m").getValue());
	}

	/**
	 * Each value v becomes its own record carrying g/n = v and h/m = 10 * v.
	 */
	private static void write(JobConf conf, Path file, long... values) throws Exception {
		try (SequenceFile.Writer w = SequenceFile.createWriter(conf, SequenceFile.Writer.file(file),
				SequenceFile.Writer.keyClass(Counters.class), SequenceFile.Writer.valueClass(NullWritable.class))) {
			for (long v : values) {
				Counters c = new Counters();
				c.incrCounter("g", "n", v);
				c.incrCounter("h", "m", 10 * v);
				w.append(c, NullWritable.get());
			}
		}
	}
}
