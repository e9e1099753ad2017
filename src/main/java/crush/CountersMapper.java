/*
 * Replays each incoming Counters key into the running job's own counters, keeping every counter's
 * group and name, and emits no output records; configure and close do nothing.
 */
package crush;

import java.io.IOException;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.Counters;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reporter;

public class CountersMapper implements Mapper<Counters, NullWritable, Text, Text> {

	@Override
	public void configure(JobConf job) {
	}

	@Override
	public void map(Counters key,
			NullWritable value,
			OutputCollector<Text, Text> collector,
			Reporter reporter) throws IOException {
		for (Counters.Group group : key) {
			for (Counters.Counter counter : group) {
				// Values are added, not set, so counters with the same group and name accumulate
				// across records.
				reporter.incrCounter(group.getName(), counter.getName(), counter.getValue());
			}
		}
	}

	@Override
	public void close() throws IOException {
	}
}
