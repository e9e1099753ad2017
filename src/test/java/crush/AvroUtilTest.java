/*
 * JUnit tests for AvroUtil. They cover its restricted record comparison and the union membership
 * check, and migration of files written with the OLD schema into NEW, including the inputs it must
 * reject. They also cover merging a folder of Avro files and refusing a file with a different
 * schema. The helpers user, write and read build OLD records and write and read Avro container
 * files inside a per-test temporary folder.
 */
package crush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileReader;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import crush.test.Rec;

public class AvroUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * OLD stores userid and age as strings, a nested Addr record, an array of Tag records and a
	 * Color enum ordered RED, GREEN.
	 */
	private static final Schema OLD = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"User\",\"fields\":["
			+ "{\"name\":\"userid\",\"type\":\"string\"},{\"name\":\"age\",\"type\":\"string\"},"
			+ "{\"name\":\"addr\",\"type\":{\"type\":\"record\",\"name\":\"Addr\",\"fields\":[{\"name\":\"city\",\"type\":\"string\"}]}},"
			+ "{\"name\":\"tags\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"record\",\"name\":\"Tag\",\"fields\":[{\"name\":\"t\",\"type\":\"string\"}]}}},"
			+ "{\"name\":\"color\",\"type\":{\"type\":\"enum\",\"name\":\"Color\",\"symbols\":[\"RED\",\"GREEN\"]}}]}");
	/**
	 * NEW renames userid to userId, turns age into an int, adds an int score and reverses the
	 * Color symbols, while Addr and Tag keep their shape.
	 */
	private static final Schema NEW = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"User\",\"fields\":["
			+ "{\"name\":\"userId\",\"type\":\"string\"},{\"name\":\"age\",\"type\":\"int\"},{\"name\":\"score\",\"type\":\"int\"},"
			+ "{\"name\":\"addr\",\"type\":{\"type\":\"record\",\"name\":\"Addr\",\"fields\":[{\"name\":\"city\",\"type\":\"string\"}]}},"
			+ "{\"name\":\"tags\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"record\",\"name\":\"Tag\",\"fields\":[{\"name\":\"t\",\"type\":\"string\"}]}}},"
			+ "{\"name\":\"color\",\"type\":{\"type\":\"enum\",\"name\":\"Color\",\"symbols\":[\"GREEN\",\"RED\"]}}]}");

	@Test
	public void compareRestrictedSkipsIgnoredFlipsDescendingAndChecksLimit() {
		Rec a = new Rec("x", 1, 5, 0);
		Rec b = new Rec("y", 1, 7, 9);
		// With limit 1 the two records compare equal even though their first values "x" and "y"
		// differ.
		assertEquals(0, AvroUtil.compareRestricted(a, b, 1));
		assertTrue(AvroUtil.compareRestricted(a, b, 2) > 0);
		assertTrue(AvroUtil.compareRestricted(b, a, 4) < 0);
		// Limits 1, 2 and 4 are accepted above, while 0 and 5 must throw IllegalArgumentException.
		for (int n : new int[] {0, 5}) {
			try {
				AvroUtil.compareRestricted(a, b, n);
				fail("accepted " + n);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void isInUnion() {
		Schema union = Schema.createUnion(Schema.create(Schema.Type.NULL), Schema.create(Schema.Type.STRING));
		// Membership is checked against a fresh string schema, not the instance inside the union.
		assertTrue(AvroUtil.isInUnion(Schema.create(Schema.Type.STRING), union));
		assertFalse(AvroUtil.isInUnion(Schema.create(Schema.Type.INT), union));
	}

	@Test
	public void migrateRewritesEachMatchToTheTargetSchema() throws Exception {
		File in = tmp.newFolder("in");
		write(new File(in, "a.avro"), user("u1", "31"));
		// "31" parses as an int and "x" does not, so the two files cover both age conversions.
		write(new File(in, "b.avro"), user("u2", "x"));
		// The configuration is null here, and the output '*' takes each input's name, so a.avro is
		// written to out/a.avro.
		AvroUtil.migrateAvroFileToSchema(new Path(in + "/*.avro"), NEW, null, new Path(tmp.getRoot() + "/out/*.avro"));

		GenericRecord a = read(new File(tmp.getRoot(), "out/a.avro")).get(0);
		assertEquals(NEW, a.getSchema());
		assertEquals("u1", a.get("userId").toString());
		assertEquals(31, a.get("age"));
		// Old records have no score, so the migrated value is expected to be 0.
		assertEquals(0, a.get("score"));
		assertEquals("Paris", ((GenericRecord)a.get("addr")).get("city").toString());
		assertEquals("t1", ((GenericRecord)((List<?>)a.get("tags")).get(0)).get("t").toString());
		// GREEN must survive by symbol name, although its position moves from 1 in OLD to 0 in
		// NEW.
		assertEquals("GREEN", a.get("color").toString());
		// An age of "x" cannot become an int and is expected to end up as 0.
		assertEquals(0, read(new File(tmp.getRoot(), "out/b.avro")).get(0).get("age"));
	}

	@Test
	public void migrateRejectsWildcardMismatchAndOtherRecordName() throws Exception {
		File in = tmp.newFolder("in");
		write(new File(in, "a.avro"), user("u1", "31"));
		// replaceFirst changes only the first quoted "User", which is the top-level record name.
		Schema other = new Schema.Parser().parse(NEW.toString().replaceFirst("\"User\"", "\"Other\""));
		// Each case holds a target schema, an output path and a fragment of the expected message:
		// an output without a wildcard for a wildcard input, then a record named Other with no
		// output path.
		Object[][] cases = {{NEW, new Path(tmp.getRoot() + "/out/a.avro"), "wildcards"}, {other, null, "expected Other"}};
		for (Object[] c : cases) {
			try {
				AvroUtil.migrateAvroFileToSchema(new Path(in + "/*.avro"), (Schema)c[0], null, (Path)c[1]);
				fail("migrated with " + Arrays.toString(c));
			} catch (Exception expected) {
				assertTrue(expected.getMessage(), expected.getMessage().contains((String)c[2]));
			}
		}
	}

	@Test
	public void mergeJoinsAllFilesAndRejectsOtherSchema() throws Exception {
		File in = tmp.newFolder("in");
		write(new File(in, "a.avro"), user("u1", "1"), user("u2", "2"));
		write(new File(in, "b.avro"), user("u3", "3"));
		File merged = new File(tmp.getRoot(), "merged.avro");
		Path inPath = new Path(in.toString());
		Path mergedPath = new Path(merged.toString());
		// The input is a plain folder path, not a glob, and the call must return true.
		assertTrue(AvroUtil.mergeAvroFiles(inPath, mergedPath, new Configuration()));
		// Two records from a.avro plus one from b.avro give 3.
		assertEquals(3, read(merged).size());
		// Lists this process's open descriptors on Linux and fails if any still resolves to a file
		// named split, optional digits and .avro after the merge returns.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertFalse("left open: " + fd.getCanonicalPath(), fd.getCanonicalFile().getName().matches("split\\d*\\.avro"));
		}

		// A record named Other with no fields gives c.avro a schema differing from the User files,
		// so a second merge must throw IOException mentioning "does not match".
		write(new File(in, "c.avro"), new GenericData.Record(Schema.createRecord("Other", null, null, false, Arrays.asList())));
		try {
			AvroUtil.mergeAvroFiles(inPath, mergedPath, new Configuration());
			fail("merged two schemas");
		} catch (IOException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("does not match"));
		}
	}

	/**
	 * The age is stored as a string, as OLD requires; every user gets city Paris, one tag t1 and
	 * color GREEN.
	 */
	private static GenericRecord user(String id, String age) {
		GenericRecord addr = new GenericData.Record(OLD.getField("addr").schema());
		addr.put("city", "Paris");
		GenericRecord tag = new GenericData.Record(OLD.getField("tags").schema().getElementType());
		tag.put("t", "t1");
		GenericRecord r = new GenericData.Record(OLD);
		r.put("userid", id);
		r.put("age", age);
		r.put("addr", addr);
		r.put("tags", new GenericData.Array<GenericRecord>(OLD.getField("tags").schema(), Arrays.asList(tag)));
		r.put("color", new GenericData.EnumSymbol(OLD.getField("color").schema(), "GREEN"));
		return r;
	}

	/**
	 * The file takes its schema from the first record, so at least one record is needed and every
	 * record must share that schema.
	 */
	private static void write(File f, GenericRecord... records) throws Exception {
		try (DataFileWriter<GenericRecord> w = new DataFileWriter<GenericRecord>(new GenericDatumWriter<GenericRecord>())) {
			w.create(records[0].getSchema(), f);
			for (GenericRecord r : records) {
				w.append(r);
			}
		}
	}

	/**
	 * The reader is closed only after every record has been copied into the list.
	 */
	private static List<GenericRecord> read(File f) throws Exception {
		try (DataFileReader<GenericRecord> r = new DataFileReader<GenericRecord>(f, new GenericDatumReader<GenericRecord>())) {
			List<GenericRecord> records = new java.util.ArrayList<GenericRecord>();
			r.forEach(records::add);
			return records;
		}
	}
}
