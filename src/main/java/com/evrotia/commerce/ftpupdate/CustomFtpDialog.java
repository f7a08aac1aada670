/*
 * Builds and shows a modal update dialog with an optional auto-scrolling image banner, where
 * tapping the update button or any banner image launches the installer for a downloaded version
 * and closes the dialog. The Builder collects text, images and flags, and create() inflates the
 * layout once, wires the click handlers and shows the dialog. Banner paging is driven by messages
 * to a single static Handler. The dialog's lifecycle callbacks start paging (CHECK) and stop it
 * (STOP), while a Timer posts UPDATE messages every few seconds.
 */
package com.evrotia.commerce.ftpupdate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jb.ga0.commerce.util.LogUtils;
import com.jb.ga0.commerce.util.io.ResourcesProvider;
import com.evrotia.commerce.ad.R;
import com.evrotia.commerce.ftpupdate.entity.VersionBean;
import com.evrotia.commerce.statistics.FtpSdkOperationStatistic;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CustomFtpDialog extends AlertDialog {

	/**
	 * Shared by every dialog instance and reassigned by each new Builder, so the lifecycle
	 * callbacks always talk to the handler of the most recently constructed Builder; it must be
	 * set before the dialog starts.
	 */
	private static Handler mHandler;

	protected CustomFtpDialog(Context context) {
		super(context);
	}

	protected CustomFtpDialog(Context context, int theme) {
		super(context, theme);
	}

	protected CustomFtpDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	/**
	 * Returns a new ARGB_8888 bitmap of the same size whose corners outside a rounded rectangle of
	 * radius pixels are transparent; the input bitmap is only read.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float pixels) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		// Clears the new canvas to fully transparent, so the corners stay see-through after the
		// masked draw below.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, pixels, pixels, paint);

		// SRC_IN keeps source pixels only where the destination (the rounded rectangle just drawn)
		// is opaque, so the bitmap is clipped to that shape.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stopping the timer first and then dropping queued UPDATE messages keeps any page flip
		// that was already posted from running after the dialog stops.
		mHandler.sendEmptyMessage(Builder.STOP_VIEWPAGER);
		mHandler.removeMessages(Builder.UPDATE_VIEWPAGER);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The handler only starts the banner if a pager with more than one page has been set up,
		// so a text-only dialog does nothing here.
		mHandler.sendEmptyMessage(Builder.CHECK_VIEWPAGER);
		LogUtils.d("FtpUpdateApi", "CustomFtpDialog onStart");
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops the timer again on detach, since a dialog can leave the window without an onStop.
		mHandler.sendEmptyMessage(Builder.STOP_VIEWPAGER);
		LogUtils.d("FtpUpdateApi", "CustomFtpDialog onDetachedFromWindow");
	}

	public static class Builder {

		private CardView mCardView;
		private Context mContext;
		private CustomFtpDialog mDialog;
		private String mMessage;
		private View mContentView;
		private String mButtonText;
		private String mUpdateButtonText;

		/**
		 * Message codes understood by the handler created in the constructor: CHECK may start the
		 * timer, UPDATE advances one page, STOP cancels the timer.
		 */
		final static int CHECK_VIEWPAGER = 0;
		final static int UPDATE_VIEWPAGER = 1;
		final static int STOP_VIEWPAGER = 2;
		private ViewPager mVpBanner;
		private BannerAdapter mBannerAdapter;
		private String[] mImageUrlArrays;
		private ArrayList mBitmapList;
		private Timer mTimer;
		private ExecutorService mExecutorService;
		private final int ADDIMAGEVIEW = 3;
		private boolean mCanCancelByImg;

		/**
		 * The anonymous Handler binds to the calling thread's Looper, so the Builder must be
		 * constructed on a thread that has one (normally the UI thread) for the pager updates to
		 * run there.
		 */
		public Builder(Context context) {
			mContext = context;
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch (msg.what) {
						case CHECK_VIEWPAGER:
							// With zero or one page there is nothing to rotate, so no timer is
							// started.
							if (mVpBanner != null && mVpBanner.getAdapter() != null && mVpBanner.getAdapter().getCount() > 1) {
								LogUtils.d("FtpUpdateApi", "Handler startBanner 定义跳转");
								startBanner();
							}
							break;
						case UPDATE_VIEWPAGER:
							// Advances one page with a smooth scroll; this relies on mVpBanner
							// having been set by create(), which is the only path that starts the
							// timer.
							mVpBanner.setCurrentItem(mVpBanner.getCurrentItem() + 1, true);
							LogUtils.d("FtpUpdateApi", "Handler startBanner 跳转");
							break;
						case STOP_VIEWPAGER:
							// Nulling the timer after cancel lets STOP be sent repeatedly (from
							// onStop and onDetachedFromWindow) without effect.
							if (mTimer != null) {
								mTimer.cancel();
								mTimer = null;
								LogUtils.d("FtpUpdateApi", "Handler stopBanner 停止");
							}
							break;
						default:
							break;
					}
				}
			};
		}

		CustomFtpDialog getDialog() {
			return mDialog;
		}

		public Builder setmCanCancelByImg(boolean canCancel) {
			mCanCancelByImg = canCancel;
			return this;
		}

		public Builder setImageUrlArrays(String[] imageUrl) {
			mImageUrlArrays = imageUrl;
			return this;
		}

		public Builder setBitmapList(ArrayList imagelist) {
			mBitmapList = imagelist;
			return this;
		}

		public Builder setMessage(String message) {
			this.mMessage = message;
			return this;
		}

		public Builder setMessage(int messageId) {
			mMessage = (String) mContext.getText(messageId);
			return this;
		}

		public Builder setTitle(String title) {
			this.mButtonText = title;
			return this;
		}

		public Builder setContentView(View contentView) {
			this.mContentView = contentView;
			return this;
		}

		public Builder setUpdateButton(String updateButton) {
			this.mUpdateButtonText = updateButton;
			return this;
		}

		/**
		 * Builds the dialog only on the first call; later calls return the same dialog without
		 * reapplying setters. The entrance id read from resources tags each dismiss and click
		 * statistic. The dialog is shown before it returns.
		 */
		public CustomFtpDialog create(final VersionBean versonBean) {
			final String entrance = String.valueOf(ResourcesProvider.getInstance(mContext).getInteger("cfg_commerce_statistic_id_105"));

			mExecutorService = Executors.newCachedThreadPool();

			if (mDialog == null) {
				mDialog = new CustomFtpDialog(mContext, R.style.CustomDialog);
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.dialog_normal_layout, null);

				// Both branches make the dialog non-cancelable by back or outside touch; the only
				// difference is whether the close image is visible and can cancel it.
				if (mCanCancelByImg) {
					mDialog.setCancelable(false);
					layout.findViewById(R.id.iv_dialog_dismiss).setVisibility(View.VISIBLE);
					layout.findViewById(R.id.iv_dialog_dismiss).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							LogUtils.d("FtpUpdateApi", "CustomFtpDialog Builder create dialog will dismiss");
							mDialog.cancel();
							FtpSdkOperationStatistic.uploadDialogDismiss(mContext, entrance);
						}
					});
				} else {
					mDialog.setCancelable(false);
					layout.findViewById(R.id.iv_dialog_dismiss).setVisibility(View.GONE);
					layout.findViewById(R.id.iv_dialog_dismiss).setOnClickListener(null);
				}

				// Without update-button text, the button keeps its layout defaults and gets no
				// click handler.
				if (mUpdateButtonText != null) {
					((Button) layout.findViewById(R.id.btn_dialog_update)).setText(mUpdateButtonText);
					layout.findViewById(R.id.btn_dialog_update).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							FtpSdkOperationStatistic.uploadDialogClick(mContext, entrance);
							// The installer intent points at the file path the VersionBean gives
							// for this context, so the download must already be there.
							Intent intent = FtpUpdateApi.getInstallIntent(mContext, versonBean.getDownloadFilePath(mContext));
							mContext.startActivity(intent);
							mDialog.cancel();
						}
					});
				}

				if (mMessage != null) {
					((TextView) layout.findViewById(R.id.btn_dialog_content)).setText(mMessage);
				}
				// One full-size clickable ImageView is made per bitmap, and each click behaves
				// like the update button.
				if (mBitmapList != null && mBitmapList.size() != 0) {
					mVpBanner = (ViewPager) layout.findViewById(R.id.vp_img);
					mCardView = (CardView) layout.findViewById(R.id.cv_img);
					mCardView.setVisibility(View.VISIBLE);
					mVpBanner.setVisibility(View.VISIBLE);
					ArrayList<View> views = new ArrayList<>();
					LogUtils.i("FtpUpdateApi", "CustomFtpDialog Builder 开始加载弹窗图片");
					LogUtils.d("FtpUpdateApi", "CustomFtpDialog Builder imageBitmapList内个数为" + mBitmapList.size());
					for (int i = 0; i < mBitmapList.size(); i++) {
						ImageView imageView = new ImageView(mContext);
						Bitmap bitmap = (Bitmap) mBitmapList.get(i);
						imageView.setImageBitmap(bitmap);
						imageView.setScaleType(ImageView.ScaleType.FIT_XY);
						imageView.setClickable(true);
						imageView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								LogUtils.i("FtpUpdateApi", "CustomFtpDialog Builder 弹窗图片被点击");
								FtpSdkOperationStatistic.uploadDialogClick(mContext, entrance);
								Intent intent = FtpUpdateApi.getInstallIntent(mContext, versonBean.getDownloadFilePath(mContext));
								mContext.startActivity(intent);
								mDialog.cancel();
							}
						});
						views.add(imageView);
					}

					mBannerAdapter = new BannerAdapter(views);
					mVpBanner.setAdapter(mBannerAdapter);
					// Starts near the middle of the int range at an exact multiple of the page
					// count. For example, with 4 images half is 1073741823, the remainder is 3 and
					// the start position is 1073741820.
					int halfPosition = Integer.MAX_VALUE / 2;
					int position = halfPosition - halfPosition % views.size();
					mVpBanner.setCurrentItem(position);
					// show() runs before setContentView because AlertDialog installs its own
					// content when it is first created; setting the layout afterwards replaces
					// that content.
					mDialog.show();
					mDialog.setContentView(layout);
					LogUtils.i("FtpUpdateApi", "CustomFtpDialog Builder 弹窗展示");
				} else {
					layout.findViewById(R.id.cv_img).setVisibility(View.GONE);
					layout.findViewById(R.id.vp_img).setVisibility(View.GONE);
					mDialog.show();
					mDialog.setContentView(layout);
					LogUtils.i("FtpUpdateApi", "CustomFtpDialog Builder 无图片弹窗展示");
				}
			}
			return mDialog;
		}

		/**
		 * The first flip comes 1 second after start and then one every 3 seconds. TimerTask runs
		 * on the Timer's own thread, so it only posts a message and leaves the pager change to the
		 * handler.
		 */
		private void startBanner() {
			mTimer = new Timer();
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					mHandler.sendEmptyMessage(UPDATE_VIEWPAGER);
				}
			}, 1000, 3000);
		}
	}
}
