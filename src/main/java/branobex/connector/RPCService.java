package branobex.connector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.google.gson.Gson;

import branobex.object.RpcRequest;
import branobex.object.RpcResponse;
import branobex.tools.GeneralException;
import branobex.tools.Util;

/**
 * A client of the IQService. Each request goes out as one line of JSON over a TCP connection
 * that stays open until close(), and its response comes back as one line. Values of the
 * encrypted attributes are marked with {enc} and encoded before they leave.
 */
public class RPCService {

    private static Log _log = LogFactory.getLog(RPCService.class);

    /**
     * The prefix of a value encrypted for the wire.
     */
    public static final String ENCRYPTED_PREFIX = "{enc}";

    private static final int TIMEOUT_MILLIS = 30000;

    private static final Gson GSON = new Gson();

    private String _host;

    private int _port;

    /**
     * Names of the attributes to encrypt; "*x*" matches every name holding x.
     */
    private List<String> _encryptedAttributes = new ArrayList<String>();

    private Socket _socket;

    private BufferedReader _in;

    private Writer _out;

    public RPCService(String host, int port) {
        _host = host;
        _port = port;
    }

    public void addEncryptedAttribute(String name) {
        _encryptedAttributes.add(name.toLowerCase());
    }

    /**
     * The value in the encoding the IQService expects of passwords: UTF-8 in Base64.
     */
    public static String encode(String value) {
        return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sends the request and reads its response.
     *
     * @throws GeneralException when the service cannot be reached, or reports errors; the
     *         message then holds the service's error text
     */
    public RpcResponse execute(RpcRequest request) throws GeneralException {
        RpcRequest wire = new RpcRequest(request.getService(), request.getMethod(), encrypt(request.getData()));
        wire.setRequestId(request.getRequestId());
        String line;
        try {
            if (_socket == null) {
                _socket = new Socket();
                _socket.connect(new InetSocketAddress(_host, _port), TIMEOUT_MILLIS);
                _socket.setSoTimeout(TIMEOUT_MILLIS);
                _in = new BufferedReader(new InputStreamReader(_socket.getInputStream(), StandardCharsets.UTF_8));
                _out = new OutputStreamWriter(_socket.getOutputStream(), StandardCharsets.UTF_8);
            }
            _out.write(GSON.toJson(wire) + "\n");
            _out.flush();
            line = _in.readLine();
        } catch (IOException e) {
            close();
            throw new GeneralException("Unable to reach the IQService at " + _host + ":" + _port + ": " + e);
        }
        if (line == null) {
            close();
            throw new GeneralException("The IQService at " + _host + ":" + _port + " closed the connection.");
        }
        RpcResponse response = GSON.fromJson(line, RpcResponse.class);
        if (response.hasErrors()) {
            throw new GeneralException("Error(s) reported back from the IQService: "
                    + Util.listToCsv(response.getErrors()));
        }
        return response;
    }

    public void close() {
        if (_socket != null) {
            try {
                _socket.close();
            } catch (IOException e) {
                _log.debug("Closing the IQService connection failed: " + e.getMessage());
            }
            _socket = null;
        }
    }

    /**
     * A copy of the map in which the values of the encrypted attributes, at any depth of nested
     * maps, are marked and encoded.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> encrypt(Map<String, Object> data) {
        if (data == null) {
            return null;
        }
        Map<String, Object> copy = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Map) {
                value = encrypt((Map<String, Object>) value);
            } else if (value != null && isEncrypted(entry.getKey())) {
                value = ENCRYPTED_PREFIX + encode(value.toString());
            }
            copy.put(entry.getKey(), value);
        }
        return copy;
    }

    private boolean isEncrypted(String name) {
        String lower = name.toLowerCase();
        for (String pattern : _encryptedAttributes) {
            boolean wildcard = pattern.length() > 1 && pattern.startsWith("*") && pattern.endsWith("*");
            if (wildcard ? lower.contains(pattern.substring(1, pattern.length() - 1)) : lower.equals(pattern)) {
                return true;
            }
        }
        return false;
    }
}
