package com.lc.ibps.cloud.file;

import java.nio.file.Files;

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

	@Test
	void docxPreviewsAsPdf() throws Exception {
		byte[] docx = Files.readAllBytes(PreviewJobsTest.OFFICE.resolve("letter.docx"));
		PreviewJobsTest.assertPdf(get("/download/preview?attachmentId=" + upload("letter.docx", docx).path("id").asText()));
	}
}
