/*
 * Starts the application through its main method on fixed port 18931, with preview output under
 * target/start-test, and checks that the health endpoint answers 200. It then waits for the
 * preview cleaner. Of two files in the openOffice folder, both two hours old, the one ending in
 * .timeout.pdf must be deleted and the plain one kept.
 */
package com.lc.ibps.cloud.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.junit.jupiter.api.Test;

/**
 * The start class brings the service up and starts the preview-file cleaner, which first runs a minute after the start.
 */
class StartTest {

	@Test
	void mainStartsTheServiceAndTheCleaner() throws Exception {
		Path folder = Paths.get("target/start-test/openOffice");
		Files.createDirectories(folder);
		Path stale = Files.writeString(folder.resolve("1.abc.timeout.pdf"), "stale");
		Path kept = Files.writeString(folder.resolve("1.pdf"), "kept");
		// Both files get the same age, so which one survives depends on the name alone.
		FileTime old = FileTime.from(Instant.now().minus(2, ChronoUnit.HOURS));
		Files.setLastModifiedTime(stale, old);
		Files.setLastModifiedTime(kept, old);

		FileServerApplication.main(new String[] { "--server.port=18931", "--spring.datasource.url=jdbc:h2:mem:start", "--office.outputDir=target/start-test",
				"--auto.clean.preview.file.interval=1" });
		HttpResponse<String> health = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:18931/file/fastdfs/health")).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(200, health.statusCode());

		// Polls once a second for up to 90 seconds, allowing for the cleaner's first run a minute
		// after start, and stops early once the file is gone.
		for (int i = 0; i < 90 && Files.exists(stale); i++) {
			Thread.sleep(1000);
		}
		assertTrue(Files.notExists(stale), "stale preview file left");
		assertTrue(Files.exists(kept));
	}
}
