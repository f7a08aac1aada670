/*
 * Shows one or more images full screen in a swipeable pager, with zoom, rotate, save, forward and
 * (in multi-image modes) delete controls, choosing its data source from the PICTURE_FROMTYPE
 * intent extra. onCreate turns the extras into picturePaths and an ImagePagerAdapter, then
 * initViews wires the pager and buttons to that adapter. Each page is an ImagePageFragment that
 * registers its RotatableImageView in viewCache by position and posts a decode task to the static
 * bitmapHandler thread, which runs between the activity's onResume and onPause. The static mType
 * tells those tasks whether entries are local file paths or content URIs. Deleted entries collect
 * in the adapter and go back to the caller as the activity result when the viewer is left.
 */
package com.nordelor.coolsms.ui.pictureviewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordelor.coolsms.AppConstants;
import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.bigmms.media.dataentry.FileInfo;
import com.nordelor.coolsms.bigmms.media.photoview.PhotoViewHelper;
import com.nordelor.coolsms.bigmms.media.utils.BitmapDecoder;
import com.nordelor.coolsms.coolsmscom.BasicActivity;
import com.nordelor.coolsms.data.Conversation;
import com.nordelor.coolsms.data.SmsMmsDbManager;
import com.nordelor.coolsms.smspopup.SmsPopupHelper;
import com.nordelor.coolsms.ui.ComposeMessageActivity;
import com.nordelor.coolsms.ui.ScaledBitmapDrawable;
import com.nordelor.coolsms.ui.customcontrols.ThemeTopPanel;
import com.nordelor.coolsms.util.FileUtils2;
import com.nordelor.coolsms.util.Loger;
import com.jb.gosms.gif.GifChecker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;

/**
 * show the images and allow user to browse them 
 *
 */
public class PictureViewerActivity extends BasicActivity {
    /**
     * Key for an ArrayList of Bundles, each read through FileInfo; when present, this trimmed list
     * is what gets returned under "result_arraylist" after deletions.
     */
    public static final String PAECELABLE_LIST = "parcelable_list";
    public static final String EXTRA_GO_USER = "user";
    public static final String EXTRA_GO_AUTH = "go_auth";
    /**
     * Starting page index for the two multi-image modes; single-image modes leave currentIndex at
     * 0.
     */
    public static final String EXTRA_GO_CURR_ID = "go_curr_id";

    private TextView multiTitleText;
    private ImageView multiBackButton;
    private TextView singleTitleText;

    private LinearLayout saveButton;
    private LinearLayout forwardButton;
    private LinearLayout rotateLeftButton;

    private ViewPager viewPager;
    /** 是否禁止删除 **/
    private boolean cannotDelete = false;
    private ImagePagerAdapter pagerAdapter;

    private LinearLayout pointsLayout;
    /**
     * One indicator ImageView per page, in page order; updatePointViews disables the indicator of
     * the shown page and re-enables the previous one.
     */
    private ArrayList pointViews;

    private LinearLayout deleteButton;

    private View singleTitlePanel;
    private View multiTitlePanel;

    private ThemeTopPanel titlePanel;

    public static final String PICTURE = "picture";
    public static final String PICTURE_FROMTYPE = "picture_fromtype";
    public static final String MIME = "mime";
    public static final String PICTURE_MSG_ID = "picture_msg_id";
    public static final String PICTURE_URI = "picture_uri";
    public static final String PICTURE_DATA_SRC = "picture_data_src";
    public static final String PICTURE_NAME = "picture_name";
    public static final String PICTURE_PATH = "picture_path";
    public static final String PICTURE_CONTENTTYPE = "picture_contenttype";

    /**
     * In multi-image modes true hides delete and shows save and forward; in single-image modes the
     * same flag has the opposite effect on those three buttons.
     */
    public static final String PICTURE_VIEW_CANNOT_DELETE = "picture_view_cannot_delete";

    /**
     * Values of the PICTURE_FROMTYPE extra; each selects a branch in onCreate, initViews, the
     * forward handler and the save handler.
     */
    public static final int PICTURE_FROMTYPE_COOLSMS = 1;
    public static final int PICTURE_FROMTYPE_IMGMMS = 2;
    public static final int PICTURE_FROMTYPE_SLIDESHOW = 3;
    public static final int PICTURE_FROMTYPE_GO_MULTI_SHARE = 4;//for the go multi share
    public static final int PICTURE_FROMTYPE_MULTI_IMGMMS = 5;//for multi imgmms pics view

    /**
     * Set in onCreate and read by ImagePageFragment's load task: 1 means each entry is a file path
     * decoded directly, 2 means each entry is a URI opened through SmsMmsDbManager. Being static,
     * it holds the value set by the most recently created viewer.
     */
    public static int mType = 0;

    /**
     * The same list object is handed to ImagePagerAdapter, so removeAt there also shrinks this
     * list, and save and forward index it with viewPager.getCurrentItem().
     */
    private ArrayList picturePaths;
    /**removed items returned as activity result**/
    private ArrayList removedItems;
    /**
     * Kept index-aligned with the adapter's paths: the delete handler removes the same position
     * from both.
     */
    private ArrayList parcelableItems;

    private int fromType = 0;
    private LinearLayout zoomInButton;
    private LinearLayout zoomOutButton;



    /**
     * Position of the shown page; updated in onPageSelected only after updatePointViews has read
     * the old value, and wrapped after a delete.
     */
    private int currentIndex = 0;
    /**
     * Shared by all instances: started in onResume, quit and nulled in onPause; fragments post
     * their decode runnables to bitmapHandler.
     */
    static HandlerThread bitmapThread;
    static Handler bitmapHandler;

    //image views of the pages, by position
    private SparseArray viewCache  =  new SparseArray();

    /**
     * Each fromType branch fills picturePaths and builds pagerAdapter before initViews runs,
     * because initViews attaches the adapter to the pager and sizes the page indicators from
     * picturePaths. A fromType outside the five constants, or PICTURE_FROMTYPE_COOLSMS without a
     * path, leaves pagerAdapter null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picture_viewer);
        Intent intent = getIntent();
        fromType = intent.getIntExtra(PICTURE_FROMTYPE, 0);
        cannotDelete = intent.getBooleanExtra(PICTURE_VIEW_CANNOT_DELETE, false);
        // An explicit path list wins; otherwise the paths come from the thumbnailPath of each
        // FileInfo built from the parcelable Bundles.
        if ( fromType == PICTURE_FROMTYPE_GO_MULTI_SHARE ) {
            ArrayList<String> imagePaths = intent.getStringArrayListExtra(PICTURE_PATH);
            currentIndex = intent.getIntExtra(EXTRA_GO_CURR_ID, 0);
            parcelableItems = intent.getParcelableArrayListExtra(PAECELABLE_LIST);
            cannotDelete = intent.getBooleanExtra(PICTURE_VIEW_CANNOT_DELETE, false);
            if(imagePaths != null){
                picturePaths = imagePaths;
            } else if(parcelableItems != null){
                ArrayList<String> fileList = new ArrayList<String>();
                for(int i = 0 ; i < parcelableItems.size() ; i++){
                    Bundle b = (Bundle) parcelableItems.get(i);
                    FileInfo fileInfo = new FileInfo(b);
		            // Uri.fromFile(...).getPath() turns thumbnailPath back into a plain path
		            // string, so this list holds file paths just like the imagePaths case.
		            Uri uri = Uri.fromFile(new File(fileInfo.thumbnailPath));
		            fileList.add(uri.getPath());
                }
                picturePaths = fileList;
            }
            pagerAdapter = new ImagePagerAdapter(getSupportFragmentManager(), picturePaths);
            // Entries here are local files, so fragments decode them by path.
            mType = 1;
        }
        else if ( fromType == PICTURE_FROMTYPE_MULTI_IMGMMS ){
            ArrayList<String> uris = intent.getStringArrayListExtra(PICTURE_URI);
            currentIndex = intent.getIntExtra(EXTRA_GO_CURR_ID, 0);
            ArrayList<Integer> datas = intent.getIntegerArrayListExtra(PICTURE_DATA_SRC);
            picturePaths = uris;
            pagerAdapter = new ImagePagerAdapter(getSupportFragmentManager(), picturePaths);
            pagerAdapter.setDataSrcs(datas);
            mType = 2;
        }
        else if ( fromType == PICTURE_FROMTYPE_IMGMMS ||
                fromType == PICTURE_FROMTYPE_SLIDESHOW) {
            String uri = intent.getStringExtra(PICTURE_URI);
            // Builds a one-entry list; clear() keeps it at exactly one entry even if a list
            // already exists.
            if(picturePaths == null){
                picturePaths = new ArrayList<String>();
            }
            picturePaths.clear();
            picturePaths.add(uri);
            ArrayList dataScrs= new ArrayList();
            // The data source is only added alongside a non-null URI, so a null URI leaves
            // dataSrcs empty while picturePaths holds one null entry.
            if(uri != null){
                int datasrc = intent.getIntExtra(PICTURE_DATA_SRC, 0);
                dataScrs.add(datasrc);
            }
            pagerAdapter = new ImagePagerAdapter(getSupportFragmentManager(), picturePaths);
            pagerAdapter.setDataSrcs(dataScrs);
            mType = 2;
        }else if ( fromType == PICTURE_FROMTYPE_COOLSMS ){
            // Single local file; the title text of the single panel is made visible here as well.
            String imgPath = intent.getStringExtra(PICTURE_PATH);
            if ( imgPath != null ){
                singleTitleText = (TextView) findViewById(R.id.pic_viwer_title).findViewById(R.id.top_panel_title_name);
                singleTitleText.setVisibility(View.VISIBLE);

                if(picturePaths == null){
                    picturePaths = new ArrayList<String>();
                }
                picturePaths.clear();
                picturePaths.add(imgPath);
                pagerAdapter = new ImagePagerAdapter(getSupportFragmentManager(), picturePaths);

                mType = 1;
            }
        }


        // Must follow the branches above, since initViews reads pagerAdapter, picturePaths and
        // currentIndex.
        initViews();
        initialize();

    }

    /**
     * Re-enables the indicator at the old currentIndex and disables the one at index, so callers
     * must run it before assigning currentIndex. The modulo wraps an index equal to the size, e.g.
     * index 3 with 3 paths selects indicator 0. Returns early for a negative index or when no
     * indicators exist, as in single-image modes.
     */
    private void updatePointViews(int index){
        if(index < 0 || pointViews == null || pointViews.size() == 0)
            return ;
        ImageView currView = (ImageView) pointViews.get(currentIndex);
        currView.setEnabled(true);
        ImageView nextView = (ImageView) pointViews.get(index % picturePaths.size());
        nextView.setEnabled(false);
    }


    /**
     * Looks up all views and attaches listeners. Which title panel, buttons and indicators are
     * visible depends on fromType and cannotDelete; the zoom buttons are found near the end, so
     * listeners that use them only run after this method has returned.
     */
    private void initViews(){
        titlePanel = (ThemeTopPanel) findViewById(R.id.pic_viwer_title);
        ImageView backView = (ImageView) titlePanel.findViewById(R.id.top_panel_back_view);


        backView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Sets the activity result from the adapter's removed entries before finishing,
                // the same as pressing the back key.
                finishWithResult();
                finish();
            }
        });
        //View image via swipe
        viewPager = (ViewPager) findViewById(R.id.viewPager); 
        viewPager.setAdapter(pagerAdapter);
        // Opens on the starting index read in onCreate.
        viewPager.setCurrentItem(currentIndex, true);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Picks the view to reset: the newly selected page found by its "tag"+position tag, or
            // the cached view of the page being left when that tag is missing or names the same
            // view, then calls reset() on it. Zoom buttons follow the new page's scale, e.g. scale
            // 3.0 with maximum 3.0 disables zoom in; both stay enabled if the page's view is not
            // cached yet.
            @Override
            public void onPageSelected(int position) {
                RotatableImageView imageView1 = (RotatableImageView) viewCache.get(currentIndex);
                RotatableImageView imageView2 = (RotatableImageView) viewPager.findViewWithTag("tag"+position);
                RotatableImageView imageView = imageView2;
                if(imageView2 == null || (imageView1 != null && imageView1.equals(imageView2))){
                    imageView = imageView1;
                }
                if(imageView != null){
                    imageView.reset();
                }

                // Called before currentIndex changes, because updatePointViews re-enables the
                // indicator at the old index.
                updatePointViews(position);
                currentIndex = position;
                RotatableImageView currView = (RotatableImageView) viewCache.get(position);
                boolean isEnableZoomIn = true;
                boolean isEnableZoomOut = true;
                if(currView != null){
                    float scale = currView.getScale();
                    if(scale >= currView.getMaximumScale()){
                        isEnableZoomIn = false;
                    } else if(scale <= currView.getMinimumScale()){
                        isEnableZoomOut = false;
                    } else{
                        isEnableZoomIn = true;
                        isEnableZoomOut = true;
                    }
                }

                zoomOutButton.setEnabled(isEnableZoomOut);
                zoomOutButton.getChildAt(0).setEnabled(isEnableZoomOut);
                zoomInButton.setEnabled(isEnableZoomIn);
                zoomInButton.getChildAt(0).setEnabled(isEnableZoomIn);
            }

        });

        //multi title
        multiTitlePanel = findViewById(R.id.pic_viwer_title_mulit); 
        multiTitleText = (TextView) multiTitlePanel.findViewById(R.id.top_panel_title_name);
        deleteButton = (LinearLayout) this.findViewById(R.id.delete_button);

        singleTitlePanel = findViewById(R.id.pic_viwer_title);
        forwardButton = (LinearLayout) findViewById(R.id.forward_button);
        forwardButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                String uriStr = null;

                // A compose intent with thread 0 and no recipients carries no thread data;
                // setClassName below redirects it to ForwardMessageActivity with the image URI
                // attached.
                Intent intent = createIntent(PictureViewerActivity.this, 0, null, 0);
                intent.putExtra("from_inside", true);
                intent.putExtra("exit_on_sent", true);
                intent.putExtra("forwarded_message", true);
                intent.putExtra("gomms",true);   
                if(fromType == PICTURE_FROMTYPE_COOLSMS) {
                    uriStr = "file://" + PictureViewerActivity.this.getIntent().getStringExtra(PICTURE_PATH);

                }else if(fromType == PICTURE_FROMTYPE_IMGMMS ||
                        fromType == PICTURE_FROMTYPE_SLIDESHOW) {
                    Intent picIntent = getIntent();
                    if(picIntent == null){
                        return;
                    }
                    // The MMS part is copied to a new file named from the prefix and the hex
                    // message id, e.g. id 255 gives prefix+"ff.jpg", or prefix+"ff_2.jpg" if that
                    // exists, and the copy is forwarded.
                    if(fromType == PICTURE_FROMTYPE_IMGMMS ){
                        int dataSrc = picIntent.getIntExtra(PICTURE_DATA_SRC, 0);
                        long msgId = picIntent.getLongExtra(PICTURE_MSG_ID,0);
                        String uri = picIntent.getStringExtra(PICTURE_URI);
                        String sdCardPicName = SmsPopupHelper.getPrefix() + Long.toHexString(msgId);	
                        InputStream inputStream = null;
                        try {
                            // If the part cannot be opened the stream stays null, saveMMsImg
                            // returns false, uriStr stays null and nothing is forwarded.
                            inputStream = SmsMmsDbManager.openInputStream(PictureViewerActivity.this, Uri.parse(uri), dataSrc);
                        } catch (FileNotFoundException e) {
                        }
                        File file = createUniqueFile(sdCardPicName, "jpg");
                        if(saveMMsImg(inputStream, file.getAbsolutePath())){
                            uriStr = "file://" + file.getAbsolutePath();
                        }
                    } else {
                        // Slideshow parts take their extension from the MIME type, e.g.
                        // "image/png" gives "png", and are copied under prefix + name.
                        String name = picIntent.getStringExtra(PICTURE_NAME);
                        String contentType = picIntent.getStringExtra(PICTURE_CONTENTTYPE);
                        String uri = picIntent.getStringExtra(PICTURE_URI);
                        if(name != null && contentType != null && uri != null){
                            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                            String extension = mimeTypeMap.getExtensionFromMimeType(contentType);
                            int dataSrc = picIntent.getIntExtra(PICTURE_DATA_SRC, 0);
                            InputStream inputStream = null;
                            try {
                                inputStream = SmsMmsDbManager.openInputStream(PictureViewerActivity.this.getApplicationContext(), Uri.parse(uri), dataSrc);
                            } catch (FileNotFoundException e) {}
                            String sdCardName = SmsPopupHelper.getPrefix() + name;
                            File file = createUniqueFile(sdCardName, extension);
                            if(saveMMsImg(inputStream, file.getAbsolutePath())){
                                uriStr = "file://" + file.getAbsolutePath();
                            }
                        }
                    }
                }else if ( fromType == PictureViewerActivity.PICTURE_FROMTYPE_GO_MULTI_SHARE
                        && picturePaths != null && picturePaths.size() > 0 ){
                    uriStr = "file://" + picturePaths.get(viewPager.getCurrentItem());
                }else if ( fromType == PictureViewerActivity.PICTURE_FROMTYPE_MULTI_IMGMMS
                        && picturePaths != null && picturePaths.size() > 0 ){
                    // Entries in this mode are already URI strings and are forwarded unchanged.
                    uriStr = (String) picturePaths.get(viewPager.getCurrentItem());
                }

                // Forwarding starts only when one of the branches produced a URI.
                if ( uriStr != null ){
                    intent.putExtra("gomms_uri", Uri.parse(uriStr));
                    intent.putExtra("gomms_type", 1);
                    intent.setClassName(PictureViewerActivity.this, AppConstants.basePackage + ".ui.ForwardMessageActivity");
                    PictureViewerActivity.this.startActivity(intent);
                }
            }	
        });
        saveButton = (LinearLayout) findViewById(R.id.save_button);


        //judge this is single image or not, and then set it title
        if ( fromType == PICTURE_FROMTYPE_GO_MULTI_SHARE || fromType == PICTURE_FROMTYPE_MULTI_IMGMMS ) {
            multiBackButton = (ImageView) multiTitlePanel.findViewById(R.id.top_panel_back_view);
            multiBackButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Same result logic as finishWithResult: canceled when nothing was removed,
                    // otherwise OK with the trimmed parcelable list or the removed paths.
                    removedItems = pagerAdapter.getRemovedPaths();
                    if(removedItems == null || removedItems.size() == 0){
                        setResult(Activity.RESULT_CANCELED);
                    } else{
                        Intent intent = new Intent();
                        if(parcelableItems != null){
                            intent.putExtra("result_arraylist", parcelableItems);
                        } else{
                            intent.putExtra("removeData", removedItems);
                        }
                        setResult(Activity.RESULT_OK, intent);
                    }
                    finish();
                }
            });
            
            multiTitlePanel.setVisibility(View.VISIBLE);
            // Multi modes are read-only when cannotDelete is set, which swaps delete for save and
            // forward.
            if (cannotDelete) {
                deleteButton.setVisibility(View.GONE);
                saveButton.setVisibility(View.VISIBLE);
                forwardButton.setVisibility(View.VISIBLE);
            } else {
                deleteButton.setVisibility(View.VISIBLE);
                saveButton.setVisibility(View.GONE);
                forwardButton.setVisibility(View.GONE);
            }
            deleteButton.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {

                    // Removes the same position from parcelableItems and the adapter so both stay
                    // aligned; removeAt ignores an out-of-range index.
                    if(parcelableItems != null){
                        if(currentIndex >= 0 && currentIndex <= parcelableItems.size() - 1){
                            parcelableItems.remove(currentIndex);
                        }
                    }
                    pagerAdapter.removeAt(currentIndex);

                    // Deleting the last image returns the result at once and closes the viewer.
                    if( pagerAdapter.getPaths() != null && pagerAdapter.getPaths().size() == 0 ) {
                        Intent intent = new Intent();
                        if(parcelableItems != null){
                            intent.putExtra("result_arraylist", parcelableItems);
                        } else{
                            removedItems = pagerAdapter.getRemovedPaths();
                            intent.putExtra("removeData", removedItems);
                        }
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    } else if ( pagerAdapter.getPaths() != null && pagerAdapter.getPaths().size() > 1 ) {
                        ImageView pointView = (ImageView) pointViews.get(currentIndex);
                        if(pointView != null){
                            pointsLayout.removeView(pointView);
                            pointViews.remove(pointView);
                        }
                        updatePointViews(currentIndex);
                        if(pagerAdapter.getPaths() != null){
                            // Wraps an index that now points past the end, e.g. deleting index 2
                            // of 3 leaves 2 paths and currentIndex 2 % 2 = 0.
                            currentIndex = currentIndex % pagerAdapter.getPaths().size();
                        }
                    } else if(pagerAdapter.getPaths() != null &&
                            pagerAdapter.getPaths().size() == 1){
                        pointsLayout.setVisibility(View.GONE);
                    }
                }
            });
            multiTitleText.setVisibility(View.VISIBLE);
            singleTitlePanel.setVisibility(View.GONE);
            pointsLayout = (LinearLayout) findViewById(R.id.pointslayout);
            // Indicators are only shown when there is more than one image to page through.
            if(picturePaths.size() > 1){
                pointsLayout.setVisibility(View.VISIBLE);
            } else{
                pointsLayout.setVisibility(View.GONE);
            }

            // Indicators start enabled; updatePointViews then disables the one for the starting
            // page.
            pointViews = new ArrayList<ImageView>();
            for(int i = 0 ; i < picturePaths.size(); i ++){
                ImageView view = createPointView();
                view.setEnabled(true);
                view.setTag(i);
                pointsLayout.addView(view);
                pointViews.add(view);
            }
            updatePointViews(currentIndex);
        }
        else {
            // Visibility is the reverse of the multi case: cannotDelete shows delete, otherwise
            // save and forward.
            singleTitlePanel.setVisibility(View.VISIBLE);
            if (cannotDelete) {
                deleteButton.setVisibility(View.VISIBLE);
                saveButton.setVisibility(View.GONE);
                forwardButton.setVisibility(View.GONE);
            } else {
                deleteButton.setVisibility(View.GONE);
                saveButton.setVisibility(View.VISIBLE);
                forwardButton.setVisibility(View.VISIBLE);
            }
        }

        // Reassigned from the single panel, which is the same view as titlePanel; showSaveResult
        // makes this text visible.
        singleTitleText = (TextView) singleTitlePanel.findViewById(R.id.top_panel_title_name);

        initSaveButton();

        rotateLeftButton = (LinearLayout) findViewById(R.id.pic_viewer_rotate_left);
        // Rotates the current page's view a further 90 degrees on each click; does nothing while
        // the page's view is not cached.
        rotateLeftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                RotatableImageView imageView = (RotatableImageView) viewCache.get(currentIndex);
                if(imageView != null){
                    imageView.setRotationBy(90);
                }
            }
        });

        zoomInButton = (LinearLayout) findViewById(R.id.pic_viewer_zoom_in);
        zoomOutButton = (LinearLayout) findViewById(R.id.pic_viewer_zoom_out);

        // Multiplies the scale by 1.2 capped at the maximum, e.g. 1.0 becomes 1.2 and 2.8 becomes
        // 3.0 when the maximum is 3.0 (3.36 is capped).
        zoomInButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                RotatableImageView imageView = (RotatableImageView) viewCache.get(currentIndex);
                if(imageView != null){
                    float maxScale = imageView.getMaximumScale();
                    float currentScale = imageView.getScale();
                    if(Loger.isD()){
                        Loger.e("pictureViewer===>", "scale=>" + currentScale);
                    }
                    imageView.setScale(Math.min(maxScale, currentScale * 1.2f));
                }
            }
        });

        // Multiplies the scale by 0.7 floored at the minimum, e.g. 0.5 gives 0.35, raised to the
        // fragment's minimum of 0.4.
        zoomOutButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                RotatableImageView imageView = (RotatableImageView) viewCache.get(currentIndex);
                if(imageView != null){
                    imageView.setScale(Math.max(imageView.getMinimumScale(), imageView.getScale() * 0.7f));
                }
            }
        });
    }

    /**
     * Builds one indicator with the guide_round image and 10 pixels of padding, vertically
     * centered in the row; its enabled flag is what marks the current page.
     */
    private ImageView createPointView(){
        ImageView imageView = new ImageView(getApplicationContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        imageView.setClickable(true);
        imageView.setPadding(10, 10, 10, 10);
        imageView.setImageResource(R.drawable.guide_round);
        imageView.setLayoutParams(params);
        return imageView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Finish current activity with result of removed image paths
     */
    private void finishWithResult() {
        // RESULT_CANCELED when nothing was deleted; otherwise RESULT_OK with parcelableItems,
        // already trimmed by the delete handler, or else the list of removed paths.
        removedItems = pagerAdapter.getRemovedPaths();
        if(removedItems == null || removedItems.size() == 0){
            setResult(Activity.RESULT_CANCELED);
        } else{
            Intent intent = new Intent();
            if(parcelableItems != null){
                intent.putExtra("result_arraylist", parcelableItems);
            } else{
                intent.putExtra("removeData", removedItems);
            }
            setResult(Activity.RESULT_OK, intent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Sets the result first and returns super's value, so the default back handling still
        // finishes the activity.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            finishWithResult();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing picturePaths also empties the adapter's list, since both refer to the same
        // object.
        if(fromType == PICTURE_FROMTYPE_GO_MULTI_SHARE
                || fromType == PICTURE_FROMTYPE_MULTI_IMGMMS){
            if(picturePaths !=  null){
                picturePaths.clear();
            }
            if(pointViews != null){
                pointViews.clear();
            }
        }
    }

    //save mms image
    //if fromType is PICTURE_FROMTYPE_IMGMMS then need copy mms image to sd card and showSaveResult. 
    //if fromType is PICTURE_FROMTYPE_COOLSMS then need showSaveResult.  
    private void initSaveButton() {
        // For IMGMMS without a message id the save button starts disabled, because that mode saves
        // by message id.
        boolean hasMsgId = getIntent().hasExtra(PICTURE_MSG_ID);
        // 如果没有msg id的信息，则不能执行下面的保存操作
        if (fromType == PICTURE_FROMTYPE_IMGMMS && !hasMsgId) {
            saveButton.setEnabled(false);
            saveButton.getChildAt(0).setEnabled(false);
        } else {
            saveButton.setEnabled(true);
            saveButton.getChildAt(0).setEnabled(true);
        }

        // Each mode yields a path and a saved flag; on success the file is passed to
        // FileUtils2.copyToSdcard and the toast shows the message from showSaveResult, otherwise
        // the failure string.
        saveButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent intent = getIntent();
                if ( intent != null ){
                    String sdCardPath = null;
                    String fileName = null;
                    String sdCardPicName = null;
                    MimeTypeMap mimeTypeMap;
                    String extension;
                    boolean saveToSd = false;
                    switch ( fromType ){
                        // The attachment is saved under its name and the MIME-derived extension;
                        // the path in the message is then built from the prefix, the name and the
                        // extension via createUniqueFile.
                        case PictureViewerActivity.PICTURE_FROMTYPE_SLIDESHOW:
                            String name = intent.getStringExtra(PICTURE_NAME);
                            String contentType = intent.getStringExtra(PICTURE_CONTENTTYPE);
                            String uri = intent.getStringExtra(PICTURE_URI);
                            if(name != null && contentType != null && uri != null){
                                mimeTypeMap = MimeTypeMap.getSingleton();
                                extension = mimeTypeMap.getExtensionFromMimeType(contentType);
                                int dataSrc = intent.getIntExtra(PICTURE_DATA_SRC, 0);
                                saveToSd = SmsPopupHelper.saveMmsAttachment(getApplicationContext(), Uri.parse(uri), name, extension, dataSrc);
                                sdCardPicName = SmsPopupHelper.getPrefix() + name;
                                sdCardPath = createUniqueFile(sdCardPicName, extension).getAbsolutePath();
                                fileName = null;
                            }
                            break;
                        // Saved by message id; fileName is the hex id, so showSaveResult shows
                        // prefix + hex id, e.g. id 255 shows prefix + "ff".
                        case PictureViewerActivity.PICTURE_FROMTYPE_IMGMMS:
                            int dataSrc = intent.getIntExtra(PICTURE_DATA_SRC, 0);
                            long msgId = intent.getLongExtra(PICTURE_MSG_ID,0);
                            saveToSd = SmsPopupHelper.saveMms(PictureViewerActivity.this, msgId, dataSrc);
                            fileName = Long.toHexString(msgId);
                            sdCardPath = SmsPopupHelper.getPrefix();
                            break;
                        // The image is already a local file, so it counts as saved without
                        // copying.
                        case PictureViewerActivity.PICTURE_FROMTYPE_COOLSMS:
                            sdCardPath = getIntent().getStringExtra(PICTURE_PATH);
                            saveToSd = true;
                            break;
                        case PictureViewerActivity.PICTURE_FROMTYPE_GO_MULTI_SHARE:
                            // Saves the current page's file path.
                            sdCardPath = (String) picturePaths.get(viewPager.getCurrentItem());
                            saveToSd = true;
                            break;
                        // Copies the current page's content to prefix + the URI's last path
                        // segment + ".jpg", using the adapter's data source for that index or 0
                        // when there is no list.
                        case PictureViewerActivity.PICTURE_FROMTYPE_MULTI_IMGMMS:
                            int mmsIndex = viewPager.getCurrentItem();
                            String mmsUri = (String) picturePaths.get(mmsIndex);
                            int mmsSrc = pagerAdapter.dataSrcs == null ? 0 : (Integer) pagerAdapter.dataSrcs.get(mmsIndex);
                            InputStream mmsStream = null;
                            try {
                                mmsStream = SmsMmsDbManager.openInputStream(getApplicationContext(), Uri.parse(mmsUri), mmsSrc);
                            } catch (FileNotFoundException e) {
                            }
                            File mmsFile = createUniqueFile(SmsPopupHelper.getPrefix() + Uri.parse(mmsUri).getLastPathSegment(), "jpg");
                            saveToSd = saveMMsImg(mmsStream, mmsFile.getAbsolutePath());
                            sdCardPath = mmsFile.getAbsolutePath();
                            break;
                    }
                    // The saved flag decides whether the toast shows the path message or the
                    // failure text.
                    if ( saveToSd ){
                        FileUtils2.copyToSdcard(getApplicationContext(), sdCardPath);
                        sdCardPath = showSaveResult(sdCardPath, fileName);
                    }else {
                        sdCardPath = getString(R.string.copy_to_sdcard_fail);
                    }
                    Toast.makeText(PictureViewerActivity.this, sdCardPath, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    /**
     * update the UI to show the saving result and return the result message
     */
    private String showSaveResult(String imgName, String fileName) {

        // When fileName is given, imgName is treated as a prefix and the two are joined, as for
        // IMGMMS saves; otherwise imgName is the whole path.
        String opResultTxt = getString(R.string.pic_viewer_save_mms_success, fileName == null ? imgName : imgName + fileName);

        // 调整按钮状态
        if (fromType == PictureViewerActivity.PICTURE_FROMTYPE_GO_MULTI_SHARE
                || fromType == PictureViewerActivity.PICTURE_FROMTYPE_MULTI_IMGMMS) {
            // Multi modes keep save enabled so other pages can still be saved; single modes
            // disable it and its icon after one success.
            saveButton.setEnabled(true);
        } else {
            saveButton.setEnabled(false);
            saveButton.getChildAt(0).setEnabled(false);
        }
        singleTitleText.setVisibility(View.VISIBLE);
        return opResultTxt;
    }

    @Override
    protected void initialize() {
        super.initialize();

    }


    /**
     * Reads the built-in viewer preference, true when the key has never been set.
     */
    public static boolean isUseBuiltinPictureViewer(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_key_use_builtin_picture_viewer", true);
    }

    //is picture
    public static boolean isPictureFilePath(String path){
        // Compares the lowercased path against five image suffixes, so "A.JPG" matches and
        // "a.webp" does not.
        String suffix = path.toLowerCase();
        return suffix.endsWith(".jpg") || suffix.endsWith(".jpeg")
                || suffix.endsWith(".gif") || suffix.endsWith(".png")
                || suffix.endsWith(".bmp");
    }

    // instance state is deliberately not saved
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }


    /**
     * dbSrc and recipients are always put; thread data is set only for a positive threadId, so 0
     * yields a compose intent with no conversation.
     */
    public static Intent createIntent(Context context,long threadId,String recipients,int dbSrc) {
        Intent intent = new Intent(context, ComposeMessageActivity.class);
        intent.putExtra("dbSrc", dbSrc);
        intent.putExtra("recipientsFromOutSide", recipients);
        if (threadId > 0) {
            intent.setData(Conversation.getUriForThread(threadId));
        }
        return intent;
    }

    /**
     * make a unique file when conflict appears
     * @param baseName  base file name string with reference of file name
     * @param extension  base file extension strin with references of file name
     */
    private static File createUniqueFile(String baseName,String extension){
        // Tries base.ext, then base_2.ext, base_3.ext and so on, returning the first name that
        // does not exist; the file itself is not created here.
        File file = new File(baseName + "." + extension);
        int i = 2;
        while(file.exists()){
            file = new File(baseName + "_" + i + "." + extension);
            i++;
        }
        return file;
    }

    /**
     * use to save mms image
     * @param inputStream
     *        the InputStream of MMS image
     * @param filePath
     *        the absolute path of file
     */
    public static boolean saveMMsImg(InputStream inputStream,String filePath) {
        // Copies only when the stream is a FileInputStream; any other stream, including null,
        // returns false without writing. The input stream is closed in every case, and a failed
        // close of either stream turns a success into false.
        FileInputStream input = null;
        FileOutputStream output = null;
        boolean ok = false;
        try {
            // Only a FileInputStream is read and copied; every other stream type skips to the
            // finally block.
            if(inputStream instanceof FileInputStream){
                input = (FileInputStream) inputStream;
                File file = new File(filePath);
                File parent = file.getParentFile();
                // Missing parent folders are created first; if that fails, nothing is written and
                // the result stays false.
                if(parent.exists() || parent.mkdirs()){
                    int read = 0;
                    output = new FileOutputStream(file);
                    byte[] buffer = new byte[8000];
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                    }
                    ok = true;
                }
            }
        } catch (IOException e) {
        } finally {
            // Closing the caller's stream here means callers must not reuse it after this call.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    ok = false;
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    ok = false;
                }
            }
        }
        return ok;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the shared loader thread so fragments resuming after this can post their decode
        // tasks; a fragment that resumes while bitmapHandler is null skips loading.
        if(pagerAdapter != null){
            pagerAdapter.startBitmapThread();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Quits the loader thread, which discards queued decode tasks, and nulls the static thread
        // and handler.
        if(pagerAdapter != null){
            pagerAdapter.stopBitmapThread();
        }
    }

    /**
     * Creates one ImagePageFragment per entry in paths, passing the matching data source when a
     * list is set. Deletions move entries from paths to removedPaths, and getItemPosition forces
     * every page to be rebuilt after a change.
     */
    class ImagePagerAdapter extends FragmentStatePagerAdapter {
        private List paths;
        private List dataSrcs;
        private ArrayList removedPaths;

        public void setDataSrcs(List srcs) {
            this.dataSrcs = srcs;
        }

        public ArrayList getRemovedPaths(){
            return  removedPaths;
        }

        public List getPaths(){
            return paths;
        }

        /**
         * Out-of-range indexes are ignored; a valid entry moves to removedPaths and the pager is
         * told to refresh.
         */
        public void removeAt(int index){
            if(index < 0 || index > paths.size() - 1){
                return ;
            }
            // paths is the activity's picturePaths list, so the removal shows there as well.
            removedPaths.add(paths.remove(index));
            notifyDataSetChanged();
        }

        public void startBitmapThread(){
            // Creates the thread when none exists and starts it only if not yet alive; a stopped
            // thread is nulled in stopBitmapThread, so a new one is built on the next resume,
            // since a Java thread cannot be started twice.
            if(bitmapThread == null){
                bitmapThread = new HandlerThread("getBitmap");
            }
            if(bitmapThread != null && !bitmapThread.isAlive()){
                bitmapThread.start();
                // The handler only runs posted runnables; handleMessage adds nothing beyond the
                // default.
                bitmapHandler = new Handler(bitmapThread.getLooper()){
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                    }
                };
            }
        }
        public void stopBitmapThread(){
            // quit() stops the looper and drops pending runnables; nulling both fields makes
            // fragments skip posting until startBitmapThread runs again.
            if(bitmapThread != null && bitmapThread.isAlive()){
                bitmapThread.quit();
                bitmapThread.interrupt();
                bitmapThread = null;
                bitmapHandler = null;
            }
        }

        public ImagePagerAdapter(FragmentManager fm, ArrayList paths) {
            super(fm);
            this.paths = paths;
            removedPaths = new ArrayList();
        }

        @Override
        public Fragment getItem(int position) {
            // Arguments are passed through setArgs, not a Bundle; the data source defaults to 0
            // when no list was set.
            ImagePageFragment fragment = new ImagePageFragment();
            if(dataSrcs == null){
                fragment.setArgs((String)paths.get(position), 0, position);
            } else{
                fragment.setArgs((String)paths.get(position), (Integer)dataSrcs.get(position), position);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return paths.size();
        }

        @Override 
        public int getItemPosition(Object object) {
            return POSITION_NONE; 
        }

    }

    /**
     * One pager page: onCreateView inflates and caches the view and prepares loadTask, onResume
     * posts that task to the shared loader thread, and the task decodes a bitmap or reads GIF
     * bytes and shows them on the UI thread. onDestroyView cancels the task, frees the bitmap and
     * removes the view from the host's cache.
     */
    public static class ImagePageFragment extends Fragment
    {
        RotatableImageView imageView;
        private String path;
        private int dataSrc;
        private int position;
        private PictureViewerActivity host;
        private byte[] gifBytes;
        private Bitmap bitmap;
        /**
         * Written on the UI thread after a bitmap is shown; checked before setting it again in
         * onAttach and in the UI runnable.
         */
        private volatile boolean bitmapShown = false;

        public void setArgs(String path,int dataSrc, int position){
            this.path = path;
            this.dataSrc = dataSrc;
            this.position = position;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            host = (PictureViewerActivity) activity;
            if(imageView != null && !bitmapShown){
                imageView.setImageDrawable(new ScaledBitmapDrawable(getResources(), bitmap));
                bitmapShown = true;
            }
            if(imageView != null){
                if(activity instanceof PictureViewerActivity){
                    PictureViewerActivity a = ((PictureViewerActivity)activity);
                    a.getViewCache().put(position, imageView);
                }
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }



        private Runnable loadTask;
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // The "tag"+position tag lets onPageSelected find this page through findViewWithTag,
            // and registering in viewCache lets the toolbar buttons act on it.
            imageView = (RotatableImageView) inflater.inflate(R.layout.bigmms_image, container, false);
            imageView.setTag("tag" + position);
            imageView.setMinimumScale(0.4f);
            imageView.setImageBitmap(null);
            host.getViewCache().put(position, imageView);
            // Keeps the host's zoom buttons in step with gestures as well as button presses.
            imageView.setOnMatrixChangeListener(new PhotoViewHelper.OnMatrixChangeListener() {

                @Override
                public void onMatrixChanged(RectF rect) {
                    if(Loger.isD()){
                        Loger.e("pictureViewer====>", "onMatrixChanged is executing");
                    }
                    float scale = imageView.getScale();
                    // Rounds the scale to two decimals before comparing, e.g. 2.996 becomes
                    // round(299.6) = 300, then 3.0, which equals a maximum of 3.0 and disables
                    // zoom in.
                    float sample = Math.round(scale * 100.0F);
                    sample = sample / 100.0F;
                    if(sample >= imageView.getMaximumScale()){
                        if(host != null && host.getZoomInButton() != null){
                            host.getZoomInButton().setEnabled(false);
                            host.getZoomInButton().getChildAt(0).setEnabled(false);
                        }
                    } else if(sample <= imageView.getMinimumScale()){
                        if ( host != null && host.getZoomOutButton() != null ) {
                            host.getZoomOutButton().setEnabled(false);
                            host.getZoomOutButton().getChildAt(0).setEnabled(false);
                        }
                    } else {
                        if ( host != null && host.getZoomOutButton() != null ) {
                            host.getZoomOutButton().setEnabled(true);
                            host.getZoomOutButton().getChildAt(0).setEnabled(true);
                        }
                        if(host != null && host.getZoomInButton() != null){
                            host.getZoomInButton().setEnabled(true);
                            host.getZoomInButton().getChildAt(0).setEnabled(true);
                        }
                    }
                }
            });

            // Runs on the loader thread; decoded results go into fields and are shown through
            // runOnUiThread, and a failed decode is caught and printed so the page stays blank.
            loadTask = new Runnable() {

                @Override
                public void run() {
                    try{
                        // For file paths, a ".gif" suffix confirmed by GifChecker is kept as raw
                        // bytes for GifDrawable; anything else is decoded to a bitmap.
                        if ( path != null && mType == 1) {
                            if(path.toLowerCase().endsWith(".gif") && GifChecker.isGifFile(path)){
                                gifBytes = readFile(path);
                            } else{
                                bitmap = BitmapDecoder.decodeFile(path);
                            }
                        } else if ( path != null && mType == 2 ) {
                            InputStream is = null;
                            try {
                                is = SmsMmsDbManager.openInputStream(MmsApp.getApplication(), Uri.parse(path), dataSrc);
                            } catch (FileNotFoundException e) {
                            }
                            /**
                             * Read inputstream to byte[], and then
                             *   Check the byte[] is gif or not;
                             *   Decode it to bitmap or gif. 
                             *   **/
                            byte[] inputbytes = readStream(is);
                            // Missing or empty content returns without posting to the UI, leaving
                            // the page blank.
                            if(inputbytes == null || inputbytes.length == 0) return;
                            if(GifChecker.isGifBytes(inputbytes)){ //gif
                                gifBytes = inputbytes;
                            } else { //bitmap
                                bitmap = BitmapDecoder.decodeBytes(inputbytes);
                            }
                        }
                    } catch(Exception e){
                        e.printStackTrace();
                    }
                    // getActivity() is null once detached; the result is then not posted but stays
                    // in the fields for onAttach.
                    PictureViewerActivity captured = (PictureViewerActivity) getActivity();
                    if(captured != null){
                        captured.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // GIF bytes take precedence over a bitmap; a GifDrawable that
                                // fails to build leaves the page unchanged.
                                if(gifBytes != null){
                                    try {
                                        GifDrawable gifDrawable = new GifDrawable(gifBytes);
                                        imageView.setImageDrawable(gifDrawable);
                                    } catch (IOException e) {
                                    }
                                } else if(bitmap != null && isAdded() && !bitmapShown){
                                    imageView.setImageDrawable(new ScaledBitmapDrawable(getResources(), bitmap));
                                    bitmapShown = true;
                                }
                            }
                        });
                    }

                }
            };

            return imageView;
        }

        /**
         * read inputstream to byte[]
         * @param inputStream
         * @return byte[]
         */
        private byte[] readStream(InputStream inputStream) {
            // Sizes the buffer from available(), fills it with one read and closes the stream; a
            // null stream, an OutOfMemoryError or any exception gives null.
            byte[] buffer = null;
            if (inputStream != null) {
                try {
                    buffer = new byte[inputStream.available()];
                    inputStream.read(buffer);
                    inputStream.close();
                } catch (OutOfMemoryError e) {
                    buffer = null;
                } catch (Exception e) {
                    buffer = null;
                }
            }
            return buffer;
        }

        //read the file into bytes
        private byte[] readFile(String filePath) {
            // Buffers the whole file by its length; a missing file, an OutOfMemoryError or any
            // exception gives null.
            byte[] buffer = null;
            File file = new File(filePath);
            try{
                if(file.exists()){
                    buffer = new byte[(int) file.length()];
                    FileInputStream input = new FileInputStream(file);
                    input.read(buffer);
                    input.close();
                }
            } catch(OutOfMemoryError e){
                buffer = null;
            } catch(Exception e){
                buffer = null;
            }
            return buffer;
        }

        // load the image on the bitmap thread
        @Override
        public void onResume() {
            // Posts the load on every resume, but only while the loader thread is running.
            super.onResume();
            if(PictureViewerActivity.bitmapHandler != null && loadTask != null){
                PictureViewerActivity.bitmapHandler.post(loadTask);
            }
        }


        @Override
        public void onDestroyView() {
            // Cancels a pending load, recycles the bitmap, drops the GIF bytes and removes this
            // position's view from the host cache.
            super.onDestroyView();
            if(PictureViewerActivity.bitmapHandler != null && loadTask != null){
                PictureViewerActivity.bitmapHandler.removeCallbacks(loadTask);
            }
            if(bitmap != null && !(bitmap.isRecycled())){
                bitmap.recycle();
            }
            if(gifBytes != null){
                gifBytes = null;
            }
            host.getViewCache().remove(position);
        }
    }

    /**
     * Map from page position to that page's RotatableImageView, filled and emptied by the
     * fragments and read by the toolbar handlers.
     */
    public SparseArray getViewCache() {
        return viewCache;
    }

    /**
     * Used by the fragments' matrix listener to enable or disable zoom buttons from the page's
     * scale.
     */
    public LinearLayout getZoomInButton() {
        return zoomInButton;
    }

    public LinearLayout getZoomOutButton() {
        return zoomOutButton;
    }
}
