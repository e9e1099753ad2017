package crush;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.apache.avro.Schema.Field.Order;
import org.apache.avro.Schema.Type;
import org.apache.avro.file.DataFileReader;
import org.apache.avro.file.DataFileStream;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericData.EnumSymbol;
import org.apache.avro.generic.GenericData.Record;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DatumReader;
import org.apache.avro.io.DatumWriter;
import org.apache.avro.specific.SpecificRecordBase;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;

/**
 * Static helpers for comparing, migrating and merging Avro records and files; the private
 * constructor keeps it from being instantiated.
 */
public final class AvroUtil {
	private AvroUtil() {}

	/**
	 * Compares two avro record to determine which one is bigger. This is done by comparing each field in the order they
	 * have specified in the schema. When the first pair of different field is found, this result is assumed to
	 * be the result of the comparison of the records.
	 * See Avro IDL "order" element for more info.
	 * 
	 * If the number of significant fields is less that the number of fields in the schema, then only the first
	 * "numberOfSignificantFields" are taken into account. If both records have identical values in these fields,
	 * they are considered equal.
	 * 
	 * @param <T> type of the record being compared
	 * @param record1 first value to compare.
	 * @param record2 second value to compare.
	 * @param numberOfSignificantFields number of top-level fields to consider.
	 * @return != 0 if the values are *not* equal. = 0 otherwise.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends SpecificRecordBase> int compareRestricted(T record1, T record2, int numberOfSignificantFields) {
		Schema schema = record1.getSchema();
		if (numberOfSignificantFields <= 0) {
			throw new IllegalArgumentException("The number of significant fields must be 1+.");
		}
		List<Schema.Field> fieldList = schema.getFields();
		// This limit counts every schema field, including ones with order IGNORE, even though the
		// loop below skips those.
		if (numberOfSignificantFields > fieldList.size()) {
			throw new IllegalArgumentException(new StringBuilder()
					.append(numberOfSignificantFields)
					.append(" is an illegal number of significant fields because these records have only ")
					.append(fieldList.size())
					.append(" fields.").toString());
		}
		int numberOfComparedFields = 0;

		for (Schema.Field f : schema.getFields()) {
			if (f.order() == Order.IGNORE) {
				continue;
			}
			int pos = f.pos();
			int compare = GenericData.get().compare(record1.get(pos), record2.get(pos), f.schema());
			numberOfComparedFields++;

			// Stops at the first differing field, or once the limit is reached. With fields (a, b,
			// c), a limit of 2, and equal values in a, the result of comparing b is returned and c
			// is never read.
			if (compare != 0 || numberOfComparedFields >= numberOfSignificantFields) {
				// A DESCENDING field flips the sign so that larger values sort first.
				return (f.order() == Order.DESCENDING) ? -compare : compare;
			}
		}

		// Reached only when every non-ignored field compared equal before the limit was hit.
		return 0;
	}

	/**
	 * @param schema
	 * @param unionSchema
	 * @return true if schema is within the definition of unionSchema.
	 */
	public static boolean isInUnion(Schema schema, Schema unionSchema) {
		for (Schema s : unionSchema.getTypes()) {
			// Uses full Schema equality, so a branch with the same type but a different name or
			// fields does not match.
			if (schema.equals(s)) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Migrates avro files to a new schema. This is done by copying every common element from the old schema to the 
	 * new. Elements which are not defined in the old schema are defaulted.
	 * 
	 * @param sourcePath source of files to migrate.
	 * @param targetSchema schema into which the files' records are to be migrated.
	 * @param conf hadoop configuration; if null, a new instance is created.
	 * @param outPath destination of migrated files; if == sourcePath, then files are replaced by their migrated version.
	 * 			If null, files are replaced.
	 * @throws Exception if records are not of the right type, and others
	 */
	public static void migrateAvroFileToSchema(Path sourcePath, Schema targetSchema, Configuration conf, Path outPath) throws Exception {
		if (conf == null) {
			conf = new Configuration();
		}
		if (outPath == null) {
			outPath = sourcePath;
		}

		FileSystem fs = FileSystem.get(sourcePath.toUri(), conf);
		FileStatus[] files = fs.globStatus(sourcePath);
		for (FileStatus file : files) {
			System.out.println(new StringBuilder("Migrating ").append(file.getPath().toUri().toString()));

			// Compute the output file difference.
			// The source is qualified so that its path part has the same form as each match's.
			String[] sourcePathTks = fs.makeQualified(sourcePath).toUri().getPath().split("\\*");
			String[] outPathTks = outPath.toUri().toString().split("\\*");
			// Each wildcard needs a counterpart so that the text a file matched can be carried
			// over to the output path.
			if (sourcePathTks.length != outPathTks.length) {
				throw new Exception("Expecting as many wildcards in out path than in source path");
			}

			String filePathStr = file.getPath().toUri().getPath();
			StringBuilder outPathSb = new StringBuilder();
			for (int i = 0 ; i < sourcePathTks.length; ++i) {
				filePathStr = filePathStr.substring(sourcePathTks[i].length());
				outPathSb.append(outPathTks[i]);

				if (i < sourcePathTks.length - 1) { 
					int patternPos = filePathStr.indexOf(sourcePathTks[i + 1]);
					outPathSb.append(filePathStr.substring(0, patternPos));
					filePathStr = filePathStr.substring(patternPos);
				}
			}

			migrateOneAvroFileToSchema(file.getPath(), targetSchema, conf, new Path(outPathSb.toString()));
		}
	}


	private static void migrateOneAvroFileToSchema(Path sourcePath, Schema targetSchema,
			Configuration conf, Path outPath) throws Exception {
		FileSystem fsOut = FileSystem.get(outPath.toUri(), conf);
		// Creates the parent folder before the final copy, which would otherwise need it to exist.
		if (!fsOut.exists(outPath.getParent()) && !fsOut.mkdirs(outPath.getParent())) {
			throw new Exception(new StringBuilder().append("Could not create output folder ").append(outPath.getParent()).toString());
		}
		FileSystem fs = FileSystem.get(sourcePath.toUri(), conf);
		// DataFileReader takes a local File, so the source is copied out of Hadoop first.
		File copy = File.createTempFile("copy", ".avro");
		copy.deleteOnExit();
		fs.copyToLocalFile(sourcePath, new Path(copy.toURI()));

		File migrated = File.createTempFile("migrated", ".avro");
		migrated.deleteOnExit();

		DatumReader<GenericRecord> reader = new GenericDatumReader<GenericRecord>();
		DataFileReader<GenericRecord> fileReader = new DataFileReader<GenericRecord>(copy, reader);

		DatumWriter<GenericRecord> writer = new GenericDatumWriter<GenericRecord>(targetSchema);
		DataFileWriter<GenericRecord> fileWriter = new DataFileWriter<GenericRecord>(writer);
		fileWriter.create(targetSchema, migrated);

		Schema oldSchema = null;

		while (fileReader.hasNext()) {
			GenericRecord record = fileReader.next();
			// The old schema is taken from the first record. An empty file yields an output
			// holding only the target schema header.
			if (oldSchema == null) {
				oldSchema = record.getSchema();
				if (!oldSchema.getName().equals(targetSchema.getName())) {
					fileReader.close();
					fileWriter.close();
					throw new Exception(sourcePath + " has type " + oldSchema.getName() + ", expected " + targetSchema.getName());
				}
			}

			GenericRecord newRecord = new GenericData.Record(targetSchema);

			// Fields are copied by name. A name the target lacks gets a null field here, and copy
			// then tries a close name instead.
			for (Field field : oldSchema.getFields()) {
				copy(record.get(field.name()),
						field, 
						newRecord, 
						targetSchema.getField(field.name()));
			}

			// You cannot assign a null value to an attribute with a schema that types this attribute as not nullable.
			// When migrating, it might be the case that a null value is over-written by a not nullable attribute.
			// Therefore, a default value is attributed to attributes when:
			// 1. the attribute is not nullable
			// 2. the attribute has not yet been assigned a value (null)
			setRequiredDefaultValues(newRecord);

			fileWriter.append(newRecord);
		}

		fileReader.close();
		fileWriter.close();
		// Both streams are closed first so that the migrated file is complete before it is
		// uploaded.
		fsOut.copyFromLocalFile(new Path(migrated.toURI()), outPath);
	}

	
	/**
	 * Fills null, non-nullable fields by casting the string "dummy" to the field type. Only arrays
	 * of records are descended into; record-valued fields are not.
	 */
	private static void setRequiredDefaultValues(GenericRecord record) {
		for (Field field : record.getSchema().getFields()) {
			boolean isNullable = false;
			if (field.schema().getType() == Schema.Type.UNION) {
				for (Schema s : field.schema().getTypes()) {
					isNullable |= (s.getType() == Schema.Type.NULL);
				}
			}

			if (record.get(field.name()) == null) {
				if (!isNullable) {
					// Example: an int field gets 0 because parsing fails, a boolean gets true, and
					// a string gets "dummy".
					Field dummyField = new Field(field.name(), Schema.create(Type.STRING), null, null);
					try {
						copy("dummy", dummyField, record, field);
					} catch (ClassNotFoundException cnfe) {
						System.out.println(new StringBuilder().append("Warning: ").append(cnfe.getMessage()).toString());
					}
				}
			} else if (record.get(field.name()) instanceof GenericData.Array<?>) {
				@SuppressWarnings("unchecked")
				GenericData.Array<GenericRecord> array = (GenericData.Array<GenericRecord>)record.get(field.name());
				// Only the first element is checked to decide whether the array holds records.
				if (array.size() > 0 && array.get(0) instanceof GenericRecord) {
					for (int i = 0; i < array.size(); ++i) {
						setRequiredDefaultValues(array.get(i));
					}
				}
			}
		}
	}

	/**
	 * Puts sourceValue into target, converting it to the target field's type. Nothing is written
	 * when the value is null or no target type can be chosen.
	 */
	@SuppressWarnings("unchecked")
	private static void copy(Object sourceValue, Field sourceField, GenericRecord target, Field targetField) throws ClassNotFoundException {
		// Without an exact match, fall back to the closest field name in the target schema.
		if (targetField == null) {
			int bestDist = Integer.MAX_VALUE;
			for (Field candidateField : target.getSchema().getFields()) {
				int dist = levenshtein(candidateField.name(), sourceField.name());
				int maxLength = Math.max(candidateField.name().length(), sourceField.name().length());
				// Accepts names that differ in fewer than half the characters of the longer name.
				// "userId" to "userid" is distance 1, and 2 < 6, so it is accepted. "name" to
				// "nmae" is distance 2, and 4 < 4 fails, so it is rejected.
				if (dist > 0 && 2 * dist < maxLength && dist < bestDist) {
					bestDist = dist;
					targetField = candidateField;
				}
			}
		}

		if (targetField != null && sourceValue != null) {
			Object targetValue = sourceValue;
			Schema targetSchema = null;

			Schema sourceSchema = sourceField.schema();
			// Types that match are kept as they are. Two scalar types are converted by cast. A
			// union target is handled further down.
			if (targetField.schema().getType() == sourceSchema.getType()) {
				targetSchema = targetField.schema();
			} else if (targetField.schema().getType() != Schema.Type.UNION
					&& sourceSchema.getType() != Schema.Type.UNION
					&& targetField.schema().getType() != Schema.Type.RECORD
					&& sourceSchema.getType() != Schema.Type.RECORD
					&& targetField.schema().getType() != Schema.Type.ARRAY
					&& sourceSchema.getType() != Schema.Type.ARRAY) {
				targetSchema = targetField.schema();
				targetValue = cast(sourceValue, targetSchema);
			} else if (targetField.schema().getType() == Schema.Type.UNION) {
				// Prefers the branch whose type matches the source and otherwise falls back to the
				// first non-null branch.
				for (Schema s : targetField.schema().getTypes()) {
					if (targetSchema == null && s.getType() != Schema.Type.NULL) {
						targetSchema = s;
					}
					if (s.getType() == sourceSchema.getType()) {
						targetSchema = s;
					}
				}
				targetValue = cast(sourceValue, targetSchema);
			}
			// Covers mixes that cannot be converted, such as a record into an array.
			if (targetSchema == null || targetValue == null) {
				return;
			}

			switch (sourceSchema.getType()) {
			case RECORD:
				GenericRecord newRecord = new GenericData.Record(targetSchema);
				for (Field field : sourceSchema.getFields()) {
					copy(((GenericRecord)sourceValue).get(field.name()),
							field, 
							newRecord, 
							targetSchema.getField(field.name()));
				}
				target.put(targetField.name(), newRecord);
				break;
			// Falls through to default so that the rebuilt symbol, tied to the target schema, is
			// stored.
			case ENUM:
				targetValue = new GenericData.EnumSymbol(targetSchema, targetValue.toString());
			default:
				target.put(targetField.name(), targetValue);
				break;
				
			case ARRAY:
				GenericData.Array<Object> sourceArray = (GenericData.Array<Object>)sourceValue;
				GenericData.Array<Object> targetArray = new GenericData.Array<Object>(sourceArray.size(), targetSchema);
				for (int i = 0; i < sourceArray.size(); ++i) {
					Object elem = sourceArray.get(i);
					
					// Record elements are rebuilt field by field. Other elements are added
					// unchanged.
					if (targetSchema.getElementType().getType() == Schema.Type.RECORD) {
						Record targetElem = new GenericData.Record(targetSchema.getElementType());
						for (Field f : sourceSchema.getElementType().getFields()) {
							copy(((Record)elem).get(f.name()), f, targetElem, targetSchema.getElementType().getField(f.name()));
						}
						elem = targetElem;
					}
					
					targetArray.add(elem);
				}
				target.put(targetField.name(), targetArray);
				break;
			case UNION:
				// Tries each non-null branch as the source type; a later branch that copies
				// overwrites an earlier result.
				for (Schema s : sourceSchema.getTypes()) {
					try {
						if (s.getType() != Schema.Type.NULL) {
							Field typedField = new Field(sourceField.name(), s, null, null);
							copy(sourceValue, typedField, target, targetField);
						}
					} catch (Exception e) {

					}
				}
				break;
			}
		}
	}

	/**
	 * Converts a scalar by way of its string form. Types not listed are returned unchanged.
	 */
	private static Object cast(Object value, Schema schema) {
		Object result = value;
		try {
			switch (schema.getType()) {
			case ENUM:
				result = new EnumSymbol(schema, value.toString());
				break;
			case STRING:
				// The zero value is set before parsing, so a failed parse leaves it instead of the
				// source value.
				result = "";
				result = value.toString();
				break;
			case INT:
				result = 0; 
				result = Integer.parseInt(value.toString());
				break;
			case LONG:
				result = 0L;
				result = Long.parseLong(value.toString());
				break;
			case FLOAT:
				result = 0F;
				result = Float.parseFloat(value.toString());
				break;
			case DOUBLE:
				result = 0D;
				result = Double.parseDouble(value.toString());
				break;
			case BOOLEAN:
				// Anything other than "false" in any case, including "0", becomes true.
				result = !value.toString().equalsIgnoreCase("false");
				break;
			}
		} catch (Exception e) {
		}
		return result;
	}
	
	
	/**
	 * Merge avro files into a single one.
	 * 
	 * @param splitPath path to the folder where avro files are to be merged
	 * @param mergedPath path of the merged file
	 * @param conf Hadoop configuration
	 * @return true iff successful
	 * @throws Exception 
	 */
	public static boolean mergeAvroFiles(Path splitPath, Path mergedPath, Configuration conf) throws Exception {
		FileSystem genfs = FileSystem.get(splitPath.toUri(), conf);
		FileSystem reffs = FileSystem.get(mergedPath.toUri(), conf);

		// Clears any earlier output so that the merged result is the only file at the path.
		if (reffs.exists(mergedPath)) {
			reffs.delete(mergedPath, true);
		}

		FileStatus[] files = genfs.listStatus(splitPath, new PathFilter() {
			@Override
			public boolean accept(Path path) {
				return path.getName().endsWith(".avro");
			} 
		});

		File merged = File.createTempFile("merged", "");
		merged.deleteOnExit();

		DatumReader<GenericRecord> reader = new GenericDatumReader<GenericRecord>();
		DatumWriter<GenericRecord> writer = new GenericDatumWriter<GenericRecord>();
		DataFileWriter<GenericRecord> dfw = null;

		for (int i = 0; i < files.length; ++i) {
			File localCopy = File.createTempFile("split", ".avro");
			localCopy.deleteOnExit();
			genfs.copyToLocalFile(files[i].getPath(), new Path(localCopy.toURI()));

			// The merged file takes its schema from the first file listed.
			if (dfw == null) {
				dfw = new DataFileWriter<GenericRecord>(writer);
				DataFileReader<GenericRecord> dfr = new DataFileReader<GenericRecord>(localCopy, reader);
				dfw.create(dfr.getSchema(), merged);
				dfr.close();
			}

			DataFileStream<GenericRecord> dfs = new DataFileStream<GenericRecord>(new FileInputStream(localCopy), reader);
			// Passing true decodes and re-encodes the blocks with the writer's codec rather than
			// copying them raw.
			dfw.appendAllFrom(dfs, true);
			dfs.close();
		}

		if (dfw != null) {
			dfw.close();
		} else {
			// With no .avro file there is no schema to write, so nothing is merged.
			return false;
		}

		reffs.copyFromLocalFile(new Path(merged.toURI()), mergedPath);

		return true;
	}
	
	
	
	/**
	 * Edit distance between two strings, keeping only two rows. After each pass, cost[i] holds the
	 * distance from the first i chars of s0 to the prefix of s1 read so far.
	 */
	private static int levenshtein(String s0, String s1) {          
		int len0 = s0.length() + 1;                                                     
		int len1 = s1.length() + 1;                                                     

		// the array of distances                                                       
		int[] cost = new int[len0];                                                     
		int[] newcost = new int[len0];                                                  

		// initial cost of skipping prefix in String s0                                 
		for(int i = 0; i < len0; i++) cost[i] = i;                                      

		// dynamically computing the array of distances                                  

		// transformation cost for each letter in s1                                    
		for(int j = 1; j < len1; j++) {                                                 
			// initial cost of skipping prefix in String s1                             
			newcost[0] = j;                                                     

			// transformation cost for each letter in s0                            
			for(int i = 1; i < len0; i++) {                                         
				// matching current letters in both strings                     
				int match = (s0.charAt(i - 1) == s1.charAt(j - 1)) ? 0 : 1;     

				// computing cost for each transformation                       
				int cost_replace = cost[i - 1] + match;                         
				int cost_insert  = cost[i] + 1;                                 
				int cost_delete  = newcost[i - 1] + 1;                          

				// keep minimum cost                                            
				newcost[i] = Math.min(cost_insert, Math.min(cost_delete, cost_replace ) );
			}                                                                       

			// swap cost/newcost arrays                                                 
			int[] swap = cost; cost = newcost; newcost = swap;                      
		}                                                                               

		// the distance is the cost for transforming all letters in both strings        
		return cost[len0 - 1];                                                          
	} 
}
