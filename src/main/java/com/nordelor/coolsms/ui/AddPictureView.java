/*
 * Displays up to three picked pictures in fixed cells and keeps pictureUris in the same
 * left-to-right order as the filled cells. A cell's delete icon doubles as its state. GONE means
 * the cell is empty, so a tap starts the picker. Visible means it is filled, so a tap removes that
 * picture and shifts later images one cell left. The hosting Activity starts the picker with
 * request code 100 and must pass the result to handleActivityResult, which replaces the whole
 * selection, while addPictureFromUri appends.
 */
package com.nordelor.coolsms.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.bigmms.media.activity.MediaSelectActivity;
import com.nordelor.coolsms.util.BitmapUtil;

import java.util.ArrayList;

public class AddPictureView extends LinearLayout implements View.OnClickListener{
    /**
     * Parallel to the filled cells: index 0 is cell1, index 1 is cell2 and index 2 is cell3.
     */
    private ArrayList<Uri> pictureUris = new ArrayList<Uri>(3);
    private FrameLayout firstCell;
    private ImageView firstImage;
    private ImageView firstDelete;
    private FrameLayout secondCell;
    private ImageView secondImage;
    private ImageView secondDelete;
    private FrameLayout thirdCell;
    private ImageView thirdImage;
    private ImageView thirdDelete;

    public AddPictureView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating into this view makes cell1 to cell3 its children, so initViews can find them.
        inflater.inflate(R.layout.add_picture_view, this);

        initViews(context);
    }

    private void initViews(Context context){
        // Every cell starts invisible with its delete icon gone, which is the empty state
        // showBitmap looks for.
        firstCell = (FrameLayout)findViewById(R.id.cell1);
        firstImage = (ImageView) firstCell.findViewById(R.id.image);
        firstDelete = (ImageView) firstCell.findViewById(R.id.delete);
        firstDelete.setVisibility(View.GONE);
        firstCell.setVisibility(View.INVISIBLE);
        firstCell.setOnClickListener(this);
        secondCell = (FrameLayout)findViewById(R.id.cell2);
        secondImage = (ImageView) secondCell.findViewById(R.id.image);
        secondDelete = (ImageView) secondCell.findViewById(R.id.delete);
        secondDelete.setVisibility(View.GONE);
        secondCell.setVisibility(View.INVISIBLE);
        secondCell.setOnClickListener(this);
        thirdCell = (FrameLayout)findViewById(R.id.cell3);
        thirdImage = (ImageView) thirdCell.findViewById(R.id.image);
        thirdDelete = (ImageView) thirdCell.findViewById(R.id.delete);
        thirdDelete.setVisibility(View.GONE);
        thirdCell.setVisibility(View.INVISIBLE);
        thirdCell.setOnClickListener(this);
    }

    public void addPicture(){
        launchMediaPicker();
    }

    @Override
    public void onClick(View view){
        if(view == firstCell){
            // The size checks below use the count before removal, to hide the delete icon of the
            // last filled cell.
            if(firstDelete.getVisibility() == GONE){
                launchMediaPicker();
            }else{
                // Example with three pictures: cell1 takes cell2's image and cell2 takes cell3's.
                // Cell3's delete icon is hidden and index 0 is removed, leaving two Uris.
                // refreshCells then clears cell3 and makes it invisible.
                firstImage.setImageDrawable(secondImage.getDrawable());
                secondImage.setImageDrawable(thirdImage.getDrawable());
                if(pictureUris.size() == 1){
                    firstDelete.setVisibility(View.GONE);
                }else if(pictureUris.size() == 2){
                    secondDelete.setVisibility(View.GONE);
                }else if(pictureUris.size() == 3){
                    thirdDelete.setVisibility(View.GONE);
                }
                pictureUris.remove(0);
                refreshCells();
            }
        }else if(view == secondCell){
            if(secondDelete.getVisibility() == GONE){
                launchMediaPicker();
            }else{
                // Same shift as above, starting at the second cell; cell1 keeps its image.
                secondImage.setImageDrawable(thirdImage.getDrawable());
                if(pictureUris.size() == 2){
                    secondDelete.setVisibility(View.GONE);
                }else if(pictureUris.size() == 3){
                    thirdDelete.setVisibility(View.GONE);
                }
                pictureUris.remove(1);
                refreshCells();
            }
        }else if(view == thirdCell){
            if(thirdDelete.getVisibility() == GONE){
                launchMediaPicker();
            }else{
                if(pictureUris.size() == 3){
                    thirdDelete.setVisibility(View.GONE);
                }
                pictureUris.remove(2);
                refreshCells();
            }
        }
    }

    private void launchMediaPicker(){
        // The view's context must be an Activity, or this cast throws ClassCastException.
        Activity activity = (Activity) getContext();
        Intent intent = new Intent(activity, MediaSelectActivity.class);
        intent.putExtra("key_from", FeedbackActivity.FEEDBACK_ADD_PICTURE);
        try {
            // Request code 100 must match the check in handleActivityResult.
            activity.startActivityForResult(intent, 100);
        } catch (android.content.ActivityNotFoundException anfe) {
            Toast.makeText(activity, R.string.graffito_toast_no_gallery, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Drawables beyond the list size are cleared first. Then every cell without a drawable returns
     * to the empty state, so showBitmap can reuse it.
     */
    private void refreshCells(){
        if(pictureUris.size() == 1){
            secondImage.setImageDrawable(null);
            thirdImage.setImageDrawable(null);
        }else if(pictureUris.size() == 2){
            thirdImage.setImageDrawable(null);
        }else if(pictureUris.size() == 0){
            firstImage.setImageDrawable(null);
            secondImage.setImageDrawable(null);
            thirdImage.setImageDrawable(null);
        }

        if(firstImage.getDrawable() == null){
            firstCell.setVisibility(View.INVISIBLE);
            firstDelete.setVisibility(View.GONE);
        }
        if(secondImage.getDrawable() == null){
            secondCell.setVisibility(View.INVISIBLE);
            secondDelete.setVisibility(View.GONE);
        }
        if(thirdImage.getDrawable() == null){
            thirdCell.setVisibility(View.INVISIBLE);
            thirdDelete.setVisibility(View.GONE);
        }
    }

    void handleActivityResult(int requestCode, int resultCode, Intent data){
        // Other request codes, a cancelled result or a missing list leave the current selection
        // untouched.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                ArrayList<Uri> uris = new ArrayList<Uri>();
                ArrayList<String> list = data.getStringArrayListExtra(FeedbackActivity.FEEDBACK_RESULT_URIS);
                if (list != null) {
                    // Clearing before the loop makes the result replace the selection rather than
                    // extend it.
                    pictureUris.clear();
                    refreshCells();
                    for(String slist : list){
                        Uri uri = Uri.parse(slist);
                        if(uri != null){
                            // A picture that fails to decode is skipped with a toast, and its Uri
                            // is not kept.
                            Bitmap bitmap = loadBitmap(uri);
                            if (bitmap != null) {
                                pictureUris.add(uri);
                                showBitmap(bitmap);
                            } else {
                                Toast.makeText(getContext(), R.string.add_picture_failed, Toast.LENGTH_SHORT).show();
                            }
                        }
                        else{
                            // A null Uri ends the loop, so the entries after it are ignored.
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Appends to the current selection without clearing it. Once all three cells are filled, the
     * remaining Uris are ignored.
     */
    public void addPictureFromUri(ArrayList list){
        for(Object obj : list){
            if (pictureUris.size() >= 3) {
                break;
            }
            // Elements must be Uri instances; anything else fails this cast.
            Uri uri = (Uri) obj;
            if (uri != null) {
                Bitmap bitmap = loadBitmap(uri);
                if (bitmap != null) {
                    pictureUris.add(uri);
                    showBitmap(bitmap);
                } else {
                    Toast.makeText(getContext(), R.string.add_picture_failed, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void showBitmap(Bitmap bitmap){
        // Cells are checked left to right and the first empty one gets the bitmap; if all three
        // are filled, nothing is shown.
        if(firstCell.getVisibility() == View.INVISIBLE && firstDelete.getVisibility() == View.GONE){
            firstCell.setVisibility(View.VISIBLE);
            firstDelete.setVisibility(View.VISIBLE);
            firstImage.setImageBitmap(bitmap);
            return;
        }
        if(secondCell.getVisibility() == View.INVISIBLE && secondDelete.getVisibility() == View.GONE){
            secondCell.setVisibility(View.VISIBLE);
            secondDelete.setVisibility(View.VISIBLE);
            secondImage.setImageBitmap(bitmap);
            return;
        }
        if(thirdCell.getVisibility() == View.INVISIBLE && thirdDelete.getVisibility() == View.GONE){
            thirdCell.setVisibility(View.VISIBLE);
            thirdImage.setImageBitmap(bitmap);
            thirdDelete.setVisibility(View.VISIBLE);
        }
    }

    private Bitmap loadBitmap(Uri uri) {
        Bitmap bitmap = null;
        try {
            // Any exception during decoding yields null, which both callers report with a toast.
            bitmap = BitmapUtil.decodeSampled(uri.toString(), 4);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    public ArrayList<Uri> getUris(){
        // Returns the live list rather than a copy, so a caller's changes bypass the cells.
        return pictureUris;
    }
}
