/*
 * Serves attachment download, preview, image, avatar and editor endpoints, reading bytes through
 * the upload service inherited from GenericUploadProvider and writing them to the servlet
 * response. Office documents are converted to PDF in a shared "openOffice" output directory.
 * preview holds a per-attachment unique lock, and office2pdf holds a second lock while writing the
 * source copy. When another request holds a lock and the expected file is missing, the caller
 * waits up to three seconds, then works on uid-suffixed file names instead. Conversion uses either
 * one static, lazily started OfficeManager or a socket connection to an office service. Most
 * failures are logged and answered with RequestUtil.responseNotExsitsFile instead of being thrown.
 */
package com.lc.ibps.cloud.file.provider;

import cn.hutool.core.io.FileUtil;

import com.artofsolving.jodconverter.DefaultDocumentFormatRegistry;
import com.artofsolving.jodconverter.DocumentConverter;
import com.artofsolving.jodconverter.DocumentFamily;
import com.artofsolving.jodconverter.DocumentFormat;
import com.artofsolving.jodconverter.openoffice.connection.OpenOfficeConnection;
import com.artofsolving.jodconverter.openoffice.connection.SocketOpenOfficeConnection;
import com.artofsolving.jodconverter.openoffice.converter.StreamOpenOfficeDocumentConverter;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.file.FileInfo;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.ArrayUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.ZipUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationErrors;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationUtil;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;
import com.lc.ibps.base.web.util.AppFileUtil;
import com.lc.ibps.base.web.util.RequestUtil;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.file.listener.PdfFileAlterationListenerAdaptor;
import com.lc.ibps.cloud.file.util.FileCleanUtil;
import com.lc.ibps.common.file.persistence.entity.AttachmentPo;
import com.lc.ibps.common.file.repository.AttachmentRepository;
import com.lc.ibps.components.upload.baidu.ueditor.ActionEnter;
import com.lc.ibps.components.upload.util.UploadUtil;
import com.lc.ibps.file.server.api.IDownloadService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Resource;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jodconverter.OfficeDocumentConverter;
import org.jodconverter.office.DefaultOfficeManagerBuilder;
import org.jodconverter.office.OfficeException;
import org.jodconverter.office.OfficeManager;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 文件下载
 */
@Api(tags = "文件下载", value = "文件下载")
@Service
public class DownloadProvider extends GenericUploadProvider implements IDownloadService {

	/**
	 * 是否初始化。
	 */
	private static AtomicBoolean officeManagerInit = new AtomicBoolean(false);
	/**
	 * openOffice管理器
	 */
	private static volatile OfficeManager officeManager = null;

	/**
	 * Used only by preview, to read the attachment's stored extension before any bytes are
	 * fetched.
	 */
	@Resource
	@Lazy
	private AttachmentRepository attachmentRepository;

	/**
	 * 文件下载
	 *
	 * @param attachmentId 附件id
	 */
	@ApiOperation(value = "文件下载", notes = "文件下载")
	@Override
	public void download(@ApiParam(name = "attachmentId", value = "附件id", required = true) @RequestParam(name = "attachmentId", required = true) String attachmentId) {
		try {
			FileInfo fileInfo = getUploadService().downloadFile(attachmentId);
			// An empty FileInfo writes nothing at all, neither the file nor an error response.
			if (BeanUtils.isNotEmpty(fileInfo)) {
				byte[] fileBlob = fileInfo.getFileBytes();
				String fileName = UploadUtil.getFileName(fileInfo.getFileName(), fileInfo.getExt());
				RequestUtil.downLoadFileByByte(getRequest(), getResponse(), fileBlob, fileName);
			}
		} catch (Exception e) {
			// Failures while fetching or writing end here; a further IOException from the error
			// response is ignored.
			logger.error("/upload/download", e);
			try {
				RequestUtil.responseNotExsitsFile(getResponse());
			} catch (IOException e1) {

			}
		}
	}

	/**
	 * 在线文件预览，office文件先转换为pdf再输出。
	 * @param attachmentId 附件id
	 * @param charset      字符编码
	 */
	@ApiOperation(value = "预览", notes = "对于文件的进行预览")
	@Override
	public void preview(@ApiParam(name = "attachmentId", value = "附件id", required = true) @RequestParam(name = "attachmentId", required = true) String attachmentId, @ApiParam(name = "charset", value = "字符编码", required = false) @RequestParam(name = "charset", required = false) String charset) {
		// Declared outside the try so the finally block can close whichever streams were opened.
		ServletOutputStream stream = null;
		InputStream is = null;
		//图片文件
		String[] image = {"jpg", "jpeg", "png", "gif"};
		//office pdf to preview
		String[] office = {"doc", "docx", "ppt", "pptx", "xls", "xlsx"};

		// Stays null for non-office extensions and is still handed to processAfterInvoke in the
		// finally block.
		IHandlerValidator<UniqueHandlerValidation> validator = null;

		try {
			// A missing record makes attachmentPo null, so getExt throws and the outer catch sends
			// the not-exists response.
			AttachmentPo attachmentPo = this.attachmentRepository.get(attachmentId);
			String ext = attachmentPo.getExt();

			//设置响应格式
			if ("pdf".equalsIgnoreCase(ext) || ArrayUtil.contains(office, ext)) {
				getResponse().setContentType("application/pdf");
			} else if (ArrayUtil.contains(image, ext)) {
				getResponse().setContentType("image/png");
			} else {
				getResponse().setContentType("text/html");
			}

			if (ArrayUtil.contains(office, ext)) { //转换成pdf
				String path = FileCleanUtil.getOfficOutputDir();
				String filePath = UploadUtil.mergeAbsolutePath(path, "openOffice");
				String uid = UniqueIdUtil.getId();
				// For id "A1", ext "docx" and uid "U", destFile is <dir>/openOffice/A1.pdf and
				// sourceFile is A1.docx. The timeout names insert ".U" plus TIMEOUT_STR, so each
				// request gets its own fallback paths.
				String destFile = StringUtil.build(filePath, File.separator, attachmentId, ".pdf");
				String destFileTimeout = StringUtil.build(filePath, File.separator, attachmentId, ".", uid, FileCleanUtil.TIMEOUT_STR, "pdf");
				String sourceFile = StringUtil.build(filePath, File.separator, attachmentId, ".", ext);
				String sourceFileTimeout = StringUtil.build(filePath, File.separator, attachmentId, ".", uid, FileCleanUtil.TIMEOUT_STR, ext);

				//检查锁情况，避免重复生成源文件和目标文件造成目标文件不完整问题。
				validator = HandlerValidationUtil.createUniqueHandlerValidator2("attachment", "preview", null, null);
				// Errors mean another request already holds the "attachment"/"preview" lock for
				// this same attachment id.
				HandlerValidationErrors errors = validator.validate(new String[]{attachmentId});
				if (null != errors && errors.hasError()) { //其它请求锁定时使用超时文件
					// If the shared PDF already exists, it is read directly without waiting or
					// converting.
					if (!FileUtil.exist(destFile)) {
						AtomicBoolean lock = new AtomicBoolean(true);
						File outputFile = new File(destFile);
						PdfFileAlterationListenerAdaptor.start(lock, outputFile);
						//等待任务结束
						synchronized (lock) {
							logger.warn("file preview lock waiting.");
							// Object.wait requires the monitor held by the synchronized block. It
							// returns when notified or after 3000 ms, whichever comes first.
							lock.wait(3 * 1000);  //3秒超时锁
						}
						// After the wait, this request always converts into its own uid-suffixed
						// PDF, so it never writes the destination the lock holder may still be
						// producing.
						destFile = destFileTimeout;
						office2pdf(attachmentId, destFile, sourceFile, sourceFileTimeout);
					}
				} else {
					// The lock holder converts into the shared names, which later requests reuse.
					office2pdf(attachmentId, destFile, sourceFile, sourceFileTimeout);
				}

				// The whole PDF is loaded into memory before streaming.
				byte[] readByte = com.lc.ibps.base.core.util.FileUtil.readByte(destFile);
				is = new ByteArrayInputStream(readByte);
			} else {
				FileInfo fileInfo = getUploadService().downloadFile(attachmentId);
				is = new ByteArrayInputStream(fileInfo.getFileBytes());
			}

			HttpServletResponse response = getResponse();
			// The encoding is changed only when a charset was passed, and only before
			// getOutputStream is called.
			if (StringUtil.isNotEmpty(charset)) {
				response.setCharacterEncoding(charset);
			}
			stream = response.getOutputStream();

			// Copies in 1024-byte chunks until read returns -1.
			byte[] bs = new byte[1024];
			int n = 0;
			while ((n = is.read(bs)) != -1) {
				stream.write(bs, 0, n);
			}
			stream.flush();

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			try {
				RequestUtil.responseNotExsitsFile(getResponse());
			} catch (IOException e1) {

			}
		} finally {
			// Runs on every exit path, errors included, so the after-invoke step for the preview
			// lock is never skipped.
			HandlerValidationUtil.processAfterInvoke(validator);

			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Works in two phases: it writes a local copy of the attachment under the "write.source" lock,
	 * then converts it to destFile only if destFile does not already exist. Errors from the first
	 * phase are logged and rethrown after the lock's after-invoke step.
	 */
	public void office2pdf(String attachmentId, String destFile, String sourceFile, String sourceFileTimeout) throws Exception {
		IHandlerValidator<UniqueHandlerValidation> validator = null;
		try {
			//源文件生成
			validator = HandlerValidationUtil.createUniqueHandlerValidator2("attachment", "write.source", null, null);
			HandlerValidationErrors errors = validator.validate(new String[]{attachmentId});
			// Same pattern as preview: another request is writing this attachment's source file.
			if (null != errors && errors.hasError()) { //其它请求锁定时使用超时文件
				if (!FileUtil.exist(sourceFile)) {
					AtomicBoolean lock = new AtomicBoolean(true);
					File outputFile = new File(sourceFile);
					PdfFileAlterationListenerAdaptor.start(lock, outputFile);
					//等待任务结束
					synchronized (lock) {
						logger.warn("file preview write source file lock waiting.");
						lock.wait(3 * 1000);  //3秒超时锁
					}
					// Reassigned so the conversion below reads this request's private copy, not
					// the possibly half-written shared file.
					sourceFile = sourceFileTimeout;
					writeSourceFile(attachmentId, sourceFile);
				}
			} else {
				writeSourceFile(attachmentId, sourceFile);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			// The source lock is finished here, before conversion, so conversion itself is not
			// guarded by it.
			HandlerValidationUtil.processAfterInvoke(validator);
		}
		//转换
		if (!FileUtil.exist(destFile)) {
			office2PDF(sourceFile, destFile);
		}
	}

	private void writeSourceFile(String attachmentId, String sourceFile) throws Exception {
		// Existing files are kept. Otherwise parent folders are created first, then the downloaded
		// bytes are written.
		if (!FileUtil.exist(sourceFile)) {
			com.lc.ibps.base.core.util.FileUtil.createFolderFile(sourceFile);
			FileInfo fileInfo = getUploadService().downloadFile(attachmentId);
			com.lc.ibps.base.core.util.FileUtil.writeByte(sourceFile, fileInfo.getFileBytes());
		}
	}

	/**
	 * 删除文件
	 */
	@ApiOperation(value = "删除文件", notes = "删除文件", extensions = {
			@Extension(properties = {
					@ExtensionProperty(name = "submitCtrl", value = "Y")
			})
	}) //开启签名字段
	@Signature
	@Override
	public APIResult<Void> delete(@ApiParam(name = "attachmentIds", value = "附件Id数组", required = true) @RequestParam(name = "attachmentIds", required = true) String[] attachmentIds) {
		APIResult<Void> result = new APIResult<>();
		try {
			// Any exception is turned into an ERROR_ATTACHMENT result instead of propagating;
			// success only sets the message.
			getUploadService().deleteFile(attachmentIds);
			result.setMessage("删除成功");
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_ATTACHMENT.getCode(), StateEnum.ERROR_ATTACHMENT.getText(), e);
		}
		return result;
	}

	/**
	 * 获取图片
	 */
	@ApiOperation(value = "获取图片", notes = "对于图片的进行预览")
	@Override
	public void getImage(@ApiParam(name = "attachmentId", value = "附件id", required = true) @RequestParam(name = "attachmentId", required = true) String attachmentId) {
		try {

			byte[] bytes = getUploadService().getFile(attachmentId);
			// Null or empty content becomes a zero-length array, so the response succeeds with an
			// empty body.
			if (bytes == null || bytes.length <= 0) {
				bytes = "".getBytes();
			}
			// Always labelled JPEG, whatever the stored format.
			getResponse().setContentType("image/jpeg; charset=UTF-8");
			getResponse().getOutputStream().write(bytes);
		} catch (Exception e) {
			logger.error("/download/getImage", e);
			try {
				RequestUtil.responseNotExsitsFile(getResponse());
			} catch (IOException e1) {

			}
		}
	}

	/**
	 * 获取文件
	 */
	@ApiOperation(value = "获取文件", notes = "获取文件")
	@Override
	public void getFile(@ApiParam(name = "attachmentId", value = "附件id", required = true) @RequestParam(name = "attachmentId", required = true) String attachmentId) {
		try {
			byte[] bytes = getUploadService().getFile(attachmentId);
			if (bytes == null || bytes.length <= 0) {
				bytes = "".getBytes();
			}
			// Unlike getImage, no content type is set here.
			getResponse().getOutputStream().write(bytes);
		} catch (Exception e) {
			logger.error("/download/getFile", e);
			try {
				RequestUtil.responseNotExsitsFile(getResponse());
			} catch (IOException e1) {

			}
		}
	}

	/**
	 * 获取文件内容
	 */
	@ApiOperation(value = "获取文件字节流", notes = "获取文件字节流")
	@Override
	public byte[] getFileByte(@ApiParam(name = "attachmentId", value = "附件id", required = true) @RequestParam(name = "attachmentId", required = true) String attachmentId) {
		byte[] bytes;
		try {
			bytes = getUploadService().getFile(attachmentId);
			// A missing file yields an empty array, while an exception yields null after the
			// not-exists response is written.
			if (bytes == null || bytes.length <= 0) {
				bytes = "".getBytes();
			}
			return bytes;
		} catch (Exception e) {
			logger.error("/download/getFileByte", e);
			try {
				RequestUtil.responseNotExsitsFile(getResponse());
			} catch (IOException e1) {

			}
			return null;
		}
	}

	/**
	 * 获取指定文件
	 */
	@ApiOperation(value = "附件下载", notes = "附件下载", hidden = true)
	@Override
	public void downloadByPath(@ApiParam(name = "filePath", value = "附件保存路径", required = true) @RequestParam(name = "filePath", required = true) String filePath,
	                           @ApiParam(name = "fileName", value = "附件名称", required = true) @RequestParam(name = "fileName", required = true) String fileName,
	                           @ApiParam(name = "delete", value = "是否删除", required = false) @RequestParam(defaultValue = "false", name = "delete", required = false) boolean delete) {
		try {
			//禁止跳出附件目录
			if (filePath.contains("..")) {
				throw new IllegalArgumentException("filePath");
			}
			// With ATTACH_PATH "/data/attach/" and filePath "x/y", this gives "/data/attach/x/y".
			// Forward slashes become the platform separator.
			String fullPath = StringUtil.build(StringUtil.trimSuffix(AppFileUtil.ATTACH_PATH, File.separator), File.separator, filePath.replace("/", File.separator));
			// The archive is expected at fullPath + ".zip", which is then sent under the caller's
			// name plus ".zip".
			ZipUtil.zip(fullPath, delete);
			String zipFullName = StringUtil.build(fullPath, ".zip");
			RequestUtil.downLoadFile(getRequest(), getResponse(), zipFullName, StringUtil.build(fileName, ".zip"));
			if (delete) {
				// With delete set, the temporary archive is removed after it is sent.
				com.lc.ibps.base.core.util.FileUtil.deleteFile(zipFullName);
			}
		} catch (Exception e) {
			logger.error("/download/download", e);
			try {
				RequestUtil.responseNotExsitsFile(getResponse());
			} catch (IOException e1) {

			}
		}
	}

	@ApiOperation(value = "获取头像", notes = "获取头像", hidden = true)
	@Override
	public void getAvatar(@ApiParam(name = "attachmentId", value = "附件id", required = true) @RequestParam(name = "attachmentId", required = true) String attachmentId) {
		try {
			byte[] fileBlob = getUploadService().getFile(attachmentId);
			// A null array makes write throw, which falls through to the default image below.
			getResponse().getOutputStream().write(fileBlob);
		} catch (Exception e) {
			logger.error("/attachment/getAvatar", e);
			// Fallback avatar. If that also fails, the not-exists response is sent.
			String fullPath = AppFileUtil.getRealPath("/commons/image/default_use_image.jpg");
			try {
				byte[] bytes = com.lc.ibps.base.core.util.FileUtil.readByte(fullPath);
				getResponse().getOutputStream().write(bytes);
			} catch (Exception e2) {
				logger.error("/download/getAvatar", e2);
				try {
					RequestUtil.responseNotExsitsFile(getResponse());
				} catch (IOException e1) {

				}
			}
		}
	}

	@ApiOperation(value = " 获取office控件", notes = "获取office控件", hidden = true)
	@Override
	public void office(@ApiParam(name = "attachmentId", value = "附件id", required = true) @RequestParam(name = "attachmentId", required = true) String attachmentId) {
		try {
			// Only prepares <id>.pdf in the openOffice directory and writes nothing to the
			// response; pdf serves the prepared file afterwards. Unlike preview, no unique lock is
			// taken here.
			String path = FileCleanUtil.getOfficOutputDir();
			FileInfo fileInfo = getUploadService().downloadFile(attachmentId);
			if (BeanUtils.isNotEmpty(fileInfo)) {
				String ext = fileInfo.getExt();                                                   //文件后缀名
				String[] office = {"doc", "docx", "ppt", "pptx", "xls", "xlsx"}; //office文件数组
				String filePath = UploadUtil.mergeAbsolutePath(path, "openOffice");
				String destFile = StringUtil.build(filePath, File.separator, attachmentId, ".pdf");

				//xls、doc、ppt 预览转换pdf
				if (ArrayUtil.contains(office, ext)) {
					String sourceFile = StringUtil.build(filePath, File.separator, attachmentId, ".", ext);

					if (!com.lc.ibps.base.core.util.FileUtil.isExistFile(sourceFile)) {
						com.lc.ibps.base.core.util.FileUtil.createFolderFile(sourceFile);
						com.lc.ibps.base.core.util.FileUtil.writeByte(sourceFile, fileInfo.getFileBytes());
					}
					if (!com.lc.ibps.base.core.util.FileUtil.isExistFile(destFile)) {  //生成转换后文件
						//转换
						office2PDF(sourceFile, destFile);
					}
				}
				// pdf 预览
				else if (StringUtil.isNotEmpty(ext) && "pdf".equalsIgnoreCase(ext)) {
					if (!com.lc.ibps.base.core.util.FileUtil.isExistFile(destFile)) {
						com.lc.ibps.base.core.util.FileUtil.createFolderFile(destFile);
						com.lc.ibps.base.core.util.FileUtil.writeByte(destFile, fileInfo.getFileBytes());
					}
				}
			}
		} catch (Exception e) {
			logger.error("/download/office", e);
			try {
				RequestUtil.responseNotExsitsFile(getResponse());
			} catch (IOException e1) {
			}
		}
	}

	@ApiOperation(value = " pdf 输入", notes = "pdf 输入", hidden = true)
	@Override
	public void pdf(@ApiParam(name = "attachmentId", value = "附件id", required = true) @RequestParam(name = "attachmentId", required = true) String attachmentId) {
		try {
			String path = FileCleanUtil.getOfficOutputDir();
			String filePath = UploadUtil.mergeAbsolutePath(path, "openOffice");
			String destFile = StringUtil.build(filePath, File.separator, attachmentId, ".pdf");
			//禁止跳出转换目录
			checkInsideFolder(filePath, destFile);

			// The download name is the bare attachment id, without ".pdf".
			RequestUtil.downLoadFile(getRequest(), getResponse(), destFile, attachmentId);
		} catch (Exception e) {
			logger.error("/download/pdf", e);
			try {
				RequestUtil.responseNotExsitsFile(getResponse());
			} catch (IOException e1) {

			}
		}
	}

	private int office2PDF(String sourceFile, String destFile) {
		return singleManager(sourceFile, destFile);
	}

	/**
	 * Canonical paths resolve ".." and links. The trailing separator keeps "/x/openOffice2/a.pdf"
	 * from passing as inside "/x/openOffice".
	 */
	private static void checkInsideFolder(String folder, String file) throws IOException {
		String folderPath = new File(folder).getCanonicalPath();
		String filePath = new File(file).getCanonicalPath();
		String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
		if (!filePath.startsWith(prefix)) {
			throw new IllegalArgumentException("attachmentId");
		}
	}

	/**
	 * Builds a fresh configuration on each call, but it is only used when the shared manager is
	 * still null. office.home and office.ports are read every time, and
	 * office.max-tasks-per-process defaults to 256.
	 */
	private static OfficeManager getOrCreateOfficeManager() {

		String officeHome = getOfficeHome();

		DefaultOfficeManagerBuilder config = new DefaultOfficeManagerBuilder();
		config.setOfficeHome(officeHome);
		//office 服务的端口号
		config.setPortNumbers(readPortNumbers());
		config.setMaxTasksPerProcess(Integer.parseInt(AppUtil.getProperty("office.max-tasks-per-process", "256")));

		// Selects between always synchronizing (lock) and a compare-and-set fast path (noLock).
		boolean lock = AppUtil.getProperty("office.lock", Boolean.class, false);
		if (lock) {
			lock(config);
		} else {
			noLock(config);
		}
		return officeManager;
	}

	private static void lock(DefaultOfficeManagerBuilder config) {
		// Double-checked creation: the monitor plus the volatile field ensure at most one manager
		// is built.
		synchronized (officeManagerInit) {
			if (officeManager == null) {
				// 创建OfficeManager对象
				try {
					officeManager = config.build();
					// 启动OfficeManager的服务
					if (!officeManager.isRunning()) {
						officeManager.start();
					}
				} catch (OfficeException e) {
					logger.error("officeManager start:", e);
				}
			}
		}

		try {
			// 启动OfficeManager的服务
			if (!officeManager.isRunning()) {
				officeManager.start();
			}
		} catch (OfficeException e) {
			logger.error("officeManager start:", e);
		}
	}

	private static void noLock(DefaultOfficeManagerBuilder config) {
		// Only the first caller flips the flag. Later callers skip the monitor unless the field is
		// still null, for example while another thread is building it or after a failed build; in
		// that case they take the synchronized path.
		boolean succ = officeManagerInit.compareAndSet(false, true);
		if (succ || officeManager == null) {
			lock(config);
			return;
		}

		try {
			// 启动OfficeManager的服务
			if (!officeManager.isRunning()) {
				officeManager.start();
			}
		} catch (OfficeException e) {
			logger.error("officeManager start:", e);
		}
	}

	private static int[] readPortNumbers() {
		// "2000,2001" gives [2000, 2001]. Spaces or empty entries make Integer.valueOf throw
		// NumberFormatException.
		String portNumbers = AppUtil.getProperty("office.ports", "2000,2001,2002,2003,2004,2005,2006,2007,2008,2009");
		String[] portNumbersArray = portNumbers.split(",");
		int[] portNumbersIntArray = new int[portNumbersArray.length];
		for (int i = 0, sz = portNumbersArray.length; i < sz; i++) {
			String portNumber = portNumbersArray[i];
			portNumbersIntArray[i] = Integer.valueOf(portNumber);
		}
		return portNumbersIntArray;
	}

	/**
	 * 单一openOffice服务OpenOfficeManager
	 *
	 * @param sourceFile 源文件
	 * @param destFile   目标文件
	 * @return 0 成功，1 失败
	 */
	private int singleManager(String sourceFile, String destFile) {
		try {
			File inputFile = new File(sourceFile);

			File outputFile = new File(destFile);
			// Creates the PDF's directory when it is missing, so conversion can write there.
			if (!outputFile.getParentFile().exists()) {  //判断目标文件所在的目录是否存在
				outputFile.getParentFile().mkdirs();  //如果目标文件所在的目录不存在，则创建父目录
			}

			// "local" uses the shared in-process OfficeManager; any other value connects to an
			// office service over a socket.
			String method = AppUtil.getProperty("office.method", "local");
			if ("local".equals(method)) {
				OfficeDocumentConverter converter = new OfficeDocumentConverter(getOrCreateOfficeManager());
				converter.convert(inputFile, outputFile);

			} else {
				OpenOfficeConnection connection = new SocketOpenOfficeConnection(AppUtil.getProperty("office.ip", "127.0.0.1"), AppUtil.getProperty("office.port", Integer.class, 8100));
				connection.connect();
				//jodconverter 2.2.1 的默认格式不含 docx、xlsx、pptx
				DefaultDocumentFormatRegistry registry = new DefaultDocumentFormatRegistry();
				registry.addDocumentFormat(new DocumentFormat("Microsoft Word 2007 XML", DocumentFamily.TEXT, "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx"));
				registry.addDocumentFormat(new DocumentFormat("Microsoft Excel 2007 XML", DocumentFamily.SPREADSHEET, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx"));
				registry.addDocumentFormat(new DocumentFormat("Microsoft PowerPoint 2007 XML", DocumentFamily.PRESENTATION, "application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx"));
				DocumentConverter converter = new StreamOpenOfficeDocumentConverter(connection, registry);
				try {
					converter.convert(inputFile, outputFile);
				} finally {
					// Disconnects even when conversion throws; the outer catch then returns 1.
					connection.disconnect();
				}
			}
			return 0;
		} catch (Exception e) {
			// Every failure is only logged; callers see just the 1 return code.
			logger.error("/download/office :", e);
			return 1;
		}
	}

	private static String getOfficeHome() {
		String officeHome = AppUtil.getProperty("office.home");
		// office.home must be set and non-empty. "/opt/office" becomes "/opt/office/".
		if (officeHome.charAt(officeHome.length() - 1) != File.separatorChar) {
			officeHome += File.separatorChar;
		}
		return officeHome;
	}

	@ApiOperation(value = "ueditor请求", notes = "ueditor请求")
	@Override
	public String ueditor(HttpServletRequest request) {
		try {
			// Resolves the web application's root directory, from which ActionEnter serves the
			// request.
			String rootPath = request.getSession().getServletContext().getRealPath("/");
			return new ActionEnter(request, rootPath).exec();
		} catch (Exception e) {
			logger.error("/ueditor/action", e);
			// Any failure returns an empty string as the response body.
			return "";
		}
	}

	@ApiOperation(value = "ueditor请求", notes = "ueditor请求")
	@Override
	public String ueditorAction(HttpServletRequest request) {
		try {
			// Same behaviour as ueditor; both endpoints share the logic.
			String rootPath = request.getSession().getServletContext().getRealPath("/");
			return new ActionEnter(request, rootPath).exec();
		} catch (Exception e) {
			logger.error("/ueditor/action", e);
			// Any failure returns an empty string as the response body.
			return "";
		}
	}
}
