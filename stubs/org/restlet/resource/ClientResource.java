// Stand-in for Restlet's org.restlet.resource.ClientResource: wrap() turns an annotated interface into HTTP calls
// with JSON bodies (snake_case names) and preemptive Basic authentication.
package org.restlet.resource;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;

import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Status;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class ClientResource {

	/**
	 * Names are mapped to snake_case and unknown fields are ignored, which Restlet's Jackson
	 * converter does not do by default.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	private final String uri;
	private ChallengeResponse challengeResponse;
	private Status status;
	private HttpURLConnection connection;

	public ClientResource(String uri) {
		this.uri = uri;
	}

	public void setChallengeResponse(ChallengeResponse challengeResponse) {
		this.challengeResponse = challengeResponse;
	}

	public Status getStatus() {
		return status;
	}

	public void release() {
		if (connection != null) {
			connection.disconnect();
		}
	}

	@SuppressWarnings("unchecked")
	public <T> T wrap(Class<T> resourceInterface) {
		return (T) Proxy.newProxyInstance(resourceInterface.getClassLoader(), new Class<?>[] { resourceInterface },
				new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
						return call(method, args == null ? null : args[0]);
					}
				});
	}

	private Object call(Method method, Object body) throws Exception {
		// The annotation value is ignored and bodies are always JSON, unlike Restlet, which reads
		// that value to choose media types.
		String verb = method.isAnnotationPresent(Post.class) ? "POST"
				: method.isAnnotationPresent(Delete.class) ? "DELETE" : "GET";
		HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
		connection = conn;
		conn.setRequestMethod(verb);
		conn.setRequestProperty("Accept", "application/json");
		if (challengeResponse != null && challengeResponse.getScheme() == ChallengeScheme.HTTP_BASIC) {
			String pair = challengeResponse.getIdentifier() + ":" + new String(challengeResponse.getSecret());
			conn.setRequestProperty("Authorization",
					"Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
		}
		if (body != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = conn.getOutputStream()) {
				MAPPER.writeValue(out, body);
			}
		}
		status = new Status(conn.getResponseCode());
		if (status.getCode() >= 400) {
			conn.disconnect();
			throw new ResourceException(status);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = conn.getInputStream()) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				bytes.write(buffer, 0, n);
			}
		}
		if (bytes.size() == 0) {
			return null;
		}
		return MAPPER.readValue(bytes.toByteArray(), MAPPER.constructType(method.getGenericReturnType()));
	}
}
