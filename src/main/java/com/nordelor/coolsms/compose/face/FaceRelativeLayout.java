/*
 * Shows a ViewPager of face pages split per tab, with indicator dots for the pages of the current
 * tab and a GIF preview popup. setFaceList first installs a one-page placeholder adapter.
 * FaceListLoader then runs buildPages off the UI thread, copies pageInfos into cachedPages and
 * posts PagerSetupTask to mUiHandler, which installs the real FacePagerAdapter and the page change
 * listener and marks the layout loaded. buildPages flattens every FaceTab into PageInfo entries,
 * so a pager position maps to a tab plus that tab's own page index. reloadFacePage rebuilds the
 * same structures synchronously and keeps the current tab.
 */
package com.nordelor.coolsms.compose.face;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.ui.composemessage.SmilePanel;
import com.nordelor.coolsms.ui.store.view.GifStickerPreview;
import com.nordelor.coolsms.util.ThreadExecutors;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FaceRelativeLayout extends RelativeLayout {
  /**
   * Set only by PagerSetupTask once the real adapter is installed; read through hasLoaded.
   */
  private boolean loaded = false;

  /**
   * Handler whose thread runs PagerSetupTask; while it is null, the loader stores its results in
   * cachedPages but nothing posts them to the pager.
   */
  public Handler mUiHandler = null;

  private Context context;

  private SmilePanel smilePanel;
  private ViewPager facePager;
  private GifStickerPreview gifPreview;
  private FacePagerAdapter pagerAdapter;
  private LinearLayout pointContainer;

  /**
   * FaceTab list given to setFaceList; buildPages turns it into pageInfos.
   */
  private List faceList;
  /**
   * One PageInfo per pager position, replaced by a new list on every buildPages call; indexes here
   * line up with pager positions.
   */
  List pageInfos;

  /**
   * Copies of pageInfos for the adapter, written on the loader thread and read in PagerSetupTask
   * on the handler's thread.
   */
  private List cachedPages;

  private FaceClickListener itemClickListener;

  private int offscreenPageLimit = 1;
  /**
   * Pager position last shown; onPageSelected compares against it to detect a tab change, and
   * reloadFacePage uses it to pick the tab to keep.
   */
  private int currentPage = 0;
  /**
   * Dot index drawn as current when a dot is first created; the loop that follows creation then
   * resets every dot from the page's tabIndex.
   */
  private int selectedPointIndex = 0;

  /**
   * Indicator dots, kept in the same order as pointContainer's children so index i in both refers
   * to the same dot.
   */
  private ArrayList pointViews;

  public FaceRelativeLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
  }

  public FaceRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.context = context;
  }

  public FaceRelativeLayout(Context context) {
    super(context);
    this.context = context;
  }

  public boolean hasLoaded() {
    return loaded;
  }

  public void setUiHandler(Handler handler) {
    mUiHandler = handler;
  }

  public void setComposeSmilePanel(SmilePanel panel) {
    smilePanel = panel;
  }

  /**
   * Returns the first pager position whose tab name (tabClassifyId) equals classifyId, so the
   * result is that tab's first page, since buildPages adds a tab's pages in order. With no name
   * match it returns -1. Exceptions, such as pageInfos still being null before any build, are
   * printed and also give -1.
   */
  public int getLocationById(String classifyId) {
    int result = -1;
    if (classifyId == null) {
      return result;
    }
    try {
      for (int i = 0; i < pageInfos.size(); i++) {
        String page = ((PageInfo) pageInfos.get(i)).tabClassifyId;
        if (page.equals(classifyId)) {
          return i;
        }
      }
      // The emoji tab may be asked for by its id rather than its name, so a second pass compares
      // tabId.
      if (classifyId.equals(SmilePanel.EMOJI_TAG)) {
        for (int i = 0; i < pageInfos.size(); i++) {
          String id = ((PageInfo) pageInfos.get(i)).tabId;
          if (id.equals(classifyId)) {
            return i;
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return result;
  }

  @Override protected void onFinishInflate() {
    super.onFinishInflate();
    initViews();
  }

  /**
   * Requires pageInfos to be built already, because it reads the tab name at currentPage before
   * refreshPages replaces the list.
   */
  public void reloadFacePage() {
    this.refreshPages(((PageInfo) pageInfos.get(currentPage)).tabClassifyId);
  }

  /**
   * Synchronous counterpart of FaceListLoader plus PagerSetupTask: rebuilds the pages, copies
   * them, reinstalls the adapter and jumps to the first page of classifyId, falling back to
   * position 0 when that tab is gone. It sets no page change listener, so the one set by
   * PagerSetupTask stays on facePager.
   */
  private void refreshPages(String classifyId) {
    try {
      buildPages();
      int currentPageLoc = getLocationById(classifyId);
      if (currentPageLoc == -1) {
        currentPageLoc = 0;
      }
      // The adapter gets fresh PageInfo objects apart from pageInfos, though each copy shares the
      // same emojiBeanList instance.
      List cachedPages = new ArrayList();
      PageInfo cachedPageInfo;
      for (PageInfo pageInfo : (List<PageInfo>) pageInfos) {
        cachedPageInfo = new PageInfo();
        cachedPageInfo.numColumns = pageInfo.numColumns;
        cachedPageInfo.showDel = pageInfo.showDel;
        cachedPageInfo.state = pageInfo.state;
        cachedPageInfo.tabClassifyId = pageInfo.tabClassifyId;
        cachedPageInfo.tabId = pageInfo.tabId;
        cachedPageInfo.tabIndex = pageInfo.tabIndex;
        cachedPageInfo.name = pageInfo.tabClassifyId;
        cachedPageInfo.key = pageInfo.tabIndex;
        cachedPageInfo.packageName = EmojiPack.BUILT_IN_PACKAGE;

        cachedPageInfo.emojiBeanList = pageInfo.emojiBeanList;

        cachedPageInfo.tabSize = pageInfo.tabSize;
        cachedPageInfo.count = pageInfo.count;
        // Here the count is taken from the sliced list, so a page reports the number of items
        // actually in it.
        if (cachedPageInfo.emojiBeanList != null) {
          cachedPageInfo.count = cachedPageInfo.emojiBeanList.size();
        }
        cachedPages.add(cachedPageInfo);
      }
      pagerAdapter.setGifLayout(this);
      pagerAdapter.setPages(cachedPages);
      facePager.setAdapter(pagerAdapter);
      facePager.setCurrentItem(currentPageLoc);
      if (SmilePanel.EMOJI_TAG.equals(((PageInfo) pageInfos.get(currentPageLoc)).tabId)
          || SmilePanel.SYSSMILEY_TAG.equals(((PageInfo) pageInfos.get(currentPageLoc)).tabId)) {
        pointContainer.setVisibility(View.VISIBLE);
      } else {
        pointContainer.setVisibility(View.VISIBLE);
      }
      // Dots are drawn for the new position first, then currentPage is updated, in the same order
      // as PagerSetupTask.
      updatePointViews(currentPageLoc);
      currentPage = currentPageLoc;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Runs from onFinishInflate, so facePager and pointContainer stay null until the layout is
   * inflated, and setFaceList and the pager methods need that to have happened.
   */
  private void initViews() {
    findViewById(R.id.face_choose_panel);
    facePager = (ViewPager) findViewById(R.id.face_container_vp);
    pointContainer = (LinearLayout) findViewById(R.id.point_container_view);
  }

  /**
   * Creates a fresh FacePagerAdapter, shows a placeholder page at once and starts FaceListLoader
   * on ThreadExecutors; the real pages appear only when the loader posts PagerSetupTask.
   * setOnFaceItemClick must come after this call because it forwards to the adapter created here.
   */
  public void setFaceList(List faceTabList, String classifyId) {
    faceList = faceTabList;
    pagerAdapter = new FacePagerAdapter(context, this);
    // Placeholder adapter with a single inflated page, so the pager has content while the loader
    // runs.
    PagerAdapter adapter = new PagerAdapter() {
      @Override public void destroyItem(ViewGroup container, int position, Object arg2) {
        ((ViewPager) container).removeView((View) arg2);
      }

      @Override public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater =
            (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mTextView = inflater.inflate(R.layout.faceview4null, null);
        ((ViewPager) container).addView(mTextView);
        return mTextView;
      }

      @Override public int getCount() {
        return (1);
      }

      @Override public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
      }
    };
    facePager.setAdapter(adapter);
    FaceListLoader loader = new FaceListLoader(classifyId);
    ThreadExecutors.getInstance().execute(loader, 5);
  }

  /**
   * Background half of setFaceList: builds pageInfos, finds the start position for targetId's tab
   * (0 if not found), stores copies in cachedPages and posts PagerSetupTask with that position.
   */
  class FaceListLoader implements Runnable {
    private String targetId;

    public FaceListLoader(String targetId) {
      this.targetId = targetId;
    }

    @Override public void run() {
      buildPages();
      int currentPageLoc = getLocationById(targetId);
      if (currentPageLoc == -1) {
        currentPageLoc = 0;
      }
      facePager.setOffscreenPageLimit(offscreenPageLimit);
      List cachedPages = new ArrayList();
      PageInfo cachedPageInfo;
      for (PageInfo pageInfo : (List<PageInfo>) pageInfos) {
        cachedPageInfo = new PageInfo();
        cachedPageInfo.numColumns = pageInfo.numColumns;
        cachedPageInfo.showDel = pageInfo.showDel;
        cachedPageInfo.state = pageInfo.state;
        cachedPageInfo.tabClassifyId = pageInfo.tabClassifyId;
        cachedPageInfo.tabId = pageInfo.tabId;
        cachedPageInfo.emojiBeanList = pageInfo.emojiBeanList;
        cachedPageInfo.tabIndex = pageInfo.tabIndex;
        cachedPageInfo.name = pageInfo.tabClassifyId;
        cachedPageInfo.key = pageInfo.tabIndex;
        cachedPageInfo.packageName = EmojiPack.BUILT_IN_PACKAGE;
        cachedPageInfo.tabSize = pageInfo.tabSize;
        cachedPageInfo.count = pageInfo.count;
        cachedPages.add(cachedPageInfo);
      }
      // Published through the outer field because PagerSetupTask reads cachedPages rather than
      // taking them as a parameter.
      FaceRelativeLayout.this.cachedPages = cachedPages;
      if (mUiHandler != null) {
        PagerSetupTask task = new PagerSetupTask(currentPageLoc);
        mUiHandler.post(task);
      }
    }
  }

  /**
   * Handler-thread half of loading: installs the real adapter at pageIndex, hooks the listener
   * that reports tab switches, draws the dots and sets loaded.
   */
  public class PagerSetupTask implements Runnable {
    int pageIndex;

    public PagerSetupTask(int pageIndex) {
      this.pageIndex = pageIndex;
    }

    @Override public void run() {
      int currentPageLoc = pageIndex;
      pagerAdapter.setPages(cachedPages);
      pagerAdapter.setGifLayout(FaceRelativeLayout.this);
      facePager.setAdapter(pagerAdapter);
      facePager.setCurrentItem(currentPageLoc);
      facePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

        // On each page change, redraws the dots and, when the new page belongs to a different tab
        // name than currentPage, purges the face executor and calls onTabSelected. Example: moving
        // from the last page of tab A to the first page of tab B reports B's tabId and name;
        // moving between two pages of B reports nothing.
        @Override public void onPageSelected(int position) {
          try {
            // If rebuilt pages left currentPage past the end, it is clamped to the last page and
            // this event is otherwise ignored.
            if (currentPage >= pageInfos.size()) {
              currentPage = pageInfos.size() - 1;
            } else {
              updatePointViews(position);
              if (pageInfos != null && pageInfos.get(position) != null
                  && ((PageInfo) pageInfos.get(position)).tabClassifyId != null) {
                if (pageInfos.get(currentPage) == null
                    || ((PageInfo) pageInfos.get(currentPage)).tabClassifyId == null) {
                  return;
                }
                boolean tabChanged =
                    !((PageInfo) pageInfos.get(position)).tabClassifyId
                        .equals(((PageInfo) pageInfos.get(currentPage)).tabClassifyId);
                // The comparison was made before currentPage moves, so tabChanged reflects the
                // page just left.
                currentPage = position;
                if (tabChanged && itemClickListener != null) {
                  FacePanelManager.getInstance().purgeExecutor();
                  itemClickListener.onTabSelected(((PageInfo) pageInfos.get(position)).tabId,
                      ((PageInfo) pageInfos.get(position)).tabClassifyId);
                }
              }
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }

        @Override public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override public void onPageScrollStateChanged(int arg0) {
        }
      });
      updatePointViews(currentPageLoc);
      currentPage = currentPageLoc;
      loaded = true;
      try {
        if (SmilePanel.EMOJI_TAG.equals(((PageInfo) pageInfos.get(currentPageLoc)).tabId)
            || SmilePanel.SYSSMILEY_TAG.equals(((PageInfo) pageInfos.get(currentPageLoc)).tabId)) {
          pointContainer.setVisibility(View.VISIBLE);
        } else {
          pointContainer.setVisibility(View.VISIBLE);
        }
      } catch (Throwable e) {

      }
    }
  }

  /**
   * Flattens faceList into pageInfos, asking FaceLoader for each tab's pages. A tab with pageCount
   * pages yields that many entries with tabIndex 0 to pageCount-1 and tabSize pageCount. Example:
   * 3 pages for tab A and 2 for tab B give positions 0 to 2 for A and 3 to 4 for B. A tab other
   * than the emoji tag with no pages adds no entry.
   */
  private void buildPages() {
    pageInfos = new ArrayList();
    if (faceList != null) {
      for (FaceTab faceTab : (List<FaceTab>) faceList) {
        FaceLoader.FacePages faceRows = FaceLoader.getInstance().getFacePages(faceTab.getTabId(), faceTab
            .getTabName());
        // an emoji tab without pages gets a single placeholder page
        if (faceRows.pageCount <= 0 && faceTab.getTabId().equals(SmilePanel.EMOJI_TAG)) {
          PageInfo pageInfo = new PageInfo();
          pageInfo.tabClassifyId = faceTab.getTabName();
          pageInfo.tabId = faceTab.getTabId();
          pageInfo.tabIndex = 0;
          pageInfo.tabSize = 1;
          pageInfo.showDel = faceTab.isShowDel();
          pageInfo.state = 3;
          pageInfo.numColumns = faceTab.getIndex();
          pageInfo.count = 1;
          pageInfos.add(pageInfo);
          continue;
        }
        for (int i = 0; i < faceRows.pageCount; i++) {
          PageInfo pageInfo = new PageInfo();
          pageInfo.tabClassifyId = faceTab.getTabName();
          pageInfo.tabId = faceTab.getTabId();
          pageInfo.tabIndex = i;
          pageInfo.tabSize = faceRows.pageCount;
          pageInfo.showDel = faceTab.isShowDel();
          pageInfo.numColumns = faceTab.getIndex();
          pageInfo.state = 0;
          pageInfo.count = faceRows.pageSize;
          // Takes items i*count up to (i+1)*count from the tab's flat list; with a pageSize of 20,
          // page 1 gets items 20 to 39.
          pageInfo.emojiBeanList = slicePage(faceRows.pages, i, pageInfo.count);
          if (pageInfo.emojiBeanList != null) pageInfo.count = pageInfo.emojiBeanList.size();
          // The final page's count becomes lastPageSize and every other page's becomes pageSize,
          // replacing the count taken from the slice.
          if (i == faceRows.pageCount - 1) {
            pageInfo.count = (faceRows.lastPageSize);
          } else {
            pageInfo.count = (faceRows.pageSize);
          }
          pageInfos.add(pageInfo);
        }
      }
    }
  }

  public void setData(List pageRows) {

  }

  /**
   * Returns the non-null items of faceItemList from pageIndex*pageSize up to, not including,
   * (pageIndex+1)*pageSize, stopping at the list end. Null input gives null, and a page past the
   * end gives an empty list.
   */
  private List slicePage(List faceItemList, int pageIndex, int pageSize) {

    if (faceItemList == null) {
      return null;
    }
    List list = new ArrayList();
    for (int i = pageIndex * pageSize; i < (pageIndex + 1) * pageSize; i++) {
      if (i < faceItemList.size() && faceItemList.get(i) != null) {
        list.add(faceItemList.get(i));
      }
    }
    return list;
  }

  /**
   * Makes pointContainer hold exactly tabSize dots for the tab at pager position index, adding or
   * trimming at the end, then marks the dot at that page's tabIndex as current. Example: if
   * position 4 is page 1 of a 2-page tab, two dots remain and the second is highlighted. An index
   * of -1 or an empty page list does nothing; other failures are printed and ignored.
   */
  public void updatePointViews(int index) {
    if (pageInfos.size() == 0 || index == -1) {
      return;
    }
    try {
      int tabIndex = ((PageInfo) pageInfos.get(index)).tabIndex;
      int tabSize = ((PageInfo) pageInfos.get(index)).tabSize;
      if (null == pointViews) {
        pointViews = new ArrayList();
      }
      // Removes index tabSize repeatedly from both lists, so pointViews and the container's
      // children stay aligned.
      if (pointViews.size() >= tabSize) {
        while (pointViews.size() > tabSize) {
          pointViews.remove(tabSize);
          pointContainer.removeViewAt(tabSize);
        }
      } else {
        for (int i = pointViews.size(); i < tabSize; i++) {
          ImageView pView = new ImageView(context);
          pView.setBackgroundResource(R.drawable.grey_indicator_not_current);
          LinearLayout.LayoutParams layoutParams =
              new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
                  ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
          layoutParams.rightMargin = 20;
          pointContainer.addView(pView, layoutParams);
          if (i == selectedPointIndex) {
            pView.setBackgroundResource(R.drawable.grey_indicator_current);
          }
          pointViews.add(pView);
        }
      }
      for (int i = 0; i < tabSize; i++) {
        if (tabIndex == i) {
          ((ImageView) pointViews.get(i)).setBackgroundResource(R.drawable.grey_indicator_current);
        } else {
          ((ImageView) pointViews.get(i))
              .setBackgroundResource(R.drawable.grey_indicator_not_current);
        }
      }
      // A single-page tab hides its only dot; any other tab makes dot 0 visible again in case an
      // earlier single-page tab hid it.
      if (tabIndex == 0 && tabSize == 1) {
        ((ImageView) pointViews.get(0)).setVisibility(View.GONE);
      } else {
        ((ImageView) pointViews.get(0)).setVisibility(View.VISIBLE);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Needs setFaceList first, since pagerAdapter is created there.
   */
  public void setOnFaceItemClick(FaceClickListener listener) {
    itemClickListener = listener;
    pagerAdapter.setFaceClickListener(listener);
  }

  /**
   * Jumps to a pager position and always reports that page's tab to the listener, even if the tab
   * is unchanged. Setting currentPage first means any onPageSelected the jump triggers sees no tab
   * change, so the listener is not called a second time from there.
   */
  public void goToFaceTab(int position) {
    currentPage = position;
    facePager.setCurrentItem(position);
    facePager.refreshDrawableState();
    updatePointViews(position);
    try {
      if (itemClickListener != null) {
        itemClickListener.onTabSelected(((PageInfo) pageInfos.get(position)).tabId,
            ((PageInfo) pageInfos.get(position)).tabClassifyId);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  @Override protected void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  public void destroy() {
  }

  /**
   * Dismisses the shared preview popup if one exists; each showGifPreView overload creates it on
   * first use and reuses it after that.
   */
  public void removeGifPreviewView() {
    if (gifPreview != null) {
      gifPreview.dismiss();
    }
  }

  public void showGifPreView(Uri uri, View itemView) {
    if (gifPreview == null) {
      gifPreview = new GifStickerPreview(context);
    }
    gifPreview.showPreview(uri, itemView);
  }

  public void showGifPreView(Resources mResources, int redId, View itemView) {
    if (gifPreview == null) {
      gifPreview = new GifStickerPreview(context);
    }
    gifPreview.showPreview(mResources, redId, itemView);
  }

  public void showGifPreView(File sticker, View itemView) {
    if (gifPreview == null) {
      gifPreview = new GifStickerPreview(context);
    }
    gifPreview.showPreview(sticker, itemView);
  }
}
