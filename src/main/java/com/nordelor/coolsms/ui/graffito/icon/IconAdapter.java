/*
 * Supplies sticker thumbnails for one pack, with an optional default icon placed after the pack's
 * own items. Thumbnails come from the shared FacePanelManager drawable cache. On a cache miss,
 * bindIcon submits a job to that manager's executor. The job decodes thumbnails for the whole
 * pack, stores them in the cache and sends message 0 to the adapter's handler.
 * notifyDataSetChanged then rebinds the rows, which now find their drawables in the cache. For the
 * built-in sticker package, the manager's per-pack loading mark keeps the same pack from loading
 * twice at once.
 */
package com.nordelor.coolsms.ui.graffito.icon;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.compose.face.EmojiPack;
import com.nordelor.coolsms.compose.face.FacePanelManager;
import com.nordelor.coolsms.compose.face.FaceRepository;
import com.nordelor.coolsms.emoji.EmojiItem;

import java.util.List;

public class IconAdapter extends BaseAdapter {
    Context context;
    protected List items;
    private DoodleIconModel defaultIcon;
    private int layoutResId;
    LayoutInflater inflater;
    private EmojiPack emojiPack;
    private Handler handler;

    /**
     * currentPack is an index into items, and the entry at that index must be an EmojiPack.
     */
    public IconAdapter(Context context, List items, int layoutResId, int currentPack) {
        this.context = context;
        emojiPack = (EmojiPack) items.get(currentPack);
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutResId = layoutResId;

        // A Handler built without a Looper argument binds to the Looper of the thread that creates
        // it, so the adapter must be created on a Looper thread, normally the UI thread. Loader
        // jobs send message 0 here so the data-set change is announced on that thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        notifyDataSetChanged();
                        break;
                }
            }
        };
    }

    @Override
    public int getCount() {
        // Example: a pack of 20 with a default icon set gives 21 rows, and position 20 is the
        // default icon. Without a default icon the count is 20, so bindIcon never reaches the
        // default branch with a null icon.
        return emojiPack != null ? (emojiPack.count + (defaultIcon != null ? 1 : 0))
                : 0;
    }

    @Override
    public Object getItem(int position) {
        return items != null && position >= 0 && position < items.size() ? items
                .get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A view is inflated only when no recycled view is supplied. The holder stored in its tag
        // saves the lookup on later binds.
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(layoutResId, null);

            ImageView imageView = (ImageView) view.findViewById(R.id.image_view);

            IconViewHolder iconViewHolder = new IconViewHolder(imageView);
            view.setTag(iconViewHolder);
        }

        bindIcon(view, position);

        return view;
    }

    public void setDefaultIcon(DoodleIconModel model) {
        defaultIcon = model;
    }


    private void bindIcon(final View view, final int position) {
        final String currentPack = emojiPack.name;
        if (position == emojiPack.count) {
            Drawable bitmapDrawable = defaultIcon.getThumbnailDrawable(
                    context.getResources().getDimensionPixelSize(R.dimen.sticker_small_size), context
                            .getResources().getDimensionPixelSize(R.dimen.sticker_small_size));
            IconViewHolder iconViewHolder = (IconViewHolder) view.getTag();
            iconViewHolder.imageView
                    .setImageDrawable(bitmapDrawable);

        } else {
            final FacePanelManager facePanelManager = FacePanelManager.getInstance();
            // Built-in pack thumbnails are looked up under name-key-position. The loader writes
            // them as name-i-j for group i and item j, so the two forms line up.
            Drawable drawable = facePanelManager
                    .getDrawable(emojiPack.name + "-" + emojiPack.key + "-" + position);
            if (drawable != null && ((BitmapDrawable) drawable).getBitmap() != null) {
                IconViewHolder iconViewHolder = (IconViewHolder) view.getTag();
                iconViewHolder.imageView.setImageDrawable(drawable);
                return;
            } else {

                // For the built-in package, a loading mark per pack name stops repeated binds from
                // starting more loads while one is running. A bind that finds the mark returns and
                // leaves the row's current image in place.
                if (emojiPack.packageName.equals("com.nordelor.sms.emoji")) {
                    if (facePanelManager.isLoading(emojiPack.name))
                        return;
                    else
                        facePanelManager.markLoading(emojiPack.name);

                } else {
                    IconViewHolder iconViewHolder = (IconViewHolder) view.getTag();
                    // Resets the visibility of a possibly recycled row before the lookups below.
                    setIconVisible(iconViewHolder, true);
                    // Looks up by name first and then by file name. This matches the loader, which
                    // stores under the name and falls back to the file name only when the name is
                    // empty.
                    Drawable currentDrawable = facePanelManager.getDrawable(emojiPack.name + "-" + ((EmojiItem) emojiPack.emojis.get(position)).getName());
                    if (currentDrawable != null && ((BitmapDrawable) currentDrawable).getBitmap() != null) {
                        iconViewHolder.imageView.setImageDrawable(currentDrawable);
                        return;
                    }
                    currentDrawable = facePanelManager.getDrawable(emojiPack.name + "-" + ((EmojiItem) emojiPack.emojis.get(position)).getFileName());
                    if (currentDrawable != null && ((BitmapDrawable) currentDrawable).getBitmap() != null) {
                        iconViewHolder.imageView.setImageDrawable(currentDrawable);
                        return;
                    }

                }

                // The job loads the whole pack rather than just this position, so a single miss
                // fills the cache for every row of the pack.
                final Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (emojiPack.packageName.equals("com.nordelor.sms.emoji")) {
                            List<List<DoodleIconModel>> stickers = FaceRepository.getInstance().loadStickers(emojiPack.packageName, emojiPack.name);
                            if (stickers != null) {
                                for (int i = 0; i < stickers.size(); i++) {
                                    for (int j = 0; j < stickers.get(i).size(); j++) {
                                        Drawable drawable1 = stickers.get(i).get(j).getThumbnailDrawable(context.getResources().getDimensionPixelSize(R.dimen.sticker_small_size), context
                                                .getResources().getDimensionPixelSize(R.dimen.sticker_small_size));
                                        facePanelManager.putDrawable(emojiPack.name + "-" + i + "-" + j, drawable1);
                                    }
                                }
                                // A refresh is sent only if the bound row is visible. The loading
                                // mark below is cleared afterwards even when loadStickers returns
                                // null.
                                if (view.getVisibility() == View.VISIBLE)
                                    handler.sendEmptyMessage(0);
                            }
                            facePanelManager.removeLoading(currentPack);

                        } else {
                            List<EmojiItem> list = emojiPack.emojis;
                            if (list != null) {
                                for (int i = 0; i < list.size(); i++) {
                                    EmojiItem item = list.get(i);
                                    if (item != null) {
                                        Drawable drawable1 = item.getThumbnail(context.getResources()
                                                .getDimensionPixelSize(R.dimen.sticker_small_size), context
                                                .getResources().getDimensionPixelSize(R.dimen.sticker_small_size));
                                        if (drawable1 != null) {
                                            String name = item.getName();
                                            if (TextUtils.isEmpty(name))
                                                name = item.getFileName();
                                            facePanelManager.putDrawable(currentPack + "-" + name, drawable1);
                                        }
                                    }
                                }
                            }

                            if (view.getVisibility() == View.VISIBLE)
                                handler.sendEmptyMessage(0);
                            // On this branch the pack is marked loaded after the refresh
                            // message has been sent.
                            facePanelManager.removeLoading(currentPack);
                        }
                    }
                });
                // The executor runs the job's run method, and the Thread object itself is not
                // started.
                facePanelManager.getExecutor().execute(thread);
            }
        }

    }

    private void setIconVisible(IconViewHolder iconViewHolder, boolean isVisible) {
        if (isVisible) {
            iconViewHolder.imageView.setVisibility(View.VISIBLE);
        } else {
            iconViewHolder.imageView.setVisibility(View.GONE);
        }
    }

    private class IconViewHolder {
        public ImageView imageView;

        IconViewHolder(ImageView iv) {
            imageView = iv;
        }

    }

}
