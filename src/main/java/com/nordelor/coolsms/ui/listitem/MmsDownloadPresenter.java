/*
 * Drives the download button and progress text inside an MMS row. bind lazily finds the views,
 * then either shows the progress text for status 129 or shows a download button whose tap, when
 * the network is up, switches to the progress state and asks TransactionService to fetch the
 * message. The downloading flag follows that state for isDownloading and is cleared by
 * hideDownloading. init must run before bind, since the views and context come from the row.
 */
package com.nordelor.coolsms.ui.listitem;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.net.NetworkUtil;
import com.nordelor.coolsms.sim.DualSimUtil;
import com.nordelor.coolsms.transaction.TransactionService;
import com.nordelor.coolsms.ui.ComposeMessageActivity;
import com.nordelor.coolsms.ui.MessageItem;
import com.nordelor.coolsms.ui.composemessage.media.MediaEventListener;

public class MmsDownloadPresenter
        extends BaseMessageHolder
        implements MediaEventListener  {
    private ImageView downloadButton;
    private TextView downloadingText;
    private View downloadingStubView;
    private boolean downloading;

    /**
     * Runs once per holder; later binds reuse the cached views.
     */
    private void initViews() {
        downloadingStubView = findItemView(R.id.mms_downloading_view_stub);
        downloadingStubView.setVisibility(View.VISIBLE);
        downloadButton = (ImageView) findItemView(R.id.btn_download_msg);
        downloadingText = (TextView) findItemView(R.id.mms_downloading);
    }

    /**
     * Restores the default button image and clears the downloading flag so state from an earlier
     * bind doesn't carry over.
     */
    private void resetDownloadView() {
        if (downloadingStubView == null) {
            initViews();
        }
        downloadButton.setBackgroundDrawable(null);
        downloadButton.setImageResource(R.drawable.go_mms_download_btn_selecter);
        downloading = false;
    }

    public void bind(final MessageItem messageItem,
            final int downloadStatus, final boolean autoDownload) {
        resetDownloadView();
        switch (downloadStatus) {
        // 129 is treated as a download already in progress: the button is hidden and the progress
        // text takes the body text's colours.
        case 129: // download in progress
            downloading = true;
            downloadButton.setVisibility(View.GONE);
            downloadingText.setVisibility(View.VISIBLE);
            if (listItem.mBodyTextView != null) {
				downloadingText.setTextColor(listItem.mBodyTextView
						.getTextColors());
			}
            break;
        default:
            listItem.setLongClickable(true);

            // Not downloading yet: hide the progress text and show the download button
            downloadingText.setVisibility(View.GONE);
            downloadButton.setVisibility(View.VISIBLE);
            downloadButton.setTag(messageItem);

            View.OnClickListener listener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Taps are ignored while the conversation is in selection mode.
                    if (ComposeMessageActivity.mIsSelector) {
                        return;
                    }

                    // With no network only a toast is shown and the button stays; otherwise the UI
                    // switches to the in-progress state before the service is started.
                    if (!NetworkUtil.isNetworkAvailable(context)){
                        Toast.makeText(context, context.getString(R.string.invalid_net), Toast.LENGTH_SHORT).show();
                    } else {
                        downloadButton.setVisibility(View.GONE);
                        downloadingText.setVisibility(View.VISIBLE);
                        if(listItem.mBodyTextView != null){
                            downloadingText.setTextColor(listItem.mBodyTextView.getTextColors());
                        }


                        downloading = true;
                        startDownload(messageItem);
                    }
                }

            };

            downloadButton.setOnClickListener(listener);

            View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					// Long press asks for a context menu instead of starting a download.
					return v.showContextMenu();
				}
            };
            downloadButton.setOnLongClickListener(longClickListener);

            break;
        }

        // The download area is shown in both cases and the row's other indicators are hidden.
        downloadingStubView.setVisibility(View.VISIBLE);
        listItem.hideIndicators();
    }

    @Override
    public void event(int what, int result, final int id,
            Object log) {
    }

    /**
     * Passes the message's database source and uri plus type 1; the SIM id is added only when
     * DualSimUtil reports a subscription column.
     */
    private void startDownload(MessageItem msg) {
        // Now make service intent and start downloading
        Intent intent = new Intent(context, TransactionService.class);
        intent.putExtra("dbSrc", msg.mDbSrc);
        intent.putExtra("uri", msg.mMessageUri.toString());
        intent.putExtra("type", 1);
        if(DualSimUtil.getSubIdColumn()){
            intent.putExtra(DualSimUtil.getSimIdKey().getKey(), msg.mSimId);
        }
        context.startService(intent);
    }

    /**
     * Works even if bind never ran, since the stub may still be null.
     */
    public void hideDownloading() {
        if (downloadingStubView!=null) {
            downloadingStubView.setVisibility(View.GONE);
        }
        downloading = false;
    }

    public void setDownloadingTextColor(int color) {
        if (downloadingText!=null) {
            downloadingText.setTextColor(color);
        }
    }

    public boolean isDownloading() {
    	return downloading;
    }
}
