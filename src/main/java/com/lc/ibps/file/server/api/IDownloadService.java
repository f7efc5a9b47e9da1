/*
 * Spring MVC endpoints under /download that stream files by attachment id, delete files and
 * records, serve a file by storage path, and host the UEditor backend.
 */
package com.lc.ibps.file.server.api;

import com.lc.ibps.cloud.entity.APIResult;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 文件下载、预览及UEditor后端
 */
@RequestMapping("/download")
@ResponseBody
public interface IDownloadService {

	/**
	 * Writes to the response instead of returning a body.
	 */
	@GetMapping("/download")
	void download(@RequestParam("attachmentId") String attachmentId);

	/**
	 * charset is optional, so a missing parameter binds null.
	 */
	@GetMapping("/preview")
	void preview(@RequestParam("attachmentId") String attachmentId, @RequestParam(name = "charset", required = false) String charset);

	/**
	 * Binds comma-separated ids to the array.
	 */
	@PostMapping("/delete")
	APIResult<Void> delete(@RequestParam("attachmentIds") String[] attachmentIds);

	@GetMapping("/getImage")
	void getImage(@RequestParam("attachmentId") String attachmentId);

	/**
	 * The endpoint that ActionEnter puts into the url of an uploaded file.
	 */
	@GetMapping("/getFile")
	void getFile(@RequestParam("attachmentId") String attachmentId);

	/**
	 * Returns the file content as the response body.
	 */
	@GetMapping("/getFileByte")
	byte[] getFileByte(@RequestParam("attachmentId") String attachmentId);

	/**
	 * delete defaults to false when the parameter is absent.
	 */
	@GetMapping("/downloadByPath")
	void downloadByPath(@RequestParam("filePath") String filePath, @RequestParam("fileName") String fileName,
			@RequestParam(name = "delete", defaultValue = "false") boolean delete);

	@GetMapping("/getAvatar")
	void getAvatar(@RequestParam("attachmentId") String attachmentId);

	@GetMapping("/office")
	void office(@RequestParam("attachmentId") String attachmentId);

	@GetMapping("/pdf")
	void pdf(@RequestParam("attachmentId") String attachmentId);

	/**
	 * Accepts GET and POST, since UEditor asks for config by GET and uploads by POST.
	 */
	@RequestMapping(value = "/ueditor", method = { RequestMethod.GET, RequestMethod.POST })
	String ueditor(HttpServletRequest request);

	/**
	 * Accepts GET and POST for the same reason as the ueditor endpoint.
	 */
	@RequestMapping(value = "/ueditorAction", method = { RequestMethod.GET, RequestMethod.POST })
	String ueditorAction(HttpServletRequest request);
}
