/*
 * Shows the user's local stickers in a drag-sortable list, or a placeholder panel when there are
 * none. onCreateView takes the list from the StickerManager singleton, and setupList either fills
 * the placeholder or builds a LocalStickerAdapter over that list and attaches drop, remove and
 * scroll-speed listeners. Drags reorder entries through the adapter and set a flag. onDestroy
 * always asks the manager to save the list, and calls StickerUtils.refresh only when the flag is
 * set. The fragment registers itself as the adapter's StickerCallback, and onEmpty swaps the list
 * for the placeholder.
 */
package com.nordelor.coolsms.ui.store.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.ui.store.StickerManager;
import com.nordelor.coolsms.ui.store.adaptar.LocalStickerAdapter;
import com.nordelor.coolsms.ui.store.draglistview.DragSortListView;
import com.nordelor.coolsms.ui.store.sticker.StickerCallback;
import com.nordelor.coolsms.ui.store.sticker.StickerUtils;

import java.util.ArrayList;

public class LocalStickerFragment extends Fragment implements StickerCallback {

    private View rootView;
    private DragSortListView stickerListView;
    private LocalStickerAdapter adapter;
    private View emptyView;
    /**
     * The list reference returned by stickerManager.getStickerList(), handed to the adapter, which
     * makes all later edits.
     */
    private ArrayList stickers;
    private StickerManager stickerManager;
    private Context context;
    /**
     * Set only by the drop listener; onDestroy reads it to decide whether to call
     * StickerUtils.refresh.
     */
    private boolean orderChanged = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.local_sticker_layout, null);
        context = getActivity();
        stickerManager = StickerManager.getInstance();
        setupList();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void setupList() {
        stickers = stickerManager.getStickerList();
        emptyView = rootView.findViewById(R.id.theme3_no_resource);
        // A null or empty list takes the placeholder branch, and the list view is then never
        // looked up.
        if (stickers == null || stickers.size() == 0) {
            showEmptyView();
            // showEmptyView only fills in the placeholder's content, so the caller makes it
            // visible.
            emptyView.setVisibility(View.VISIBLE);
        } else {
            stickerListView = (DragSortListView)rootView.findViewById(R.id.sticker_my_list_view);
            // A null divider removes the separator lines between rows.
            stickerListView.setDivider(null);

            //set drop, remove and scroll listeners
            stickerListView.setDropListener(dropListener);
            stickerListView.setRemoveListener(removeListener);
            stickerListView.setDragScrollProfile(scrollProfile);

            adapter = new LocalStickerAdapter(getContext(), stickers);
            // Lets the adapter call onEmpty on this fragment.
            adapter.setCallback(this);

            stickerListView.setAdapter(adapter);
            emptyView.setVisibility(View.GONE);
        }
    }

    private void showEmptyView() {
        // A clickable view consumes touches, so taps on the placeholder do not reach views beneath
        // it.
        emptyView.setClickable(true);
        ImageView icon = (ImageView)emptyView.findViewById(R.id.theme3_icon);
        icon.setImageResource(R.drawable.theme3_local_no_sticker);

        TextView title = (TextView)emptyView.findViewById(R.id.theme3_title);
        title.setText(R.string.mine_resource_no_sticker_title);

        TextView detail = (TextView)emptyView.findViewById(R.id.theme3_detail);
        detail.setText(R.string.mine_resource_no_sticker_tip);

        TextView btn = (TextView)emptyView.findViewById(R.id.theme3_btn);
        btn.setText(R.string.mine_resource_no_sticker_btn);
        btn.setBackgroundResource(R.drawable.theme3_local_no_resource_btn);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends result code 1 before finishing; the theme placeholder's button sends 0
                // instead.
                getActivity().setResult(1);
                getActivity().finish();
            }
        });
    }

    @Override
    public void onEmpty() {
        showEmptyView();
        stickerListView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    private DragSortListView.DropListener dropListener =
            new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    // The moved entry is looked up by its old position, removed by name and
                    // inserted at the target position, and the flag marks the order as changed.
                    String item = adapter.getNameAt(from);
                    adapter.remove(item);
                    adapter.insert(item, to);
                    orderChanged = true;
                    adapter.notifyDataSetChanged();
                }
            };

    private DragSortListView.RemoveListener removeListener =
            new DragSortListView.RemoveListener() {
                @Override
                public void remove(int which) {
                    // Removal does not set orderChanged, so by itself it leads only to the save in
                    // onDestroy, not to the refresh.
                    adapter.remove(adapter.getNameAt(which));
                }
            };

    private DragSortListView.ScrollProfile scrollProfile =
            new DragSortListView.ScrollProfile() {
                @Override
                public float getSpeed(float w, long t) {
                    // Above a drag depth of 0.8 the speed becomes the item count divided by 0.001,
                    // so 20 items give 20000. Below that it grows linearly, so 0.5 gives 5.0.
                    if (w > 0.8f) {
                        // Traverse all views in a millisecond
                        return ((float) adapter.getCount()) / 0.001f;
                    } else {
                        return 10.0f * w;
                    }
                }
            };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Saves on every destroy, whether or not anything was dragged or removed.
        stickerManager.saveStickerList();
        if (orderChanged) {
            StickerUtils.refresh();
        }
    }
}
