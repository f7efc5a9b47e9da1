/*
 * Base for the HTTP tests: each subclass boots the whole service on a random port with a fresh H2
 * in-memory database and talks to it through one shared JDK HttpClient. send builds every request,
 * and get, getJson and postJson wrap it for plain and JSON calls. upload writes a multipart body
 * by hand; its short form also asserts success and returns only the data node. Extra headers are
 * passed as alternating name and value strings, as in ALICE.
 */
package com.lc.ibps.cloud.file;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.test.annotation.DirtiesContext;

/**
 * The service on a random port with its own in-memory database; requests go over HTTP as a client sends them.
 * Needs the hosts of stubs/hosts.sh. Each class gets its own context: the service's static helpers (AppUtil, RedisUtil) hold one.
 */
@DirtiesContext
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT, properties = "spring.datasource.url=jdbc:h2:mem:${random.uuid}")
public abstract class ServiceTestSupport {
	protected static final ObjectMapper MAPPER = new ObjectMapper();
	/**
	 * Alternating header names and values, handed straight to HttpRequest.Builder.headers, which
	 * needs an even count. They pass the user id and account to the service.
	 */
	protected static final String[] ALICE = { "X-User-Id", "alice", "X-User-Account", "alice" };
	private static final HttpClient CLIENT = HttpClient.newHttpClient();
	/**
	 * Fixed multipart boundary; the body is split on it, so part content must not contain it.
	 */
	private static final String BOUNDARY = "----test-boundary";

	@LocalServerPort
	protected int port;

	protected HttpResponse<byte[]> send(String method, String path, String contentType, byte[] body, String... headers) throws Exception {
		// The method is set explicitly so that a POST can go out with noBody when no bytes are
		// given.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
		if (contentType != null) {
			request.header("Content-Type", contentType);
		}
		// Builder.headers does not accept an empty array, so it is called only when pairs were
		// given.
		if (headers.length > 0) {
			request.headers(headers);
		}
		// Bodies come back as raw bytes whatever the status, so callers can compare binary
		// downloads and also read codes such as 404.
		return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	protected HttpResponse<byte[]> get(String path, String... headers) throws Exception {
		return send("GET", path, null, null, headers);
	}

	protected JsonNode getJson(String path, String... headers) throws Exception {
		// Parses the body as JSON whatever the status; a body that is not JSON makes readTree
		// throw.
		return MAPPER.readTree(get(path, headers).body());
	}

	protected JsonNode postJson(String path, Object body, String... headers) throws Exception {
		// A null body sends no body at all, as used for POSTs whose parameters travel in the query
		// string.
		byte[] json = body == null ? null : MAPPER.writeValueAsBytes(body);
		return MAPPER.readTree(send("POST", path, "application/json", json, headers).body());
	}

	/**
	 * Multipart POST: the file as part "file" (or the name given in fields under "@part"), and form fields.
	 */
	protected JsonNode upload(String path, String fileName, byte[] data, Map<String, String> fields, String... headers) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Each field except the @part key becomes a text part ahead of the file. Values are
		// written as UTF-8 with no escaping.
		for (Map.Entry<String, String> field : fields.entrySet()) {
			if (!field.getKey().equals("@part")) {
				body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n\r\n" + field.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
			}
		}
		// The file part is named file unless @part gives another name, such as the field name the
		// ueditor config reports.
		body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fields.getOrDefault("@part", "file") + "\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(data);
		// A CRLF ends the file bytes, then the boundary followed by two dashes closes the body.
		body.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return MAPPER.readTree(send("POST", path, "multipart/form-data; boundary=" + BOUNDARY, body.toByteArray(), headers).body());
	}

	/**
	 * Posts to /upload/upload with no extra fields. It fails the test, showing the whole answer,
	 * unless state is 200, and returns the data node, which holds the stored record.
	 */
	protected JsonNode upload(String fileName, byte[] data, String... headers) throws Exception {
		JsonNode result = upload("/upload/upload", fileName, data, Map.of(), headers);
		assertEquals(200, result.path("state").asInt(), result.toString());
		return result.path("data");
	}
}
