/*
 * A text view that swaps the link spans in its text for its own and decides what a tap on a link
 * does. setTextCustom copies the text and adds a CustomUrlSpan over the range of each URLSpan.
 * TelLinkMovementMethod finds the clickable span under the finger. A tel: link opens a reused list
 * dialog with copy, call, SMS, new contact and add-to-contact actions for the span's visible text,
 * and any other span gets its onClick. During super.onTouchEvent the movement method writes
 * spanTouched and useCallback on the view. onTouchEvent reads them right after to choose between
 * returning the span result and notifying the TouchCallback.
 */
package com.nordelor.coolsms.ui.customcontrols;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.ui.dialog.CustomListDialog;
import com.nordelor.coolsms.ui.mainscreen.ConversationListEngine;
import com.nordelor.coolsms.ui.uiutil.DialogUtil;
import com.nordelor.coolsms.ui.widget.JellyBeanSpanFixTextView;
import com.nordelor.coolsms.util.PackageUtil;

public class JellyBeanSpanFixCustomizedTextView extends JellyBeanSpanFixTextView {

  /**
   * Gets every touch event while useCallback is true. It may be null, and then nothing is
   * notified.
   */
  private TouchCallback callbackListener;

  public interface TouchCallback {

    void onTouch(MotionEvent event);
  }

  public JellyBeanSpanFixCustomizedTextView(Context context) {
    super(context);
  }

  public JellyBeanSpanFixCustomizedTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public JellyBeanSpanFixCustomizedTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setCallbackListener(TouchCallback callbackListener) {
    this.callbackListener = callbackListener;
  }

  /**
   * Both flags are written by TelLinkMovementMethod, and only on a
   * JellyBeanSpanFixRobotoLightCustomizedTextView. spanTouched is cleared at the start of each
   * event. useCallback keeps its value until a DOWN or UP lands outside every span.
   */
  boolean spanTouched;
  boolean useCallback = true;

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Cleared before super runs, so only a span hit from this event counts. When the movement
    // method is set, super runs it, and it may set the flag again.
    spanTouched = false;
    boolean result = super.onTouchEvent(event);
    // Example: a DOWN on a link clears useCallback and sets spanTouched, so this returns true and
    // skips the callback. A MOVE in the same gesture is not hit-tested and finds spanTouched
    // false, so it returns false.
    if (!useCallback) {
      result = spanTouched;
    } else {
      if (this.callbackListener != null) {
        callbackListener.onTouch(event);
      }
    }
    return result;
  }

  public void setTextCustom(CharSequence text) {
    // Null or plain text goes straight to super.setText. The builder copies the characters and the
    // existing spans, so offsets read from sp are valid in style, and each range then carries both
    // the URLSpan and the added CustomUrlSpan.
    if (text != null && text instanceof Spannable) {
      int end = text.length();
      Spannable sp = (Spannable) text;
      URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
      SpannableStringBuilder style = new SpannableStringBuilder(text);
      for (URLSpan url : urls) {
        CustomUrlSpan myURLSpan = new CustomUrlSpan(url.getURL());
        style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      setText(style);
    } else {
      super.setText(text);
    }
  }

  /**
   * There is one shared instance, created the first time getInstance is called.
   */
  static public class TelLinkMovementMethod extends LinkMovementMethod {

    static TelLinkMovementMethod instance;

    public static TelLinkMovementMethod getInstance() {
      if (instance == null) {
        instance = new TelLinkMovementMethod();
      }
      return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
      int action = event.getAction();
      boolean result = true;
      // Only DOWN and UP are hit-tested. Every other action goes to Touch for scrolling, and its
      // result is returned.
      if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        // Turns view coordinates into layout coordinates. Example: x=50 with a total left padding
        // of 10 and scrollX 30 gives a layout x of 70.
        x -= widget.getTotalPaddingLeft();
        y -= widget.getTotalPaddingTop();

        x += widget.getScrollX();
        y += widget.getScrollY();

        Layout layout = widget.getLayout();
        int line = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(line, x);

        // A zero-length range returns the clickable spans that cover the touched character.
        ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

        if (link != null && link.length != 0) {
          if (action == MotionEvent.ACTION_UP) {
            Selection.removeSelection(buffer);
            // The scheme check ignores case. The number passed on is the span's displayed text,
            // not its URL.
            if (link[0] instanceof URLSpan
                && ((URLSpan) link[0]).getURL().toLowerCase().startsWith("tel:")) {
              String number = buffer.subSequence(buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0])).toString();
              if (number != null) {
                ((JellyBeanSpanFixRobotoLightCustomizedTextView) widget).showNumberOperationDialog(number);
              }
            } else {
              link[0].onClick(widget);
            }
          } else if (action == MotionEvent.ACTION_DOWN) {
            // DOWN highlights the link by selecting its range, and the UP branch above removes
            // that selection.
            Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
          }
          // Returns false even on a hit. The view's own onTouchEvent replaces this result with
          // spanTouched.
          result = false;
          if (widget instanceof JellyBeanSpanFixRobotoLightCustomizedTextView) {
            ((JellyBeanSpanFixRobotoLightCustomizedTextView) widget).useCallback = false;
            ((JellyBeanSpanFixRobotoLightCustomizedTextView) widget).spanTouched = true;
          }
        } else {
          // A touch outside any span turns the view's callback back on and lets Touch handle
          // scrolling.
          if (widget instanceof JellyBeanSpanFixRobotoLightCustomizedTextView) {
            ((JellyBeanSpanFixRobotoLightCustomizedTextView) widget).useCallback = true;
          }
          Selection.removeSelection(buffer);
          Touch.onTouchEvent(widget, buffer, event);
          result = false;
        }
      } else {
        result = Touch.onTouchEvent(widget, buffer, event);
      }
      return result;
    }
  }

  private CustomListDialog dialog;

  /**
   * The dialog is built on the first call and reused after that. Later calls only change its title
   * and show it again.
   */
  public void showNumberOperationDialog(final String number) {
    if (dialog == null) {
      dialog = DialogUtil.createListDialog((Activity) getContext(), new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
          // Reads the number from the title rather than the parameter. The listener was made on
          // the first call and holds that call's number, while setTitle keeps the title current on
          // every reuse.
          String number = dialog.getTitle().toString();
          Activity context = (Activity) view.getContext();
          // The positions follow the item order of R.array.number_quick_operations, so that array
          // and these cases must stay in step.
          switch (position) {
            case 0:
              // 复制到剪贴板
              PackageUtil.copyToClipboard(context, number);
              break;
            case 1:
              // 呼叫
              PackageUtil.callNumber(context, number);
              break;
            case 2:
              // 发送短信
              Intent i = new Intent(Intent.ACTION_SENDTO);
              // Setting the package limits the smsto: intent to this app's own handler.
              i.setPackage(parent.getContext().getPackageName());
              i.setData(Uri.parse("smsto:" + number));
              context.startActivity(i);
              break;
            case 3:
              // 保存到通讯录
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
                try {
                  Intent intent = ConversationListEngine.createInsertContactIntent(number);
                  context.startActivity(intent);
                } catch (android.content.ActivityNotFoundException ex) {
                }
              } else {
                try {
                  Intent intent = ConversationListEngine.createInsertOrEditContactIntent(number);
                  context.startActivity(intent);
                } catch (android.content.ActivityNotFoundException ex) {
                }
              }
              break;
            case 4:
              // 添加至已有联系人
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
                try {
                  Intent intent = ConversationListEngine.createInsertRawContactIntent(number);
                  context.startActivity(intent);
                } catch (android.content.ActivityNotFoundException ex) {
                }
              }
              break;

          }
          if (dialog != null) {
            dialog.dismiss();
          }
        }

      }, R.array.number_quick_operations, R.layout.slide_audiosel_listview, R.layout.slide_audiosellist_textitem,
          number);
      // 点击外部，dialog消失
      dialog.setCanceledOnTouchOutside(true);
    } else {
      // On reuse only the title changes, and that title is what onItemClick reads as the number.
      dialog.setTitle(number);
    }
    dialog.show();
  }

}
