/*
 * Lists the stickers stored on the device, one row per stored sticker key, with the display name
 * and desk icon looked up through the StickerManager singleton. Each row's delete button opens a
 * confirmation dialog. Confirming deletes the sticker in the manager, removes the key from the
 * adapter, saves the manager's list and clears the sticker cache. The adapter shares its list with
 * the caller. When the list ends up empty, the registered StickerCallback is told through onEmpty.
 */
package com.nordelor.coolsms.ui.store.adaptar;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.ui.customcontrols.CustomizedTextView;
import com.nordelor.coolsms.ui.store.StickerManager;
import com.nordelor.coolsms.ui.store.sticker.StickerCallback;
import com.nordelor.coolsms.ui.store.sticker.StickerUtils;

import java.util.ArrayList;

public class LocalStickerAdapter extends ArrayAdapter {

    private ArrayList stickerNames;
    private Context context;
    private String currentName;
    private StickerManager stickerManager;
    private LayoutInflater inflater;
    private StickerCallback emptyListener;

    public LocalStickerAdapter(Context context,ArrayList list){
        super(context,0,list);
        // The same list is handed to ArrayAdapter and kept here, so remove() in the dialog shrinks
        // the list that getCount and the row binding read.
        stickerNames = list;
        this.context = context;
        stickerManager = StickerManager.getInstance();
    }

    @Override
    public int getCount() {
        return stickerNames.size();
    }

    @Override
    public Object getItem(int position) {
        return getNameAt(position);
    }

    /**
     * Returns null for an index at or past the end; a negative index is not checked and reaches
     * the list's get.
     */
    public String getNameAt(int index) {
        if (index < stickerNames.size()) {
            return (String) stickerNames.get(index);
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if(convertView == null){
            // The inflater and holder are created only when a new row is needed; recycled rows
            // reuse the holder stored in their tag.
            inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.local_sticker_item,null);
            // Layout params are set explicitly because inflating with a null parent drops the item
            // layout's own root params.
            convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,AbsListView.LayoutParams.WRAP_CONTENT));
            LocalStickerHolder holder = new LocalStickerHolder();
            holder.deleteButton = (ImageView) convertView.findViewById(R.id.sticker_local_item_delete);
            holder.icon = (ImageView) convertView.findViewById(R.id.sticker_local_item_icon);
            holder.nameView = (CustomizedTextView) convertView.findViewById(R.id.sticker_local_item_name);
            convertView.setTag(holder);
        }
        LocalStickerHolder holder = (LocalStickerHolder) convertView.getTag();
        currentName = stickerManager.getStickerName((String) stickerNames.get(position));
        holder.nameView.setText(currentName);
        // A new listener is set on each bind, so a recycled row's button acts on the position it
        // now shows, not the one it was created for.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog(position);
            }
        });

        Bitmap deskIcon = stickerManager.getDeskIcon((String) stickerNames.get(position));
        // Falls back to a default image when the manager returns no desk icon for this key.
        if (deskIcon == null) {
            holder.icon.setImageResource(R.drawable.load_default);
        } else {
            holder.icon.setImageBitmap(deskIcon);
        }
        return convertView;
    }

    private void showDeleteDialog(final int position){
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(context);
        builder.setTitle(stickerManager.getStickerName((String) stickerNames.get(position)));
        builder.setMessage(R.string.mine_resource_delete_sticker_content);
        builder.setNegativeButton(R.string.mine_resource_delete_theme_cancel,
                null);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.progress_dialog_btn_text,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Re-checks the bound because the list may have shrunk between showing the
                        // dialog and the click. For example, with 3 keys and position 2, an
                        // earlier deletion that leaves 2 keys skips the delete.
                        if(stickerNames.size() !=0 && stickerNames.size() > position){
                            stickerManager.deleteSticker((String) stickerNames.get(position));
                            remove(stickerNames.get(position));
                            stickerManager.saveStickerList();
                            StickerUtils.cleanUpCache();
                        }
                        // Checked outside the delete block, so the empty callback also fires if
                        // the list was already empty when the button was pressed.
                        if(stickerNames.size() == 0 && emptyListener != null){
                            emptyListener.onEmpty();
                        }
                    }
                });
        builder.show();
    }

    public class LocalStickerHolder{
        private ImageView deleteButton;
        private CustomizedTextView nameView;
        private ImageView icon;
    }

    /**
     * Only one callback is kept; a later call replaces the earlier one, and null turns off the
     * empty notice.
     */
    public void setCallback(StickerCallback callback){
        this.emptyListener = callback;
    }
}
