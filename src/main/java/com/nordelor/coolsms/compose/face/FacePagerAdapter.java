/*
 * Supplies the pages of a ViewPager face panel, one view per PageInfo in the list given to
 * setPages. A page's state picks an empty-page layout, a prompt to download the emoji plugin, or a
 * GOFaceGridView bound to an IconAdapter. Taps on a grid cell report either a delete or a FaceItem
 * to the FaceClickListener; long presses on gif stickers open a preview in the layout given to
 * setGifLayout, and lifting the finger closes it. Until setPages is called getCount is 0.
 */
package com.nordelor.coolsms.compose.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.emoji.EmojiManager;
import com.nordelor.coolsms.emojipack.BitmapEmoji;
import com.nordelor.coolsms.ui.composemessage.SmilePanel;
import com.nordelor.coolsms.ui.graffito.icon.DoodleIconModel;
import com.nordelor.coolsms.ui.graffito.icon.IconAdapter;
import com.nordelor.coolsms.ui.store.StickerManager;
import com.nordelor.coolsms.ui.store.sticker.StickerUtils;

import java.io.File;
import java.util.List;

/**
 * 滑动表情 适配器
 */
public class FacePagerAdapter extends PagerAdapter {

	private Context context;
	private FaceRelativeLayout gifLayout;
	private List pages;
	private FaceClickListener faceClickListener = null;

	/**
	 * Decoded from the plugin resources by the first page showing a delete cell and reused by
	 * every later page.
	 */
	Bitmap deleteIcon = null;

	/**
	 * Only the context is kept here; the preview layout comes from setGifLayout.
	 */
	public FacePagerAdapter(Context context, FaceRelativeLayout gifLayout) {
		this.context = context;
	}

	public void setFaceClickListener(FaceClickListener listener) {
		this.faceClickListener = listener;
	}
	
	/**
	 * The label shows whether EmojiManager is already downloading; a click starts downloadPlugin
	 * and then rereads the state, so the label switches as soon as the download is under way.
	 */
	private View createDownloadTips(){
		View view = LayoutInflater.from(context).inflate(R.layout.emoji_tips_view, null);
		final Button button = (Button)view.findViewById(R.id.button);
		if(EmojiManager.getInstance().isDownloading()){
			button.setText(R.string.downloading_emoji_btn);
		}else{
			button.setText(R.string.download_emoji_btn);
		}
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EmojiManager.getInstance().downloadPlugin();
				if(EmojiManager.getInstance().isDownloading()){
					button.setText(R.string.downloading_emoji_btn);
				}else{
					button.setText(R.string.download_emoji_btn);
				}
			}
		});
		return view;
	}

	/**
	 * State 1 inflates the empty-page layout, state 3 the download prompt, and every other state,
	 * -1 included, a grid of faces.
	 */
	private View createPageView(int position){
		View view = null;
		final PageInfo pageInfo = (PageInfo) pages.get(position);
		int state = pageInfo.state;
		if (state == 1){
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater
					.inflate(R.layout.faceview4null, null);
		}else if(state == 3){
			view = createDownloadTips();
		}else{
			if(state == -1){
			}
			final GOFaceGridView grid = new GOFaceGridView(context);
			grid.setNumColumns(pageInfo.numColumns);
			grid.setBackgroundColor(0);
			grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			grid.setStretchHeightMode(true);
			grid.setCacheColorHint(0);
			grid.setSelector(R.drawable.smile_item_bg_selector);
			grid.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT));
			grid.setGravity(Gravity.CENTER);
			// bindGrid takes the whole page list and the position because IconAdapter is built
			// from both.
			bindGrid(grid, pages, position);
			view = grid;
		}
		return view;
	}
	
	/**
	 * The view itself is returned as the page key, which isViewFromObject then matches by
	 * identity.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = createPageView(position);
		((ViewPager) container).addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Views are not kept, so swiping back to a page builds it again through createPageView.
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		return pages == null ? 0 : pages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	public void setPages(List pages) {
		this.pages = pages;
	}

	public void setGifLayout(FaceRelativeLayout gifLayout) {
		this.gifLayout = gifLayout;
	}

	private void bindGrid(final GOFaceGridView grid, final List pages, final int position) {
		IconAdapter adapter = null;
		final PageInfo pageInfo = (PageInfo) pages.get(position);
		// The emoji layout is used only when the tab id equals the system smiley or emoji tag, in
		// 3 rows; every other tab uses the sticker layout in 2 rows.
		if(pageInfo.tabId.equals(SmilePanel.SYSSMILEY_TAG) 
				|| pageInfo.tabId.equals(SmilePanel.EMOJI_TAG)){
			adapter = new IconAdapter(
					context,
					pages,
					R.layout.graffito_icon_item_emoji, position);
			grid.setItemHeight(context.getResources().getDimensionPixelSize(R.dimen.emoji_icon_size));
			grid.setNumRows(3);
		} else {
			adapter = new IconAdapter(
					context,
					pages,
					R.layout.graffito_icon_item, position);
			grid.setItemHeight(context.getResources().getDimensionPixelSize(R.dimen.sticker_small_size));
			grid.setNumRows(2);
		}

		// The delete icon becomes the adapter's default icon; the click handlers treat the cell at
		// position pageInfo.count as that delete cell.
		if(pageInfo.showDel) {
			DoodleIconModel delIcon = new DoodleIconModel();
			if(deleteIcon == null){
				deleteIcon = BitmapFactory.decodeResource(EmojiManager.getInstance().getPluginResources(),
					EmojiManager.getInstance().getDrawableIdByName("emoji_nortab_delete_flat", null));
			}
			delIcon.setThumbBitmap(deleteIcon);
			adapter.setDefaultIcon(delIcon);
		}
		grid.setAdapter(adapter);

		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				if (faceClickListener == null)
					return;
				// Example: with count 20 and showDel set, position 20 is delete and positions 0 to
				// 19 are faces.
				if(pageInfo.showDel && pos == pageInfo.count){
					faceClickListener.onDeleteClick();
				}else{
					// The tab id is passed as the type, tabClassifyId as the group and tabIndex as
					// the page; for stickers getFaceIcon returns null.
					FaceItem item = new FaceItem(pageInfo.tabId,
						FaceLoader.getInstance().getFaceIcon(pageInfo.tabId,
								pageInfo.tabClassifyId, pageInfo.tabIndex, pos));
					// When no icon could be built and the cell holds a BitmapEmoji, that sticker
					// object itself is sent instead.
					faceClickListener.onFaceClick(item.getDoodleIconModel() == null && pageInfo.emojiBeanList.get(pos) instanceof BitmapEmoji ? new FaceItem(pageInfo.tabId, (DoodleIconModel) pageInfo.emojiBeanList.get(pos)) : item);
				}
			}
		});

        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView parent, View view, int pos, long id) {
				// Returning true consumes the long press, so the delete cell and every other cell
				// get no click event afterwards.
				if(pageInfo.showDel && pos == pageInfo.count){
					return true;
				}
				if(pageInfo.emojiBeanList == null){
					return true;
				}
				DoodleIconModel item = (DoodleIconModel)pageInfo.emojiBeanList.get(pos);
				if(item != null && item instanceof BitmapEmoji){
					String filePath = "";
					if(item instanceof BitmapEmoji){
						// The "bigfacesmall" segment is replaced by the pack folder that
						// loadBigFaces stored as the resource path, and "_small" is dropped from
						// the name.
						filePath = item.getFilePath().replace("bigfacesmall", ((BitmapEmoji)item).getResourcePath()).replace("_small", "");
					}else{
						filePath = item.getFilePath().replace("bigfacesmall", "bigface").replace("_small", "");
					}
					// 动态表情长按时显示预览
					if(filePath.contains("gif_") && gifLayout != null) {
						String[] rRawParentAndName = StickerUtils.splitParentAndName(filePath);
						StickerManager.getInstance()
								.getRawDir(rRawParentAndName[0]);
						String rRawPath = StickerUtils.buildGifPath(filePath);
						File sRawFile = new File(rRawPath);
						gifLayout.showGifPreView(sRawFile, view);
					}
				}
				return true;
			}
		});
        grid.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
			   switch (event.getAction()) {
                   case MotionEvent.ACTION_UP:
                   case MotionEvent.ACTION_CANCEL:
                       // Lifting the finger or a cancelled gesture hides any preview opened by a long press.
                       if(gifLayout != null){
                           gifLayout.removeGifPreviewView();
                       }
                       break;
                   default:
                       break;
               }
			   // Returning false leaves the event to the grid, so scrolling, clicks and long
			   // presses still work.
			   return false;
            }
        });
	}

}
