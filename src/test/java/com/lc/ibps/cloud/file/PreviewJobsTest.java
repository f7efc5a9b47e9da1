/*
 * Drives the endpoints that make stored attachments viewable: office documents become PDF, images
 * and text are served as themselves, folders are zipped and avatars fall back to a default.
 * makeSamples builds the inputs once per class, and convert skips outputs that already exist, so
 * samples carry over between runs. PreviewRemoteOfficeTest also calls makeSamples and reads
 * OFFICE. Previews are written under target/preview and path downloads are rooted at
 * target/attach, so tests can inspect those folders directly.
 */
package com.lc.ibps.cloud.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.base.framework.validation.handler.HandlerValidationUtil;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.test.context.TestPropertySource;

/**
 * Office previews in local mode (jodconverter 4 starts LibreOffice itself), images, text, zip download and avatar.
 */
@TestPropertySource(properties = { "office.outputDir=target/preview", "file.attach-path=target/attach" })
class PreviewJobsTest extends ServiceTestSupport {
	// Folder of sample office files, also read by other test classes.
	static final Path OFFICE = Paths.get("target/office-samples");
	// Bytes of a 2 by 2 PNG, filled in by makeSamples before any test runs.
	static byte[] PNG;

	/**
	 * A PNG, and a real .docx and .xlsx made by LibreOffice from text and CSV.
	 */
	@BeforeAll
	static void makeSamples() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 2 by 2 RGB image is enough for ImageIO to write a valid PNG.
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		PNG = png.toByteArray();
		Files.createDirectories(OFFICE);
		Files.writeString(OFFICE.resolve("letter.txt"), "Dear reader,\nthis is a preview.\n");
		Files.writeString(OFFICE.resolve("sheet.csv"), "name,amount\nfirst,1\nsecond,2\n");
		convert("docx", "letter.txt");
		convert("xlsx", "sheet.csv");
	}

	static void convert(String format, String file) throws Exception {
		// The regex replaces everything from the first dot, so letter.txt with docx checks for
		// letter.docx and skips the conversion when that file exists.
		if (Files.exists(OFFICE.resolve(file.replaceAll("\\..*", "." + format)))) {
			return;
		}
		// soffice runs headless with its own profile folder under target/soffice-samples and
		// writes the converted file into OFFICE, beside the source.
		Process process = new ProcessBuilder("soffice", "--headless", "-env:UserInstallation=file://" + new File("target/soffice-samples").getAbsolutePath(),
				"--convert-to", format, "--outdir", OFFICE.toString(), OFFICE.resolve(file).toString()).inheritIO().start();
		// A nonzero exit fails the whole class setup, since the samples the tests read would then
		// be missing.
		assertEquals(0, process.waitFor());
	}

	// Uploads the named file from OFFICE under the same name and returns the new attachment id.
	String uploadSample(String name) throws Exception {
		return upload(name, Files.readAllBytes(OFFICE.resolve(name))).path("id").asText();
	}

	static void assertPdf(HttpResponse<byte[]> response) {
		assertEquals(200, response.statusCode());
		// Compares the first five bytes with the PDF signature %PDF. A body shorter than five
		// bytes makes new String throw instead.
		assertTrue(new String(response.body(), 0, 5).startsWith("%PDF"), "not a PDF");
	}

	@Test
	void officeFilesPreviewAsPdf() throws Exception {
		for (String name : new String[] { "letter.docx", "sheet.xlsx" }) {
			HttpResponse<byte[]> response = get("/download/preview?attachmentId=" + uploadSample(name));
			assertEquals("application/pdf", response.headers().firstValue("Content-Type").orElse(""), name);
			assertPdf(response);
		}
	}

	@Test
	void aPreviewWhileAnotherRequestHoldsTheLockConvertsIntoATimeoutFile() throws Exception {
		String id = uploadSample("letter.docx");
		// Takes the attachment/preview unique lock on this id, as a concurrent request would, so
		// the preview below finds it held.
		IHandlerValidator<UniqueHandlerValidation> other = HandlerValidationUtil.createUniqueHandlerValidator2("attachment", "preview", null, null);
		other.validate(new String[] { id });
		try {
			// Even with the lock held, the preview must still return a PDF. The finally block
			// releases the lock whether or not the assertion passes.
			assertPdf(get("/download/preview?attachmentId=" + id));
		} finally {
			HandlerValidationUtil.processAfterInvoke(other);
		}
		// A conversion made while the lock is held is written into the openOffice folder under a
		// name that starts with the id and ends in .timeout.pdf.
		try (Stream<Path> files = Files.list(Paths.get("target/preview/openOffice"))) {
			assertTrue(files.map(Path::getFileName).map(Path::toString).anyMatch(name -> name.startsWith(id + ".") && name.endsWith(".timeout.pdf")));
		}
	}

	@Test
	void imagesPreviewAsPngAndTextInTheCharsetAsked() throws Exception {
		HttpResponse<byte[]> image = get("/download/preview?attachmentId=" + upload("dot.png", PNG).path("id").asText());
		assertTrue(image.headers().firstValue("Content-Type").orElse("").startsWith("image/png"));
		assertArrayEquals(PNG, image.body());

		// GBK bytes differ from UTF-8, so identical bytes plus GBK in the Content-Type show the
		// text is passed through unchanged and labelled with the charset asked for.
		byte[] gbk = "预览文字".getBytes(Charset.forName("GBK"));
		HttpResponse<byte[]> text = get("/download/preview?charset=GBK&attachmentId=" + upload("gbk.txt", gbk).path("id").asText());
		assertTrue(text.headers().firstValue("Content-Type").orElse("").contains("GBK"));
		assertArrayEquals(gbk, text.body());
	}

	@Test
	void officeConvertsThenPdfServesItButNotOutsideItsFolder() throws Exception {
		String id = uploadSample("letter.docx");
		// office converts the document first; pdf then serves the converted file by attachment id.
		assertEquals(200, get("/download/office?attachmentId=" + id).statusCode());
		assertPdf(get("/download/pdf?attachmentId=" + id));
		// Places a PDF one level above the converted files. An id of ../x must not reach it and
		// answers 404.
		Files.writeString(Paths.get("target/preview/x.pdf"), "outside");
		assertEquals(404, get("/download/pdf?attachmentId=../x").statusCode());
	}

	@Test
	void downloadByPathZipsAFolderUnderTheAttachmentRoot() throws Exception {
		Path folder = Paths.get("target/attach/export/batch");
		Files.createDirectories(folder);
		Files.writeString(folder.resolve("a.txt"), "zipped");
		// delete=true asks for the zip built from the folder to be removed after sending, which
		// the check on batch.zip confirms.
		HttpResponse<byte[]> zip = get("/download/downloadByPath?filePath=export/batch&fileName=batch&delete=true");
		try (ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip.body()))) {
			assertEquals("a.txt", entries.getNextEntry().getName());
			assertEquals("zipped", new String(entries.readAllBytes()));
		}
		assertFalse(Files.exists(Paths.get("target/attach/export/batch.zip")));
		// A path that climbs out of the attachment root answers 404.
		assertEquals(404, get("/download/downloadByPath?filePath=../attach&fileName=x").statusCode());
	}

	@Test
	void avatarIsTheStoredImageOrTheDefault() throws Exception {
		assertArrayEquals(PNG, get("/download/getAvatar?attachmentId=" + upload("face.png", PNG).path("id").asText()).body());
		// An unknown id gets the default image from the webapp folder, byte for byte.
		byte[] placeholder = Files.readAllBytes(Paths.get("src/main/webapp/commons/image/default_use_image.jpg"));
		assertArrayEquals(placeholder, get("/download/getAvatar?attachmentId=unknown").body());
	}
}
