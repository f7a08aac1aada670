/*
 * Lazily created singleton that works out how a tab of faces is paged and builds the items shown
 * on those pages. getFacePages first asks FacePanelManager for a FacePages cached under the tab id
 * and computes one only on a miss, storing it back for all but one tab id. Emoji tabs take their
 * count and index range from EmojiRepository groups, while sticker tabs list a pack folder from
 * StickerManager and turn each file into a BitmapEmoji thumbnail. getFaceIcon maps a page and
 * position to a global index, assuming 20 faces per page.
 */
package com.nordelor.coolsms.compose.face;

import android.graphics.Bitmap;

import com.nordelor.coolsms.emoji.EmojiRepository;
import com.nordelor.coolsms.emojipack.BitmapEmoji;
import com.nordelor.coolsms.ui.composemessage.SmilePanel;
import com.nordelor.coolsms.ui.graffito.icon.DoodleIconModel;
import com.nordelor.coolsms.ui.store.StickerManager;
import com.nordelor.coolsms.util.BitmapUtil;
import com.nordelor.coolsms.util.FileUtils2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * @ 表情数据加载类 
 */
public class FaceLoader {

	/**
	 * Private so that the holder below is the only place an instance is made.
	 */
	private FaceLoader() {
		
	}
	
	public static FaceLoader getInstance(){
		return FaceLoaderHolder.INSTANCE;
	}
	
	/**
	 * The JVM initialises this holder only on the first getInstance call, so INSTANCE is built
	 * lazily and once, without locking.
	 */
	private static class FaceLoaderHolder{
		static final FaceLoader INSTANCE = new FaceLoader();
	}
	
	/*package*/ class FacePages{
		/**
		 * Set to -1, as is lastPageSize, when the item count or page size could not be found.
		 */
		public int pageCount;//表情总页数
		public int pageSize;//本组表情每页有的表情表情数
		public int lastPageSize;//最后一页的表情数  
		public List pages;//表情数据集
	}
	
	
	/**
	 * 获取该组表情页信息
	 *@param type 标签或者用户自定义的表情
	 *@param tabId tabId
	 * @return FacePages对象 
	 */
	public FacePages getFacePages(String type, String tabId){
		FacePages facePages = FacePanelManager.getInstance().getPageInfo(tabId);
		if(facePages == null){
			int pageSize = 20;//默认每页为20个表情
			int count = -1;
			List list = null;
			// System smileys get count 0, so below pageCount becomes 0 and lastPageSize 20.
			if(SmilePanel.SYSSMILEY_TAG.equals(type)){
				count = 0;
			}else if(SmilePanel.EMOJI_TAG.equals(type)){
				EmojiRepository.EmojiGroup emojiGroup = EmojiRepository.getInstance().getGroup(tabId);
				if(emojiGroup != null){
					count = emojiGroup.count();
				}else{
					// A missing emoji group marks the page size unknown, which makes pageCount -1.
					pageSize = -1;
				}
			}else{
				//获取相应的文件夹
				String folderPath = StickerManager.getInstance().getBigFaceDir(type);
				// Stays -1 unless the folder exists; any exception while listing it also leaves
				// -1.
				pageSize = -1;
				try {
					if(FileUtils2.isDirectory(folderPath)){
						File file = new File(folderPath);
						String listFiles[] = file.list();
						// Counts every folder entry, the same entries loadBigFaces turns into
						// stickers.
						count = listFiles.length;
						pageSize = 8;//贴图每页8个表情
						list = loadBigFaces(type);
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			
			facePages = new FacePages();
			
			if(count == -1 || pageSize == -1){
				facePages.pageCount = -1;
				facePages.lastPageSize = -1;
			}else{
				// Example: 45 stickers at 8 per page give 45 % 8 = 5, so 6 pages with 5 on the
				// last; 40 stickers give 5 full pages and lastPageSize 8.
				if (count % pageSize == 0) {
					facePages.pageCount = count / pageSize;
					facePages.lastPageSize = pageSize;
				} else {
					facePages.pageCount = count / pageSize + 1;
					facePages.lastPageSize = count % pageSize;
				}
			}
			facePages.pageSize = pageSize;
			facePages.pages = list;
			// This tab id is never cached, so its pages are recomputed on every call.
			if (!tabId.equals("com.jb.gosms.sticker.radishes")){
				FacePanelManager.getInstance().putPageInfo(tabId, facePages);
			}
		}
		return facePages;
	}
	
	public List getFaceRows(String type, String tabId){
		if(SmilePanel.EMOJI_TAG.equals(type)) {
			// Rows of 20 match the default emoji page size used in getFacePages and getFaceIcon.
			return splitRows(getEmojiItems(tabId), 20);
		}
		return null;
	}
	
	/**
	 * Cuts items into consecutive lists of at most size elements, the last possibly shorter: 45
	 * items with size 20 give rows of 20, 20 and 5. Null or empty input returns null, not an empty
	 * list.
	 */
	private List splitRows(List items, int size){
		List rows = null;
		if(items != null && items != null && items.size() > 0){
			rows = new ArrayList();
			for(int i = 0; i < items.size();){
				List row = new ArrayList();
				for(int j = 0; j < size && i < items.size(); j++, i++){
					row.add(items.get(i));
				}
				rows.add(row);
			}
		}
		return rows;
	}
	
	public List loadBigFaces(String tabId) throws Exception{
		String[] fileNames = null;
		// The path of each sticker is this directory joined to the file name with no separator
		// added, so the directory string must end with one.
		String dir = StickerManager.getInstance().getBigFaceDir(tabId);
		try {
			if(FileUtils2.isDirectory(dir)){
				fileNames = new File(dir).list();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		LinkedList sortList = new LinkedList();
		for (int i = 0; i < fileNames.length; i++) {
			sortList.add(fileNames[i]);
		}
		// Natural String order, so for example "s10" sorts before "s2"; the page layout follows
		// this order.
		Collections.sort(sortList);
		List stickerInfos = new ArrayList(sortList.size());
		for (int i = 0; i < sortList.size(); i++) {
			BitmapEmoji face = new BitmapEmoji();
			String path =  dir + sortList.get(i);
			// The second argument is passed to BitmapUtil.loadBitmap with each sticker's path.
			Bitmap thumbBitmap = BitmapUtil.loadBitmap(dir + sortList.get(i),1);
			face.setFacePackage(tabId);
			// The pack folder is the resource path: SmilePanel puts it in place of "bigfacesmall",
			// so that the file's parent names the pack whose res/raw holds the full-size sticker.
			face.setResourcePath(tabId);
			face.setFilePath(path);
			face.setBitmap(thumbBitmap);
			stickerInfos.add(face);
		}
		return stickerInfos;
	}
	
	/**
	 * Returns one FaceStickerIcon per index from the group's start inclusive to its end exclusive,
	 * or null when the tab has no group.
	 */
	public List getEmojiItems(String tabId){
		EmojiRepository.EmojiGroup emojiGroup = EmojiRepository.getInstance().getGroup(tabId);
		List list = null;
		if(emojiGroup == null){
			return list;
		}
		list = new ArrayList(emojiGroup.count());
		for(int i = emojiGroup.start; i < emojiGroup.end; i++){
			list.add(new FaceStickerIcon(i));
		}
		return list;
	}
	
	/**
	 * @param type 表情组类别
	 * @param tabId 表情组编号
	 * @param page 本组中的第page页
	 * @param position 本组中的第position个，非本标签的
	 */
	public DoodleIconModel getFaceIcon(String type, String tabId, int page, int position){
		// Example: page 2, position 5 in an emoji group starting at 300 gives 2 * 20 + 5 + 300 =
		// 345; system smileys use the same formula with no offset. Any other type returns null.
		DoodleIconModel icon = null;
		if(SmilePanel.SYSSMILEY_TAG.equals(type)){
			icon = new FaceEmojiIcon(page * 20 + position);
		}else if(SmilePanel.EMOJI_TAG.equals(type)){
			EmojiRepository.EmojiGroup emojiGroup = EmojiRepository.getInstance().getGroup(tabId);
			int temp = page * 20 + position + emojiGroup.start;
			icon = new FaceStickerIcon(temp);
		}
		return icon;
	}
	
}
