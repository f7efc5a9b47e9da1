package com.lc.ibps.cloud.file;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.test.context.TestPropertySource;

/**
 * Office preview in the socket mode: jodconverter 2.2.1 against the soffice that stubs/hosts.sh starts on 127.0.0.1:8100.
 */
@TestPropertySource(properties = { "office.method=socket", "office.outputDir=target/preview-remote" })
class PreviewRemoteOfficeTest extends ServiceTestSupport {

	@BeforeAll
	static void makeSamples() throws Exception {
		PreviewJobsTest.makeSamples();
	}

	/**
	 * Open connections to the office server on 127.0.0.1:8100 (port 1FA4, state 01 in /proc/net/tcp and tcp6).
	 */
	static long officeConnections() throws Exception {
		long count = 0;
		for (String table : new String[] { "/proc/net/tcp", "/proc/net/tcp6" }) {
			count += Files.readAllLines(Paths.get(table)).stream().map(line -> line.trim().split("\\s+"))
					.filter(fields -> fields[2].endsWith(":1FA4") && fields[3].equals("01")).count();
		}
		return count;
	}

	@Test
	void docxPreviewsAsPdfAndLeavesNoConnectionOpen() throws Exception {
		byte[] docx = Files.readAllBytes(PreviewJobsTest.OFFICE.resolve("letter.docx"));
		long connections = officeConnections();
		PreviewJobsTest.assertPdf(get("/download/preview?attachmentId=" + upload("letter.docx", docx).path("id").asText()));
		assertEquals(connections, officeConnections());
	}
}
