/*
 * Spring MVC endpoints under /attachment that page, fetch and summarize attachment records.
 */
package com.lc.ibps.file.server.api;

import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.vo.IdKeyVo;
import com.lc.ibps.common.file.persistence.entity.AttachmentPo;

import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 附件查询
 */
@RequestMapping("/attachment")
@ResponseBody
public interface IAttachmentService {

	/**
	 * The body carries pageNo and limit; the result holds the page with its total count.
	 */
	@PostMapping("/query")
	APIResult<APIPageList<AttachmentPo>> query(@RequestBody APIRequest request);

	/**
	 * The tests expect null data for a removed id.
	 */
	@GetMapping("/get")
	APIResult<AttachmentPo> get(@RequestParam("attachmentId") String attachmentId);

	/**
	 * Returns a map from each id to its fields; the tests read fileName, ext and totalBytes.
	 */
	@PostMapping("/transfer")
	APIResult<Map<String, Map<String, String>>> transfer(@RequestBody IdKeyVo idKeyVo);
}
