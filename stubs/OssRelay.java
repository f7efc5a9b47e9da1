/*
 * Part of the Aliyun OSS stand-in, for local runs and tests only: the OSS SDK sends uploads of unknown length with
 * "Transfer-Encoding: chunked", which S3Proxy refuses (it needs Content-Length). This relay takes each request,
 * reads its body whole and forwards it to S3Proxy with its length, then hands the answer back.
 * Run: java stubs/OssRelay.java [port=9000] [s3proxy=http://127.0.0.1:9001]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public class OssRelay {
	static final Set<String> NOT_FORWARDED = Set.of("host", "content-length", "connection", "expect", "upgrade", "transfer-encoding");
	static final HttpClient CLIENT = HttpClient.newHttpClient();
	static String target;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
		target = args.length > 1 ? args[1] : "http://127.0.0.1:9001";
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		server.createContext("/", OssRelay::relay);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("oss relay on 127.0.0.1:" + port + " to " + target);
	}

	static void relay(HttpExchange exchange) throws IOException {
		try (exchange) {
			byte[] body = exchange.getRequestBody().readAllBytes();
			HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(target + exchange.getRequestURI().toString()))
					.method(exchange.getRequestMethod(), body.length == 0 ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
			exchange.getRequestHeaders().forEach((name, values) -> {
				if (!NOT_FORWARDED.contains(name.toLowerCase())) {
					values.forEach(value -> request.header(name, value));
				}
			});
			HttpResponse<byte[]> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
			for (Map.Entry<String, List<String>> header : response.headers().map().entrySet()) {
				if (!NOT_FORWARDED.contains(header.getKey().toLowerCase()) && !header.getKey().startsWith(":")) {
					exchange.getResponseHeaders().put(header.getKey(), header.getValue());
				}
			}
			boolean head = "HEAD".equals(exchange.getRequestMethod());
			response.headers().firstValue("Content-Length").filter(length -> head).ifPresent(length -> exchange.getResponseHeaders().set("Content-Length", length));
			byte[] answer = response.body();
			exchange.sendResponseHeaders(response.statusCode(), head || answer.length == 0 ? -1 : answer.length);
			if (!head && answer.length > 0) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(answer);
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
