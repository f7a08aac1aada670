/*
 * Binds ConversationHeader items into ConversationListItemPanel rows, passing the current mode and
 * check state on every bind. When view caching is on, getView can reuse earlier inflated panels
 * from panelCache even if the list hands in no convertView. Each panel that gets bound is recorded
 * once in boundPanels, so that unbindAll can release them all later. Item ids are thread ids, and
 * hasStableIds reports true to match.
 */
package com.nordelor.coolsms.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class ConversationListAdapter2 extends ArrayAdapter {
	private int itemLayoutRes = 0;
	private final LayoutInflater inflater;
	
	 /**
	  * Holds each distinct panel that getView has returned, in the order it was first bound;
	  * unbindAll empties it.
	  */
	 public ArrayList boundPanels = new ArrayList(10);
	
	private boolean useViewCache = false;
	/**
	 * Created only when caching is on, and filled in the order panels are inflated.
	 */
	private ArrayList panelCache = null;
	
	private int mode = 0;
	private boolean inCheckStatus = false;
	
    private List items = null;
	
	public ConversationListAdapter2(Context context, int resource, int textViewResourceId, List items, boolean useViewCache) {
		super(context, resource, textViewResourceId, items);
    
		this.items = items;
		
		this.useViewCache = useViewCache;
		if(useViewCache) {
			panelCache = new ArrayList(2);
		}
		
		inflater = LayoutInflater.from(context);
		itemLayoutRes = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ConversationListItemPanel view;
    boolean needReSkin = false;
    
		// The cache is indexed by inflation order, not by adapter position: position 1 gets the
		// second panel that was inflated. Reused panels are marked so that their skin is not
		// loaded again.
		if(useViewCache && convertView == null && position < panelCache.size()) {
			convertView = (View) panelCache.get(position);
      needReSkin = true;
		}
		
		if(convertView == null) {
			view = (ConversationListItemPanel) inflater.inflate(itemLayoutRes, parent, false);
			if(useViewCache) {
				panelCache.add(view);
			}
		} else {
			view = (ConversationListItemPanel) convertView;
		}
    
		trackPanel(view);
		
		ConversationHeader info = (ConversationHeader) getItem(position);
		
    if(!needReSkin) {
      //从panelCache中取出来的view不需要再设置divider和进行skin的loadSkin方法
      view.setUseItemDivider(true);
      view.loadSkin();
    }
    
		view.bind(getContext(), info, mode);
		view.setIsInCheckStatus(inCheckStatus);

		return view;
	}
	
	private void trackPanel(ConversationListItemPanel panel) {
		// The indexOf check keeps a panel from being listed twice when it is recycled for another
		// position.
		if(panel != null && boundPanels.indexOf(panel) == -1) {
			boundPanels.add(panel);
		}
	}
	
	/**
	 * Unbinds the tracked panels and the cached panels, then empties both lists, so the next
	 * getView inflates or tracks panels afresh.
	 */
	public void unbindAll() {
		int ct = boundPanels.size();
		for(int i=0;i<ct;i++) {
			((ConversationListItemPanel) boundPanels.get(i)).unbind();
		}
		boundPanels.clear();
		
		if(useViewCache && panelCache != null) {
			for(int i=0;i<panelCache.size();i++) {
				((ConversationListItemPanel) panelCache.get(i)).unbind();
			}
			panelCache.clear();
		}
	}

	public void setInCheckStatus(boolean inCheckStatus) {
		this.inCheckStatus = inCheckStatus;
	}

	@Override
	public long getItemId(int pos) {
		ConversationHeader info = (ConversationHeader) getItem(pos);
		
		// A missing item maps to id -1; otherwise the id is the conversation's thread id.
		return info == null ? -1 : info.getThreadId();
	}
  
  @Override
  public boolean hasStableIds() {
      return true;
  }
  
  /**
   * Scans the list given to the constructor in order and returns the first index whose thread id
   * matches. It returns -1 when nothing matches or the list is null.
   */
  public int findPositionByThreadId(long resultThreadId) {
  	if(items != null) {
  		int ct = items.size();
  		for(int i=0;i<ct;i++) {
  			ConversationHeader header = (ConversationHeader) items.get(i);
  			if(header != null && header.getThreadId() == resultThreadId) {
  				return i;
  			}
  		}
  	}
  	return -1;
  }
  
}
