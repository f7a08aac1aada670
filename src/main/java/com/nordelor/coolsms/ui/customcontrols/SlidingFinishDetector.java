/*
 * Detects a quick rightward swipe and reports it through SlidingFinishCallback. The owner forwards
 * each MotionEvent to onTouchEvent. DOWN records the start point and schedules a long-press
 * message, each MOVE checks the step since the last point, and UP tests total distance, direction
 * and speed. Every event feeds a VelocityTracker, which is recycled at UP. gestureCancelled is
 * shared by the MOVE checks, the long-press handler and the UP branch, and only the next DOWN
 * clears it.
 */
package com.nordelor.coolsms.ui.customcontrols;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.util.Loger;

/***
 * 检测向右快速滑动关闭页面的指令<br>
 * 横线有移动的最新距离>{@link R.dimen#slidefinish_x_distance}<br>
 * 手指横线移动的速度>{@link R.dimen#slidefinish_x_velocity}<br>
 *
 */
public class SlidingFinishDetector {
    
    public interface SlidingFinishCallback {
        boolean onSlideFinish();
    }

    /***手指横线移动的最新距离*/
    private int minSlideDistance;
    /***手指横线移动的速度*/
    private int minSlideVelocity;
    private int maxFlingVelocity;

    /**
     * Their sum is the delay after DOWN at which a held finger cancels the swipe.
     */
    private static final int longPressTimeout = ViewConfiguration.getLongPressTimeout();
    private static final int tapTimeout = ViewConfiguration.getTapTimeout();
    
    private VelocityTracker velocityTracker;
    private SlidingFinishCallback callback;
    private Context context;
    
    
    /**
     * Raw screen coordinates, so distances do not shift when the view under the finger scrolls or
     * moves.
     */
    private float downX, downY, lastX, lastY;
    /**
     * 横向移动距离小于0或小于纵向移动距离，或监听到长按事件时为true<br>
     */
    private boolean gestureCancelled;
    
    public SlidingFinishDetector(Context context, SlidingFinishCallback callback) {
        this.callback = callback;
        init(context);
    }
    
    private void init(Context context) {
        this.context = context;
        ViewConfiguration configuration = ViewConfiguration.get(this.context);
        // Both thresholds are read as dimension pixel sizes, so they scale with screen density.
        // The velocity value is compared with a speed in pixels per second.
        this.minSlideDistance = this.context.getResources().getDimensionPixelSize(R.dimen.slidefinish_x_distance);
        this.minSlideVelocity = this.context.getResources().getDimensionPixelSize(R.dimen.slidefinish_x_velocity);
        this.maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        
        if (Loger.isD()) {
            Loger.i("SlidingFinishDector", "X_DISTANCE: " + minSlideDistance + "; MIN_XVELOCITY: " + minSlideVelocity
                    + "; MAX_XVELOCITY: " + maxFlingVelocity + "; LONGPRESS_TIMEOUT: " + longPressTimeout 
                    + "; TAP_TIMEOUT: " + tapTimeout);
        }
    }

    /**
     * When message 0 fires, the finger has been held long enough to cancel the gesture, so the UP
     * cannot trigger a swipe.
     */
    private Handler longPressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            gestureCancelled = true;
            if (Loger.isD()) {
                Loger.i("SlidingFinishDector", "Long press");
            }
        };
    };
    
    
    /***
     * 是否处理此滑动事件
     */
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true only for an UP that passes every check and whose callback returns true.
        // Every other event returns false.
        boolean result = false;
        addMovement(event);
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            //down事件的时候，初始化各坐标值
            longPressHandler.removeMessages(0);
            gestureCancelled = false;
            lastX = downX = event.getRawX();
            lastY = downY = event.getRawY();
            if (Loger.isD()) {
                Loger.i("SlidingFinishDector", "xDown: " + downX + "; yDown: " + downY);
            }
            // 监听是否触发长按事件
            longPressHandler.sendEmptyMessageAtTime(0, event.getDownTime() + longPressTimeout + tapTimeout);
            break;
        case MotionEvent.ACTION_UP:
            // A cancelled gesture only releases the tracker.
            if (gestureCancelled) {
                recycleTracker();
                break;
            }
            longPressHandler.removeMessages(0);
            lastX = event.getRawX();
            lastY = event.getRawY();
            //获取总距离，x，y，速度
            int distanceX = (int) (lastX - downX);
            int distanceY = (int) (lastY - downY);
            distanceY = Math.abs(distanceY);
            int speed = computeVelocity();
            if (Loger.isD()) {
                Loger.i("SlidingFinishDector", "distanceX: " + distanceX + "; distanceY: " + distanceY + "; speed: " + speed);
            }
            // 如果按实际条件触发快速滑动
            if (distanceX > minSlideDistance && (distanceX * 0.5f) > distanceY && speed > minSlideVelocity) {
                // 触发快速滑动
                if (Loger.isD()) {
                    Loger.i("SlidingFinishDector", "sliding finish callback");
                }
                if (this.callback != null) {
                    result = this.callback.onSlideFinish();
                }
                recycleTracker();
                break;
            }
            recycleTracker();
            break;
        case MotionEvent.ACTION_MOVE:
            if (gestureCancelled) {
                break;
            }
            //move的时候更新坐标
            float moveX = event.getRawX();
            float moveY = event.getRawY();
            // 如果横向移动的距离小于0 或 纵向移动的距离大于横向移动的距离
            int distanceMoveX = (int) (moveX - lastX);
            int distanceMoveY = (int) (moveY - lastY);
            distanceMoveY = Math.abs(distanceMoveY);
            if (distanceMoveX < 0 || distanceMoveX < distanceMoveY) {
                if (Loger.isD()) {
                    Loger.i("SlidingFinishDector", "move is cancel distanceX: " + distanceMoveX + "; distanceY: " + distanceMoveY);
                }
                gestureCancelled = true;
                longPressHandler.removeMessages(0);
            }
            lastX = event.getRawX();
            lastY = event.getRawY();
            break;
        }
        return result;
    }
    
    /**
     * 向VelocityTracker添加MotionEvent<br>
     * 
     * @see android.view.VelocityTracker#obtain()
     * @see android.view.VelocityTracker#addMovement(MotionEvent)
     */
    private void addMovement(MotionEvent event) {
        // The tracker is created lazily, so the first event after each recycle starts a fresh one.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
    }
 
    /**
     * 回收VelocityTracker
     */
    private void recycleTracker() {
        // Called only from the UP branch. Nulling the field makes addMovement obtain a new tracker
        // on the next event.
        velocityTracker.recycle();
        velocityTracker = null;
    }
 
    /**
     * 计算手指滑动的速度<br>
     * 
     * @see VelocityTracker#getXVelocity()
     */
    private int computeVelocity() {
        // Units of 1000 give pixels per second, capped at maxFlingVelocity. Only the magnitude is
        // returned, and direction comes from distanceX instead.
        velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
        int xVelocity = (int) velocityTracker.getXVelocity();
        return Math.abs(xVelocity);
    }
}
