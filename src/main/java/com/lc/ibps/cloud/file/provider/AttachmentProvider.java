/*
 * Serves attachment records for the attachment centre: paged query, lookup by id, save, rename,
 * batch delete and an id-to-summary conversion. Reads go through the lazily injected
 * AttachmentRepository, and writes go through the lazily injected Attachment domain object. In
 * remove, a configuration flag can route deletion to the inherited upload service instead. Each
 * method builds its own APIResult and catches every exception into the ERROR_ATTACHMENT code and
 * text, so callers see failures in the result state, not as thrown errors.
 */
package com.lc.ibps.cloud.file.provider;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.vo.IdKeyVo;
import com.lc.ibps.common.file.domain.Attachment;
import com.lc.ibps.common.file.persistence.entity.AttachmentPo;
import com.lc.ibps.common.file.repository.AttachmentRepository;
import com.lc.ibps.file.server.api.IAttachmentMgrService;
import com.lc.ibps.file.server.api.IAttachmentService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Implements both the attachment query API and the management API on one bean, reusing the upload
 * plumbing from GenericUploadProvider.
 */
@Api(tags = "附件中心", value = "附件中心")
@Service
public class AttachmentProvider extends GenericUploadProvider implements IAttachmentService, IAttachmentMgrService {

	@Resource
	@Lazy
	private AttachmentRepository attachmentRepository;
	@Resource
	@Lazy
	private Attachment attachment;

	/**
	 * Defaults to false when the property is absent; it only decides which delete path remove
	 * takes.
	 */
	@Value("${com.lc.ibps.remove-attachment-of-physical:false}")
	private boolean isRemoveAttachmentOfPhysical;

	@ApiOperation(value = "【附件】列表(分页条件查询)数据", notes = "【附件】列表(分页条件查询)数据")
	@Override
	public APIResult<APIPageList<AttachmentPo>> query(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<APIPageList<AttachmentPo>> result = new APIResult<>();
		try {
			QueryFilter queryFilter = getQueryFilter(request);
			// Non-super users get an extra CREATOR_ equal to current user id condition, so they
			// page only over their own attachments; super users keep the request's filter
			// unchanged.
			if(!ContextUtil.isSuper()){
				//非超管查询自己创建的附件
				queryFilter.addFilterWithRealValue("CREATOR_", ContextUtil.getCurrentUserId(),ContextUtil.getCurrentUserId(), QueryOP.EQUAL);
			}
			
			List<AttachmentPo> data = attachmentRepository.query(queryFilter);
			// The raw list is wrapped into the paged envelope by the inherited helper.
			APIPageList<AttachmentPo> apiPageData = this.getAPIPageList(data);
			result.setData(apiPageData);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_ATTACHMENT.getCode(), StateEnum.ERROR_ATTACHMENT.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "查询", notes = "根据id查询")
	@Override
	public APIResult<AttachmentPo> get(@ApiParam(name = "attachmentId", value = "附件id", required = true) @RequestParam(name = "attachmentId", required = true) String attachmentId) {
		APIResult<AttachmentPo> result = new APIResult<>();
		try {
			// No existence check is made; whatever the repository returns for the id becomes the
			// result data.
			AttachmentPo attachment = attachmentRepository.get(attachmentId);
			result.setData(attachment);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_ATTACHMENT.getCode(), StateEnum.ERROR_ATTACHMENT.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "保存", notes = "保存【附件】信息", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	@Override
	public APIResult<Void> save(@ApiParam(name = "attachmentPo", value = "附件对象", required = true) @RequestBody(required = true) AttachmentPo attachmentPo) {
		APIResult<Void> result = new APIResult<>();
		try {
			attachment.save(attachmentPo);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.cloud.file.provider.AttachmentProvider.save"));
			// The id is read after save, so the caller receives the id the object holds once
			// saving is done.
			result.addVariable("id", attachmentPo.getId());
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_ATTACHMENT.getCode(), StateEnum.ERROR_ATTACHMENT.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = " 修改附件名", notes = " 修改附件名", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	@Override
	public APIResult<Void> modifyName(@ApiParam(name = "attachmentId", value = "附件id", required = true) @RequestParam(name = "attachmentId", required = true) String attachmentId, @ApiParam(name = "fileName", value = "附件名称", required = true) @RequestParam(name = "fileName", required = true) String fileName) {
		APIResult<Void> result = new APIResult<>();
		try {
			// If the repository yields null for the id, the next line throws, and the catch below
			// reports it as an attachment error.
			AttachmentPo po = attachmentRepository.get(attachmentId);
			po.setFileName(fileName);
			// The whole loaded record is written back with only the file name changed.
			attachment.update(po);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.cloud.file.provider.AttachmentProvider.modifyName"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_ATTACHMENT.getCode(), StateEnum.ERROR_ATTACHMENT.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "批量删除【附件】记录", notes = "批量删除【附件】记录", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	@Override
	public APIResult<Void> remove(@ApiParam(name = "attachmentIds", value = "附件ID数组", required = true) @RequestParam(name = "attachmentIds", required = true) String[] attachmentIds) {
		APIResult<Void> result = new APIResult<>();

		try {
			// When the flag is true, the ids go to the inherited upload service's deleteFile. When
			// it is false, they go to the domain's deleteByIds. One of the two calls always runs,
			// never both.
			if (isRemoveAttachmentOfPhysical) {
				getUploadService().deleteFile(attachmentIds);
			} else {
				attachment.deleteByIds(attachmentIds);
			}

			result.setMessage(I18nUtil.getMessage("com.lc.ibps.cloud.file.provider.AttachmentProvider.remove"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_ATTACHMENT.getCode(), StateEnum.ERROR_ATTACHMENT.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "附件数据转换", notes = "附件数据转换")
	@Override
	public APIResult<Map<String, Map<String, String>>> transfer(@ApiParam(name = "idKeyVo", value = "附件id集合", required = true) @RequestBody(required = true) IdKeyVo idKeyVo) {
		APIResult<Map<String, Map<String, String>>> result = new APIResult<>();
		try {
			Map<String, Map<String, String>> mapData = new HashMap<>();
			// A null or empty id list skips the lookup and returns an empty map, not an error.
			if (BeanUtils.isNotEmpty(idKeyVo.getIds())) {
				List<AttachmentPo> pos = attachmentRepository.findByIds(idKeyVo.getIds());
				// Ids with no stored record are simply absent from the map. Each found record
				// becomes a key, so for example id a1 maps to {id: a1, fileName, ext, totalBytes}.
				for (AttachmentPo po : pos) {
					Map<String, String> map = new HashMap<>();
					map.put("id", po.getId());
					map.put("fileName", po.getFileName());
					map.put("ext", po.getExt());
					// totalBytes is turned into text by StringUtil.build, so every value in the
					// inner map is a string.
					map.put("totalBytes", StringUtil.build(po.getTotalBytes()));
					mapData.put(po.getId(), map);
				}
			}
			result.setData(mapData);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_ATTACHMENT.getCode(), StateEnum.ERROR_ATTACHMENT.getText(), e);
		}
		return result;
	}

}
