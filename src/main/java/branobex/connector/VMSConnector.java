/*
 * Reads user account records from a text listing of a SYSUAF file and hands them out as
 * ResourceObjects for the account schema. iterateObjects fetches the file named by the schema's
 * "file" setting through the base class's stream support and wraps it in a SysUafIterator. The
 * iterator cuts the text into records, each running from a line that starts with "Username" up to
 * a blank line or the end of input. SysUafParser parses each record into a map, and
 * buildAttributes filters and coerces that map. getObject and testConfiguration both read through
 * iterateObjects, and each iterator they open is closed once reading ends.
 */
package branobex.connector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Attributes;
import branobex.object.Filter;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.SysUafParser;

public class VMSConnector extends AbstractFileBasedConnector {
	
	private final static Log log = LogFactory.getLog(VMSConnector.class);

	public static final String CONNECTOR_TYPE = "VMS Connector";
	
    private static final String NATIVE_USER_TYPE = "user";
    
    private static final String NATIVE_GROUP_TYPE = "group";
    
    /**
     * Name of the configuration attribute that getDefaultAttributes declares for the file
     * encoding.
     */
    private static final String CONFIG_FILE_ENCODING = "fileEncoding";
	

	public VMSConnector(Application app) {
		super(app);
	}
	
	public String getConnectorType() {
        return CONNECTOR_TYPE;
    }
	
    /**
     * Returns a new list holding a single account schema each time; main relies on it being at
     * index 0.
     */
    public List<Schema> getDefaultSchemas() {
    	List<Schema> schemas = new ArrayList<Schema>();
        Schema schema = new Schema(Connector.TYPE_ACCOUNT, NATIVE_USER_TYPE);
        // buildObject takes both the identity and the display name from this one attribute, so a
        // parsed record without a "Username" entry gives an object with a null identity.
        schema.setIdentityAttribute("Username");
        schema.setDisplayAttribute("Username");
        
        // Multi-valued attributes arriving as one string are split on whitespace in
        // buildAttributes, so "NETMBX TMPMBX" becomes a two-element list.
        AttributeDefinition privileges = new AttributeDefinition("Privileges", "string", "List of the authorized and default privileges combined");
        privileges.setMultiValued(true);
        schema.addAttributeDefinition(privileges);
               
        AttributeDefinition authPrivileges = new AttributeDefinition("Authorized Privileges", "string", "List of Authorized Privileges");
        authPrivileges.setMultiValued(true);
        schema.addAttributeDefinition(authPrivileges);
        
        AttributeDefinition defPrivileges = new AttributeDefinition("Default Privileges", "string", "List of Default Privileges");
        defPrivileges.setMultiValued(true);
        schema.addAttributeDefinition(defPrivileges);
        
        schema.addAttributeDefinition("Username", "string", "Username");
        schema.addAttributeDefinition("Owner", "string", "Owner");
        schema.addAttributeDefinition("Account", "string", "Account");
        schema.addAttributeDefinition("UIC", "string", "UIC");
        schema.addAttributeDefinition("CLI", "string", "CLI");
        schema.addAttributeDefinition("Tables", "string", "Tables");
        schema.addAttributeDefinition("Default", "string", "Default");
        
        // These ten attributes are single-valued, so their parsed values are coerced but never
        // split on whitespace.
        schema.addAttributeDefinition("Network Primary", "string", "Primary Network");
        schema.addAttributeDefinition("Batch Primary", "string", "Primary Batch");
        schema.addAttributeDefinition("Local Primary", "string", "Primary Local");
        schema.addAttributeDefinition("Dialup Primary", "string", "Primary Dialup");
        schema.addAttributeDefinition("Remote Primary", "string", "Primary Remote");
              
        schema.addAttributeDefinition("Network Secondary", "string", "Secondary Network");
        schema.addAttributeDefinition("Batch Secondary", "string", "Secondary Batch");
        schema.addAttributeDefinition("Local Secondary", "string", "Secondary Local");
        schema.addAttributeDefinition("Dialup Secondary", "string", "Secondary Dialup");
        schema.addAttributeDefinition("Remote Secondary", "string", "Secondary Remote");
        
        AttributeDefinition flags = new AttributeDefinition("Flags", "string", "List of flags");
        flags.setMultiValued(true);
        schema.addAttributeDefinition(flags);
        
        AttributeDefinition identifiers = new AttributeDefinition("Identifier", "string", "List of identifiers");
        identifiers.setMultiValued(true);
        schema.addAttributeDefinition(identifiers);
        
        
        schemas.add(schema);
    	
        return schemas;    	
    }

	@Override
	public List<AttributeDefinition> getDefaultAttributes() {
        // The file location and encoding come first, followed by the transport settings from
        // getBaseAttributes.
        List<AttributeDefinition> configAttributes = new ArrayList<AttributeDefinition>();

        AttributeDefinition file = new AttributeDefinition("file", AttributeDefinition.TYPE_STRING);
        configAttributes.add(file);
       
        AttributeDefinition fileEncoding = new AttributeDefinition(CONFIG_FILE_ENCODING, AttributeDefinition.TYPE_STRING, "The file encoding that should be used when reading the file, currently only the default file.encoding will be used.");
        configAttributes.add(fileEncoding); 

        configAttributes.addAll(getBaseAttributes());
		return configAttributes;
	}
	
    /**
     * Settings for how the file is fetched; they are kept apart from the file settings and
     * appended to them by getDefaultAttributes.
     */
    private List<AttributeDefinition> getBaseAttributes() {
        List<AttributeDefinition> configAttributes = new ArrayList<AttributeDefinition>();
        
        AttributeDefinition filetransport = new AttributeDefinition("filetransport", AttributeDefinition.TYPE_STRING, "Which file transport should be used when retrieving files from this application. (local, scp, ftp)", true, "local");
        configAttributes.add(filetransport);
        
        AttributeDefinition host = new AttributeDefinition("host", AttributeDefinition.TYPE_STRING, "If using ftp or scp enter the name of host from which the file can be transfered.");
        configAttributes.add(host);
        
        AttributeDefinition transportUser = new AttributeDefinition("transportUser", AttributeDefinition.TYPE_STRING, "User to authenticate as when transporting files. NOTE: Only required for ftp and scp transports.");
        configAttributes.add(transportUser);
        
        AttributeDefinition transportUserPassword = new AttributeDefinition("transportUserPassword", AttributeDefinition.TYPE_SECRET, "User's password.");
        configAttributes.add(transportUserPassword);

        return configAttributes;
    }
    
    public List<Application.Feature> getSupportedFeatures() {
        // A new empty list is returned on every call.
        List<Application.Feature> features = new ArrayList<Application.Feature>();
        return features;
    }
    
    
	@Override
	public ResourceObject getObject(String objectType, String identity, Map<String,Object> options)
	throws SchemaNotDefinedException,ObjectNotFoundException,ConnectionFailedException,ConnectorException {
		// Finds one account by a linear scan of the whole listing, so the cost grows with the file
		// size. The first record whose identity matches exactly, case included, wins, and any
		// later duplicates are never seen.
		ResourceObject ro = null;
		boolean objectFound = false;
		
		// A null filter means every record is read and compared here rather than narrowed
		// beforehand.
		CloseableIterator<ResourceObject> iterator = this.iterateObjects(objectType, null, options);

		while( iterator.hasNext() ){
			ro = iterator.next();
			String foundIdMember = ro.getIdentity();
			if( identity.compareTo(foundIdMember) == 0 ) {
				objectFound = true;
				break;
			}
		}
		// The iterator is closed before the not-found check, so a miss does not leave the file
		// stream open.
		iterator.close();
		if( ! objectFound ) {
			throw new ObjectNotFoundException("ObjectNotFound " + identity );
		}
		
		return ro;
	}
	
	@Override
	public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter, Map<String,Object> options)
	throws ConnectorException {
	    // The schema's "file" setting is required; getRequiredSchemaConfig raises a
	    // ConnectorException when it is absent. A transport failure, or a local file that is not
	    // found, raises a ConnectionFailedException that names the cause.
	    Schema schema = getSchema(objectType);
	    // getRequiredSchemaConfig raises a ConnectorException when the schema has no "file"
	    // setting, so no stream is opened in that case.
	    String fileName = getFileName(schema);
	    InputStream fileIn = null;

	    try {
	    	fileIn = getFileStream(fileName);     
	    }
	    catch(GeneralException e) {
	        // Transport problems are reported with only the original message, as a
	        // ConnectionFailedException.
	        throw new ConnectionFailedException(e.getMessage());
	    }
	    if (fileIn == null) {
	        throw new ConnectionFailedException("File not found: " + fileName);
	    }
	    
	    // The iterator takes over the stream, and the caller must close the iterator to release
	    // it.
	    return new SysUafIterator(fileIn , schema, options);
	}
	
    public String getFileName(Schema schema) throws ConnectorException {
        return (String) this.getRequiredSchemaConfig(schema, "file");
    }      
    
    public ResourceObject authenticate(String userName, String password)
	throws ConnectorException,ObjectNotFoundException,AuthenticationFailedException {

        return null;
    }

	@Override
	public void testConfiguration() throws ConnectionFailedException, ConnectorException {
	    // The check passes only if at least one complete record can be read. An empty file, or one
	    // with no line starting with "Username", fails it.
	    CloseableIterator<ResourceObject> accountIter = iterateObjects(Connector.TYPE_ACCOUNT, null, null);
	    try {
	        if( ! accountIter.hasNext() ) {
	            throw new ConnectionFailedException("Can't access any records.");
	        }
	    } finally {
	        // The finally block closes the stream even when the check throws.
	        accountIter.close();
	    }
	}
	
	/*
	 * Prints each record of a sample SYSUAF listing as XML.
	 */
	
	public static void main(String[] args) {
		String fileName = "/Users/sample.user/Development/workspace/identityiq/SYSUAF.LIS_test";
		VMSConnector vmc = new VMSConnector(new Application());
		SysUafIterator suafi = null;
		
		try {
			// Uses the built-in default schema instead of a configured one, so every default
			// attribute is printed.
			suafi = new SysUafIterator( new FileInputStream(new File(fileName)), vmc.getDefaultSchemas().get(0), null );
		} catch (FileNotFoundException e1) {
			log.error(e1.getMessage(), e1);
			return;
		}
		

		ResourceObject ro;
		while(suafi.hasNext()) {
			ro = suafi.next();
			try {
				System.out.println(ro.toXml());
			} catch (GeneralException e) {
				log.error(e.getMessage(), e);
			}
		}
		

	}

	/**
	 * Reads records lazily with a one-record look-ahead. hasNext parses the next record into
	 * _next, and next hands it over. Calls must come from a single thread, because they share the
	 * reader and these fields.
	 */
	protected static class SysUafIterator extends AbstractObjectIterator {

		private static final String RECORD_BEGIN_MARKER = "Username";

		/**
		 * Holds a copy of the constructor's options, or an empty map when null is passed.
		 */
		private Map<String, Object> _options;

		private BufferedReader bufReader;

		/**
		 * True while _next holds a record that was read by hasNext but not yet returned by next.
		 */
		private boolean hasNext;

		protected ResourceObject _next;

		/**
		 * Each collected record line is rejoined with this separator before the text goes to
		 * SysUafParser.
		 */
		private static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");

		public SysUafIterator(InputStream is, Schema schema, Map<String, Object> options) {
			super(schema);
			hasNext = false;
			if (options != null) {
				_options = new Attributes<String, Object>(options);
			} else {
				_options = new Attributes<String, Object>();
			}
			// No charset is given, so the platform's default decoding applies.
			bufReader = new BufferedReader(new InputStreamReader(is));
		}

		private ResourceObject buildObject(Schema schema, Map<String, Object> object, Map<String, Object> options)
		throws ConnectorException {
			// The identity and display name are read from the parsed map under the schema's
			// attribute names, as cast Strings.
			String identityAttribute = schema.getIdentityAttribute();
			String id = (String) object.get(identityAttribute);
			String displayAttribute = schema.getDisplayAttribute();
			String name = (String) object.get(displayAttribute);
			String type = schema.getObjectType();
			ResourceObject ro = new ResourceObject(id, name, type);
			Attributes<String, Object> attrs = buildAttributes(schema, object, options);
			ro.setAttributes(attrs);
			return ro;
		}

		@SuppressWarnings("unchecked")
		private Attributes<String, Object> buildAttributes(Schema schema, Map<String, Object> mapObject, Map<String, Object> options)
		throws ConnectorException {
			if (options == null) {
				options = new HashMap<String, Object>();
			}
			// An "attributeNames" option limits output to those names. Without it, every schema
			// attribute is kept.
			List<String> attrNames = (List<String>) options.get("attributeNames");
			if (attrNames == null) {
				attrNames = schema.getAttributeInternalOrNames();
			}
			Attributes<String, Object> attrs = new Attributes<String, Object>();
			List<AttributeDefinition> defs = schema.getAttributes();
			for (AttributeDefinition def : defs) {
				String name = def.getInternalOrName();
				if (!attrNames.contains(name)) {
					if (log.isDebugEnabled()) {
						log.debug("filtering attribute [" + name + "]");
					}
					continue;
				}
				if (log.isDebugEnabled()) {
					log.debug("Building attribute [" + name + "] multi '" + def.isMultiValued() + "'");
				}
				Object value = mapObject.get(name);
				if (value != null) {
					// A Set of values becomes a List, and each element must be a String or the
					// cast fails.
					if (value instanceof Set) {
						List<String> list = new ArrayList<String>();
						for (Object v : (Set<?>) value) {
							list.add((String) v);
						}
						value = list;
					} else {
						value = CollectorServices.coerceValue(def, value);
						if (def.isMultiValued()) {
							// multi-valued strings are split on whitespace
							if (value instanceof String) {
								// For example, "A B  C" becomes [A, B, C], because runs of
								// whitespace count as one separator.
								value = Arrays.asList(((String) value).split("\\s+"));
							} else {
								value = CollectorServices.buildList(value);
							}
						}
					}
					// Attributes whose value coerces to null are left out of the result.
					if (name != null && value != null) {
						attrs.put(name, value);
					}
				} else {
					if (log.isDebugEnabled()) {
						log.debug("Value for [" + name + "] not found!");
					}
				}
			}
			return attrs;
		}

		@Override
		public boolean hasNext() {
			// Repeated calls read nothing new while a record is already buffered, so hasNext may
			// be called any number of times before next.
			if (!hasNext) {
				try {
					Map<String, Object> record = getNextCompleteRecord();
					if (record != null) {
						_next = buildObject(getSchema(), record, null);
						if (_next != null) {
							hasNext = true;
							if (log.isDebugEnabled()) {
								log.debug("Next Record" + _next.toXml());
							}
						}
					}
				} catch (ConnectorException e) {
					// Checked exceptions are wrapped as RuntimeException because the Iterator
					// signatures cannot declare them.
					throw new RuntimeException(e);
				} catch (GeneralException e) {
					throw new RuntimeException(e);
				}
			}
			return hasNext;
		}

		@Override
		public ResourceObject next() {
			// Hands over the record buffered by hasNext and clears the flag so the following call
			// reads again.
			if (hasNext) {
				hasNext = false;
				return _next;
			}
			// When hasNext was not called first, next reads and builds the record itself.
			ResourceObject obj = null;
			try {
				Map<String, Object> record = getNextCompleteRecord();
				if (record != null) {
					obj = buildObject(getSchema(), record, null);
				}
			} catch (ConnectorException e) {
				throw new RuntimeException(e);
			} catch (GeneralException e) {
				throw new RuntimeException(e);
			}
			if (obj == null) {
				// A null record means the input is exhausted.
				throw new NoSuchElementException("No more matching elements");
			}
			return obj;
		}

		/*
		 * Collects the lines of the next record, starting at the Username line and
		 * ending at a blank line or the end of input.
		 */
		public Map<String, Object> getNextCompleteRecord() throws ConnectorException, GeneralException {
			boolean recordFound = false;
			boolean recordComplete = false;
			StringBuilder sb = new StringBuilder();
			String currentLine = "";
			// Trace for the lines "junk", "Username: A", "Owner: X", "": the junk line is skipped
			// because no marker has been seen yet. The next two lines are collected, and the blank
			// line ends the record. Blank lines before a marker are passed over.
			while (!recordComplete) {
				try {
					currentLine = bufReader.readLine();
				} catch (IOException e) {
					// A read error fails the iteration rather than passing for the end of input.
					throw new ConnectorException(e);
				}
				if (currentLine != null && currentLine.trim().length() != 0) {
					// The match is case-sensitive and only at the start of the line, so an
					// indented "Username" does not begin a record.
					if (currentLine.startsWith(RECORD_BEGIN_MARKER)) {
						if (recordFound) {
							// A second marker before any blank line means two records have run
							// together, and reading stops with an error.
							throw new ConnectorException("Multiple begin markers, Username within single record");
						}
						recordFound = true;
					}
					if (recordFound) {
						sb.append(currentLine).append(LINE_SEPARATOR);
					}
					continue;
				}
				// Reaching the end of input after a marker also completes the record, so the last
				// record needs no trailing blank line.
				if (recordFound) {
					recordComplete = true;
				} else if (currentLine == null) {
					// End of input with no marker returns null, which hasNext and next take as the
					// end of iteration.
					break;
				}
			}
			Map<String, Object> record = null;
			if (recordComplete) {
				// The record is parsed against this iterator's schema, which decides the keys that
				// buildAttributes looks up.
				record = SysUafParser.parseRecord(sb.toString(), getSchema());
			}
			return record;
		}

		@Override
		public void close() {
			// Closing the reader also closes the wrapped stream. A close failure is only logged,
			// so callers never see it.
			try {
				if (bufReader != null) {
					bufReader.close();
				}
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
		}
	}
	
}
