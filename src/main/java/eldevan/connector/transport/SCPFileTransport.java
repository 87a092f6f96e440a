package eldevan.connector.transport;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.ConnectionInfo;
import ch.ethz.ssh2.InteractiveCallback;
import ch.ethz.ssh2.SCPClient;
import ch.ethz.ssh2.Session;

import connector.common.Util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.schmizz.sshj.SSHClient;

import net.schmizz.sshj.userauth.keyprovider.KeyProvider;
import net.schmizz.sshj.userauth.method.AuthKeyboardInteractive;
import net.schmizz.sshj.userauth.method.PasswordResponseProvider;
import net.schmizz.sshj.userauth.password.PasswordFinder;
import net.schmizz.sshj.userauth.password.PasswordUtils;
import net.schmizz.sshj.xfer.FileSystemFile;

import org.apache.commons.logging.Log;

import branobex.tools.FileTransport;

/**
 * Class responsible for downloading (SCP'ing) files from a remote server using the ssh
 * protocol.
 * 
 * Authentication: This transport must be able to authenticate to the specified server
 * using one of 3 methods. The methods are:
 * 		
 * 		1. password        (straight plain-text password on the ssh connection)
 * 		2. Keyboard-Interactive (challenge/response style)
 * 		3. Publickey Authentication (asymmetric authentication with a public and private key pair)
 * 
 * If nothing is configured in the 'scpAuthMethods' argument the Ganymed client first asks the
 * server for its remaining auth methods; otherwise password and keyboard-interactive are tried
 * when a password is supplied, else publickey.
 * 
 * The administrator can control the order of these authentication methods by setting the "scpAuthMethods"
 * parameter with a list of the above 3 types.
 * <example>
 * <AttributeList>
		<Attribute name='scpAuthMethods'>
		    <List>
		      <String>keyboard-interactive</String>
		    </List>
		 </Attribute>
		 <Attribute name='password' value='...'/>
 * </AttributeList>
 * </example>
 *   
 * With publickey authentication the 'scpAuthMethods' param is left as the default however the property
 * "PrivateKeyFilePath" becomes mandatory; "PassphraseForPrivateKey" is optional.
 * 
 * <pre>
 *   <Attribute name='scp'>
 *     <Attributes>
 *        <Map>
 *           <entry key='useGanymedClient' value="false">
 *           <entry key='host' value='...'/>
 *           <entry key='port' value='22'/>
 *           <entry key='user' value='...'/>
 *           <entry key='destinationDir' value='...'/>
			 <entry key='PrivateKeyFilePath' value='...'/>
	         <entry key='PassphraseForPrivateKey' value='...'/>
	            
         	  (optional) - If this flag is not provided every download will have 
         	  				a unique timestamp appended to it.
	         <entry key='scpDeleteExsting' value='false'/>  <![CDATA[true|false]                    
         	
	         
	         <list name='scpAuthMethods'>
		            <value>
		              <String>keyboard-interactive</String>
		            </value>
          	</list>
        </Map>
      </Attributes>
     </Attribute>
 * </pre>         
 */
public class SCPFileTransport implements FileTransport 
{
	private static Log _log = null;


	/**
	 * The auth types supported by this SCP Transport.
	 */
	private static final String AUTH_TYPE_PUBLICKEY = "publickey";
	private static final String AUTH_TYPE_PASSWORD = "password";
	private static final String AUTH_TYPE_KEYBOARD_INTERACTIVE = "keyboard-interactive";

	/**
	 * READMEHERE: Transport Argument Name: scpDeleteExsting
	 * 
	 *				  Boolean flag to indicate if pre-existing files with a the same name
	 *				  should be deleted or not. 
	 *				  true = delete
	 *				  false = move the existing file and append timestamp 
	 */
	public static final String DELETE_EXISTING = "scpDeleteExsting";
	/**
	 * READMEHERE: Transport Argument Name: scpAuthMethods
	 * 
	 *               In the order of preference java.util.List of 
	 *               authentication methods to try. Supported method
	 *               types are:
	 *                 
	 *                  publickey
	 *                  password
	 *                  keyboard-interactive
	 *               
	 *              Note, in the event that no list of authMethods has been specified
	 *              a default will be used that is based on the following logic:
	 *               
	 *              If no list provided and if user supplied a password will
	 *              first try the 'password' method and then 'keyboard-interactive'.
	 *              If 'password' or 'keyboard-interactive' methods fail, will NOT
	 *              try public key auth.
	 */

	public static final String AUTH_METHODS = "scpAuthMethods";
	/**
	 * READMEHERE: Default Port Number: 22
	 * This is the default port number. This is used 
	 * if not specified as a transportArgument.
	 */

	public static final String SCP_PORT = "22";
	private static final String ATTR_USE_GANYMED_CLIENT = "useGanymedClient";
	private static final String ATTR_SSH_LOGIN_TIMEOUT = "SSHLoginTimeout";
	private static final String ATTR_PASSPHRASE_PRIVATE_KEY = "PassphraseForPrivateKey";
	private static final String ATTR_PRIVATE_KEY_FILE_PATH = "PrivateKeyFilePath";
	private Boolean useGanymedClient = false;
	
	private String server = null;
	private String _destinationDirectory;
	boolean _deleteExisting;

	private ArrayList<File> _files = new ArrayList<File>();
	private Connection _connection = null;
	private Session _session = null;
	private SSHClient sshjClient = null;

	private InputStream _stderr;
	private InputStream _stdout;

	private SCPClient _scp = null;

	/**
	 * C'tor for the SCP transport.
	 */
	public SCPFileTransport(Log log) 
	{
		super();
		_deleteExisting = false;
		_log = log;
	}

	@Override
	public boolean connect(Map options) throws Exception 
	{
		try {
			
			this.useGanymedClient = Util.otob(options.get(ATTR_USE_GANYMED_CLIENT));
			
			int sshLoginTimeout = 1000;
			String timeout = (String)options.get(ATTR_SSH_LOGIN_TIMEOUT);
			if(null != timeout) {
				try {
				  sshLoginTimeout = Integer.parseInt(timeout);
				} catch(NumberFormatException nfe) {
					if(_log.isWarnEnabled())
						_log.warn("The '" + ATTR_SSH_LOGIN_TIMEOUT + "' provided is incorrect. " + nfe.getMessage() + ". Defaulting the attribute '"+ATTR_SSH_LOGIN_TIMEOUT + "' to " + sshLoginTimeout + "ms.");
				}	
			}
			
			// destination directory
			String dest = (String) options.get("destinationDir");
			if (dest != null)
				_destinationDirectory = dest;
			
			Object deleteExisting = options.get(SCPFileTransport.DELETE_EXISTING);
			if (Util.otob(deleteExisting))
				_deleteExisting = true;
			
			this.server = (String) options.get("host");
			if ( _log.isDebugEnabled() )
				_log.debug("Connecting to " + this.server + ".");
			
			String port = SCP_PORT;
			
			
			if (options.get("port") != null)
				port = (String) options.get("port");
			if ( _log.isDebugEnabled() )
				_log.debug("Connecting to " + port + ".");			
			
			// the ssh host to connect to
			if ( this.useGanymedClient ) {
				_connection = new Connection(this.server, Integer.parseInt(port));
				
				ConnectionInfo cinfo = _connection.connect();
				if (cinfo == null)
					throw new Exception("Unable to connect with host : " + this.server + " port: " + port);
			} else {
				if ( _log.isDebugEnabled() )
					_log.debug("Connecting using the sshj library based client ...");
				sshjClient = new SSHClient();
				sshjClient.loadKnownHosts();
				sshjClient.setConnectTimeout(sshLoginTimeout);
				sshjClient.connect(this.server, Integer.parseInt(port));
			}
			
			// at this point the connection has been established
			// let's authenticate.
			this.authenticate(options);
			
			if ( this.useGanymedClient ) {
				if (!_connection.isAuthenticationComplete())
					_log.debug("Authentication was NOT marked complete!");
				else
					_log.debug("Authentication WAS marked complete!");
				_session = _connection.openSession();
				if (_session == null)
					throw new Exception("Unable to retrieve session from ssh connection.");
	
				_stdout = _session.getStdout();
				_stderr = _session.getStderr();
				
				_scp = new SCPClient(_connection);
			}
		} catch (IOException e) {
			dumpBuffers();
			disconnect();
			throw new Exception("Error connecting the SCP client" + e);
		} catch (Exception e) {
			disconnect();
			throw e;
		}
		return true;
	}
	

	
	/**
	 * Downloads the file and moves it to the given destination.
	 * 
	 * @return File that was downloaded, at its destination.
	 */
	@Override
	public File downloadFile(String pathToFile, String destination) throws Exception {
		File downloadedFile = internalDownload(pathToFile);
		File returnFile = null;
		
		File fqFile = new File(destination);
		if (downloadedFile.getAbsoluteFile().equals(fqFile.getAbsoluteFile()))
			returnFile = downloadedFile;
		else {
			if (fqFile.exists()) {
				if (_deleteExisting) {
					if (!fqFile.delete())
						_log.debug("Unable to remove existing file [" + destination + "]");
					else
						_log.debug("Removed existing file [" + destination + "]");						
				} else {
					String alternate = destination + "." + System.currentTimeMillis();
					File alternateName = new File(alternate);
					if (!fqFile.renameTo(alternateName))
						_log.debug("Unable to move away existing file [" + destination + "] to [" + alternate + "]");						
					else
						_log.debug("Moved existing file [" + destination + "] to [" + alternate + "]");						
				}
				
				fqFile = new File(destination);
			}
			
			if (!downloadedFile.renameTo(fqFile))
				throw new Exception("Unable to move downloaded file to [" + destination + "].");

			_log.debug("File Renamed To: " + fqFile.getAbsolutePath());
			returnFile = fqFile;
		}
				
		return returnFile;
	}

	@Override
	public InputStream download(String pathToFile) throws Exception {
		InputStream returnInputStream = null;
		
		try {
			File fqFile = internalDownload(pathToFile);
			if (!fqFile.exists())
				throw new Exception("Unable to download file " + pathToFile + " using scp because the file couldn't be created!");
			
			InputStream fs = new FileInputStream(fqFile);
			returnInputStream = new BufferedInputStream(fs);
			_files.add(fqFile);
		} catch (IOException e) {
			throw new Exception("Error during SCP download: " + e);
		}
		return returnInputStream;
	}

	@Override
	public boolean completeDownload() {
		removeFiles("completeDownload");
		return true;
	}

	@Override
	public void disconnect() {
		try {
			if ( this.useGanymedClient ) {
				if (_session != null)
					_session.close();
	
				if (_connection != null)
					_connection.close();
	
				_scp = null;
				_session = null;
				_connection = null;
			} else {
				if ( _log.isDebugEnabled() )
					_log.debug("Closing the sshj session to the host: "+this.server+".");
				if ( sshjClient != null && sshjClient.isConnected() )
					sshjClient.disconnect();
			}
		} catch (Exception e) {
			_log.error("Exception while disconnecting scp." + e.toString());
		} finally {
			removeFiles("disconnect");
		}
	}

	/**
	 * User authentication to the ssh server.
	 * @param options - map with the username and the specific authentication values.
	 * 
	 * @throws Exception - preventing a successful authentication 
	 * @throws IOException - on communication errors with the server.  
	 */
	private void authenticate(Map options) throws Exception, IOException 
	{
		// authenticate
		String user = (String) options.get("user");
		String server = (String)options.get("host");
		
		List methods = (List) options.get(SCPFileTransport.AUTH_METHODS);
		
		if ( this.useGanymedClient ) {
			if (methods == null) { 
				_log.debug("method arg null, asking connection");
                
				// try getting a suggestion from the server
				String[] meths = _connection.getRemainingAuthMethods(user);
				if (meths != null) {
					methods = Arrays.asList(meths);
					_log.debug("Connection getRemainingAuthMethods returned ["+ methods + "].");
				}
				int len = 0;
				if (null != methods) len = methods.size();
				if (len == 0)  {
					_log.warn("no list provided from config or server defaulting to password and if fails keyboard-interactive");
                    
                    methods = new ArrayList();
                    // wasn't provided so check to see what we have
                    if (options.get(AUTH_TYPE_PASSWORD) != null) { 
                    	if (_connection.isAuthMethodAvailable(user, AUTH_TYPE_PASSWORD))
                            methods.add(AUTH_TYPE_PASSWORD);
                    
                        if (_connection.isAuthMethodAvailable(user, AUTH_TYPE_KEYBOARD_INTERACTIVE))
                        	methods.add(AUTH_TYPE_KEYBOARD_INTERACTIVE);
                        
                    } else if (getPublicKey(options) != null)
                        methods.add(AUTH_TYPE_PUBLICKEY);
					
				}
				
			} else {
				_log.debug("User specified methods '" + methods + "'");
			}
		} else {
			if (methods == null) { 
				methods = new ArrayList();
                // wasn't provided so check to see what we have
                if (options.get(AUTH_TYPE_PASSWORD) != null) {
                	methods.add(AUTH_TYPE_PASSWORD);
                    methods.add(AUTH_TYPE_KEYBOARD_INTERACTIVE);
                } else if ( options.get(ATTR_PRIVATE_KEY_FILE_PATH) != null ) {
                	methods.add(AUTH_TYPE_PUBLICKEY);
                }
			} else {
	  				_log.debug("User specified methods '" + methods + "'");
	  		}
	  		
		}
		
		if (methods != null) {
			// now try each method 
			boolean success = false;
			Iterator iterator = methods.iterator(); 
			while(iterator.hasNext()) {
				// there is a method type to support 
				String method = (String)iterator.next();
	            _log.debug("Attempting to authenticate with method  [" + method + "]");
				success = authToServer(options, method);
				if (!success) 
					_log.debug(method + " auth try failed. continuing...");
				else
					break;
			} 
			
			if (success) {
				// stop trying
	  		} else {
	  			// out of options
				throw new Exception(" Could not authenticate with " + methods + " to " + server);
	  		}
		}
	}

	/**
	 * Supports authentication mechanisms defined in the <code>AUTH_TYPE_<TYPE></code> 
	 * constants.
	 * 
	 * @param options - map with authentication parameters.
	 * @param type - string representing the auth type. Check <code>AUTH_TYPE_<TYPE></code> 
	 *               constants.
	 * @return <code>boolean</code> true if the authentication was successful,
	 *         otherwise false. 
	 * @throws IOException - preventing a successful authentication
	 */
	private boolean authToServer(Map options, String type) throws IOException {
		boolean success = false;
		String user =  (String) options.get("user");
		String password = (String) options.get(AUTH_TYPE_PASSWORD);
		if (type.compareTo(AUTH_TYPE_PASSWORD) == 0) {
	  		if ( this.useGanymedClient ) {
				if (_connection.isAuthMethodAvailable(user, AUTH_TYPE_PASSWORD)) {
			  		_log.debug("password method available");
					success = _connection.authenticateWithPassword(user, password);
				} else { 
			  		_log.warn("password requested but not supported.");
				}
			} else {
				try {
					sshjClient.authPassword(user, password);
					success = true;
				} catch (Exception ioExc) {
					success = false;
					if ( _log.isErrorEnabled() )
						_log.error("Failed to authenticate provided ssh credentials to the host '"+this.server+"' using password authentication type", ioExc);

				}
			}
		} else if (type.compareTo(AUTH_TYPE_PUBLICKEY) == 0) {

	  		_log.debug("publickey method being used.");

	  		// get the pass phrase for the key
			String privateKeyPassphrase = (String) options.get(ATTR_PASSPHRASE_PRIVATE_KEY);
			if(privateKeyPassphrase == null) {
				privateKeyPassphrase = "";
			}

			if ( this.useGanymedClient ) {
				if (_connection.isAuthMethodAvailable(user, AUTH_TYPE_PUBLICKEY)) {
			  		String key = getPublicKey(options);
			  		if (key != null) {
				  		CharArrayWriter write = new CharArrayWriter(key.length());
				  		write.append(key);
				  		char key2Use[] = write.toCharArray();
				  		if (key2Use.length > 0) {
			                _log.debug("using public key authentication.");
							success = _connection.authenticateWithPublicKey(user, key2Use, privateKeyPassphrase);
						}
					} else {
						_log.debug("public key was requested but there was a missing public key.");
					}
				} else {
					_log.warn("publickey requested but not supported.");
				}
			} else {
				String privateKeyFile = (String) options.get(ATTR_PRIVATE_KEY_FILE_PATH);
				File keyFile = new File(privateKeyFile);

				if ( _log.isDebugEnabled() )
					_log.debug("Authenticating with PUBLIC KEY");
				if(keyFile.isFile()) {
					if(privateKeyPassphrase.trim().length() <= 0 && _log.isDebugEnabled())
						_log.debug("No passphrase provided. In case of authentication failure please make sure private key is not passphrase protected.");

					KeyProvider keys;
					if(privateKeyPassphrase.trim().length() > 0) {
						  char[] kp = privateKeyPassphrase.trim().toCharArray();
						  keys = sshjClient.loadKeys(privateKeyFile, PasswordUtils.createOneOff(kp));
					} else { 
						  keys = sshjClient.loadKeys(privateKeyFile);
					}

					try {
						sshjClient.authPublickey(user, keys);
						success = true;
					} catch (Exception ioExc) {
						success = false;
						if ( _log.isErrorEnabled() )
							_log.error("Failed to authenticate provided ssh credentials to the host '"+this.server+"' using public key authentication type", ioExc);
					}
			  }
			}
		} else if (type.compareTo(AUTH_TYPE_KEYBOARD_INTERACTIVE) == 0) {
	  		_log.debug("keyboard-interactive method being used.");
			if ( this.useGanymedClient ) {
				if (_connection.isAuthMethodAvailable(user, AUTH_TYPE_KEYBOARD_INTERACTIVE)) {
				  	success = _connection.authenticateWithKeyboardInteractive(user, new ChallengeHandler(password));
				} else {
					_log.warn("keyboard-interactive requested but not supported.");
				}
		  } else {
			  try {
				  PasswordFinder pfinder = PasswordUtils.createOneOff(password.toCharArray());
				  sshjClient.auth(user, new AuthKeyboardInteractive(new PasswordResponseProvider(pfinder)));
				  success = true;
			  } catch (Exception ioExc) {
				  success = false;
				  if ( _log.isErrorEnabled() )
					  _log.error("Failed to authenticate provided ssh credentials to the host '"+this.server+"' using keyboard-interactive authentication type", ioExc);

			  }
		  }
		} else {
	  		_log.warn("unimplemented auth method type[" + type + "] ignoring...");
		}

		dumpBuffers();
		return success;

	}

	/**
	 * Download the file from the remote location.
	 * 
	 * @param pathToFile - where to download the file from. Could be a fully
	 * 						qualified path.
	 * @return <code>File</code> the file to return. The file is present in the
	 * 						destination directory here.
	 * @throws Exception
	 */
	private File internalDownload(String pathToFile) throws Exception {
		File downloadedFile = null;
		try {
			File pathFile = new File(pathToFile);
			String relativeName = pathFile.getName();

			/*  Added quotes to handle filenames or directory names with spaces*/
			pathToFile = "\"" + pathToFile + "\"";
			String tempDir = getDestinationDir();
			_log.debug("About to download [" + pathToFile + "] to [" + tempDir + "]");
	 		if ( this.useGanymedClient )
				_scp.get(pathToFile, tempDir);
			else
				sshjClient.newSCPFileTransfer().download(pathToFile, new FileSystemFile(tempDir));
			
			_log.debug("scp get call returned without issue.");
			
			dumpBuffers();
			downloadedFile = new File(tempDir + File.separatorChar + relativeName);

			if (!downloadedFile.exists()) {
				disconnect();
				throw new Exception("Unable to download file " + pathToFile + " using scp. SCP returned but there were problem creating the file.");
			}
			
			_log.debug("File Downloaded To: " + downloadedFile.getAbsolutePath());
			
		} catch (IOException io) {
			disconnect();
			throw new Exception("Error during download of file[ " + pathToFile + "]." + io);
		}

		if (downloadedFile == null) {
			disconnect();
			throw new Exception("File was returned was null!" + pathToFile);
		}
		
		return downloadedFile;
	}

	/**
	 * Retrieve the public key from the options map. The key is provided
	 * either as "privateKey" or "publicKey" of the options map.
	 *  
	 * @param options - containing the "privateKey" or "publicKey".
	 * @return <code>String</code> private or public key. 
	 * 		   <code>null</code> if nothing was found.
	 */
	private String getPublicKey(Map options) {
		String publicKey = null;

		/**
		 * <b>Possible values that we support:</b>
		 * 1. privateKey
		 * 2. publicKey 
		 */
		publicKey = (String) options.get("privateKey");

		if (publicKey == null) {
			publicKey = (String) options.get("publicKey");
		}

		return publicKey;
	}

	private String getDestinationDir() {
		String dest = System.getProperty("java.io.tmpdir");
		String returnString = _destinationDirectory == null ? dest : _destinationDirectory;
		return returnString;
	}

	private void dumpBuffers() {

		if (_log.isDebugEnabled()) {
			if (_stdout != null) {
				_log.debug("STDOUT: " + this.getStreamContents(_stdout));
			}
			
			if (_stderr != null) {
				_log.debug("STDERR: " + this.getStreamContents(_stderr));
			}
		}

	}

	private void removeFiles(String from) {

		if (_files != null) {
			ArrayList clone = new ArrayList(_files);
			Iterator iterator = clone.iterator();

			while (iterator.hasNext()) {
				File file = (File) iterator.next();
				_log.debug("Attempting to remove [" + file.getAbsolutePath() + "]");
				if (file.exists()) {
					boolean removed = file.delete();
					if (!removed)
						_log.debug("Could not remove file [" + file.getAbsolutePath() + "] from [" + from + "]");
					else {
						_files.remove(file);
						_log.debug("REMOVED [" + file.getAbsolutePath() + "]");
					}
				} else
					_log.debug("Could not cleanup [" + file.getAbsolutePath() + "] because it did not exist.");
			}
		}
	}

	private String getStreamContents(InputStream stream) {
		StringBuffer b = new StringBuffer();

		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
			String line = null;
			if (reader.ready()) {
				while ((line = reader.readLine()) != null) {
					b.append(line);
				}

			}
		} catch (Exception e) {
			_log.debug("Unable to read stream: " + e.toString());
		}

		return b.toString();
	}

	/**
	 * Answers keyboard-interactive challenges with the configured password.
	 */
	private class ChallengeHandler implements InteractiveCallback {
		private String _password;

		public ChallengeHandler(String password) {
			_password = password;
		}

		public String[] replyToChallenge(String name, String instruction, int numPrompts, String[] prompt, boolean[] echo) {
			if (_log.isDebugEnabled())
				_log.debug("replyToChallenge [" + name + "] instruction [" + instruction + "] numPrompts [" + numPrompts + "] prompts '" + dumpPrompts(prompt) + "' echos [" + dumpEchos(echo) + "]");

			String replys[] = new String[numPrompts];

			if (numPrompts > 0) {
				replys = new String[1];
				replys[0] = _password;
			}

			return replys;
		}

		private String dumpPrompts(String[] prompts) {
			StringBuilder builder = new StringBuilder();

			if (prompts != null && prompts.length > 0) {
				for (String prompt : prompts) {
					if (builder.length() > 0)
						builder.append(",");

					builder.append(prompt);
				}
			}

			return builder.toString();
		}

		private String dumpEchos(boolean[] echos) {
			StringBuilder builder = new StringBuilder();

			if (echos != null && echos.length > 0) {
				for (boolean echo : echos) {
					if (builder.length() > 0)
						builder.append(",");

					builder.append(echo);
				}
			}

			return builder.toString();
		}
	}
}
