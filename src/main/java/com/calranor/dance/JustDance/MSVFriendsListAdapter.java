/*
 * Feeds a sectioned list of dancer cards into a HeaderListView. The friends section is always
 * shown, and the recent-players section is shown only when that list has entries. Callers fill the
 * lists with setFriendsListData and setRecentPlayersListData, then call reloadData to refresh the
 * view. numberOfRows records whether the friends section is empty, and getRowView and
 * onRowItemClick read that flag; both call numberOfRows first in their range check. In challenge
 * mode a tap toggles the profile's selection and reports it to the fragment; otherwise it plays a
 * sound and opens a popup card for that profile.
 */
package com.calranor.dance.JustDance;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.applidium.headerlistview.HeaderListView;
import com.applidium.headerlistview.SectionAdapter;
import com.calranor.dance.JustDance.customviews.AutoResizeTextView;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.data.MSVDancerCardProfile;
import com.calranor.dance.JustDance.popups.MSVFriendDancerCardFragment;
import com.calranor.dance.JustDance.utility.MSVOasis;
import com.calranor.dance.JustDance.utility.MSVSoundManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MSVFriendsListAdapter extends SectionAdapter implements AdapterView.OnItemClickListener
{
	
	//Helper enums
	private final int kFriendsListFriendsSection = 0;
	private final int kFriendsListRecentSection = 1;
	private final int kFriendsListSectionCount = 2;
	
	//Private data
	private List<MSVFriendsListItem> m_friendList;
	private List<MSVFriendsListItem> m_recentList;
	private LayoutInflater m_inflater;
	private Typeface m_font;
	private HeaderListView m_listView;
	private MSVFriendsFragment m_friendsFragment;
	/**
	 * Written by numberOfRows each time it counts section 0; true means the friends section shows
	 * only the placeholder row m_emptySection.
	 */
	private boolean m_isFriendsEmpty = false; 
	private View m_emptySection;
	private boolean m_isInChallengeMode = false;
	
	public MSVFriendsListAdapter(Context context, MSVFriendsFragment friendsFragment, HeaderListView listView) {
		m_listView = listView;
		m_friendsFragment = friendsFragment;
		m_friendList = new ArrayList<MSVFriendsListItem>();
		m_recentList = new ArrayList<MSVFriendsListItem>();
		m_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		m_font = MSVViewUtility.getDefaultTypeface();
		// Inflated once with no parent, so the same invite view is returned whenever the friends
		// list is empty.
		m_emptySection = m_inflater.inflate(R.layout.friends_list_empty_section, null);
		AutoResizeTextView textView = (AutoResizeTextView)m_emptySection.findViewById(R.id.friends_list_section_text_empty);
		textView.setTypeface(m_font);
		textView.setText(MSVOasis.getInstance().getStringFromId("Friends_List_Invite"));
		
	}

	/**
	 * Drops view references, then clear(false) releases every item and leaves both lists null.
	 */
	public void release() {
		m_listView = null;
		m_inflater = null;
		m_font = null;
		m_emptySection = null;
		clear(false);
	}
	
	/**
	 * With createList false both lists end null, which numberOfSections and numberOfRows count as
	 * empty; with true they become fresh empty lists.
	 */
	void clear(boolean createList) {
		if (m_friendList != null) {
			for(MSVFriendsListItem item : m_friendList) {
				item.release();
			}
			m_friendList = null;
		}

		if (m_recentList != null) {
			for(MSVFriendsListItem item : m_recentList) {
				item.release();
			}
			m_recentList = null;
		}

		if (createList) {
			m_recentList = new ArrayList<MSVFriendsListItem>();
			m_friendList = new ArrayList<MSVFriendsListItem>();
		}
		
		// Reset status
		m_isInChallengeMode = false;
		
		// Reset UI
		notifyDataSetInvalidated();
		notifyDataSetChanged();
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Replaces the list without releasing old items and without notifying the view; call
	 * reloadData afterwards. Row order follows the HashMap's iteration order. Each new item
	 * inflates its own view and starts an avatar fetch.
	 */
	public void setFriendsListData(HashMap<String, MSVDancerCardProfile> friendMap) {
		m_friendList = new ArrayList<MSVFriendsListItem>();

		for (MSVDancerCardProfile friend : friendMap.values()) {
			m_friendList.add(new MSVFriendsListItem(friend));
		}
	}
	
	public void setRecentPlayersListData(List<MSVDancerCardProfile> list) {
		m_recentList = new ArrayList<MSVFriendsListItem>();

		for (MSVDancerCardProfile friend : list) {
			m_recentList.add(new MSVFriendsListItem(friend));
		}
	}
	
	public void reloadData() {
		notifyDataSetChanged();
	}
	
	/**
	 * Same as clear(true) except that challenge mode is kept.
	 */
	public void clearData() {
		
		if (m_friendList != null)
			for (MSVFriendsListItem item : m_friendList) {
				item.release();
			}
		m_friendList = new ArrayList<MSVFriendsListItem>();
		
		if (m_recentList != null)
			for (MSVFriendsListItem item : m_recentList) {
				item.release();
			}
		m_recentList = new ArrayList<MSVFriendsListItem>();
		
		notifyDataSetInvalidated();
		notifyDataSetChanged();
	}

	public void setIsInChallengeMode(boolean value) {
		m_isInChallengeMode = value;
	}
	
	/*********
	 * Section adapter functions
	 *********/
	@Override
	public int getSectionHeaderViewTypeCount() {
		return 1;
	}
	
	@Override
	public int getSectionHeaderItemViewType(int section) {
		// Always 0, matching the single header view type declared above.
		return section % 1;
	}
	
	@Override
	public boolean hasSectionHeaderView(int section) {
		return true;
	}
	
	@Override
	public int numberOfSections() {
		// Example: an empty recent list gives 1 section; three recent players give 2.
		int sections = 1;
		if (m_recentList != null && m_recentList.size() > 0) {
			sections = 2;
		}
		return sections;
	}

	@Override
	public int numberOfRows(int section) {
		int nbElts = 0;
		if (section == kFriendsListFriendsSection) {
			// Example: no friends gives 1 row (the placeholder) and sets the flag; five friends
			// give 5 rows and clear it.
			if (m_friendList == null || m_friendList.size() == 0) {
				nbElts = 1;
				m_isFriendsEmpty = true;
			} else {
				m_isFriendsEmpty = false;
				nbElts = m_friendList.size();
			}
		} else if (section == kFriendsListRecentSection && m_recentList != null) {
			nbElts = m_recentList.size();
		}
			
		return nbElts;
	}
	
	@Override
	public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
		if (section == kFriendsListFriendsSection) {
			// Header views are inflated fresh on every call instead of reusing convertView; any
			// other section number gets convertView back unchanged.
			convertView = m_inflater.inflate(R.layout.friends_list_section, null);
			TextView textView = (TextView)convertView.findViewById(R.id.friends_list_section_text);
			textView.setTypeface(MSVViewUtility.getDefaultTypeface());
			textView.setText(MSVOasis.getInstance().getStringFromId("FB_SignIn_Friends_Headline"));
		} else if (section == kFriendsListRecentSection) {
			convertView = m_inflater.inflate(R.layout.friends_list_section, null);
			TextView textView = (TextView)convertView.findViewById(R.id.friends_list_section_text);
			if (textView != null) {
				textView.setTypeface(MSVViewUtility.getDefaultTypeface());
				textView.setText(MSVOasis.getInstance().getStringFromId("Friends_List_Recent"));
			}
		}
	    
	    return convertView;
	}

	@Override
	public View getRowView(int section, int row, View convertView, ViewGroup parent) {
		View view = null;

		// The range check also calls numberOfRows, which refreshes m_isFriendsEmpty before it is
		// read on the next line; rows out of range give null.
		if (row >= 0 && row <= numberOfRows(section) - 1) {
			if (m_isFriendsEmpty && section == kFriendsListFriendsSection) {
				view = m_emptySection;
			} else {
				MSVFriendsListItem listItem = (MSVFriendsListItem)getRowItem(section, row);
				// Each item owns its view, so the checkbox state is reapplied on every bind to
				// follow the current mode.
				if (m_isInChallengeMode) {
					listItem.setCheckboxHidden(false);
					listItem.setCheckboxSelected(listItem.getProfile().getIsSelected());
				} else {
					listItem.setCheckboxHidden(true);
				}
				view = listItem.getStatsView();
			}
		}
		
		return view;
	}

	@Override
	public Object getRowItem(int section, int row) {
		
		Object ret = null;
		
		if (section == kFriendsListFriendsSection) {
			// List.get throws for a bad row, so callers check the range first; row 0 of an empty
			// friends section is not an item.
			ret = m_friendList.get(row);
		} else if (section == kFriendsListRecentSection) {
			ret = m_recentList.get(row);
		}
		return ret;
	}

	@Override
	public void onRowItemClick(AdapterView<?> parent, View view, int section, final int row, long id) {
		
		if (row >= 0 && row <= numberOfRows(section) - 1) {
			// The placeholder row of an empty friends section does nothing
			if (!(m_isFriendsEmpty && section == kFriendsListFriendsSection)) {
				MSVFriendsListItem listItem = (MSVFriendsListItem)getRowItem(section,row);
				// Custom actions
				if (m_isInChallengeMode) {
					MSVDancerCardProfile profile = listItem.getProfile();
					// Example: a selected profile becomes false, an unselected one becomes true.
					boolean newValue = profile.getIsSelected() ? false : true;
					listItem.setCheckboxSelected(newValue);
					// setCheckboxSelected has already stored the new value in the profile before
					// the fragment is told.
					m_friendsFragment.didSelectProfile(profile);
					// Scrolls back to the tapped row 300 ms later.
					goToItem(getLastClickedRealPosition());
				} else {
					MSVSoundManager.getInstance().playMainValidation();
					MSVFriendDancerCardFragment frag = new MSVFriendDancerCardFragment();
					frag.setProfile(listItem.getProfile());
					MSVBaseActivity.createPopupFragment(frag, true, true);
				}

			}
		}
	}

	private void goToItem(final int position) {
	    m_listView.getListView().postDelayed(new Runnable() {
		    @Override
		    public void run() {
			    // release may run during the 300 ms delay, so a null list view ends the task.
			    if (m_listView == null) {
			    	return;
			    }
			    try {
			    	m_listView.getListView().smoothScrollToPosition(position);
			    } catch (Exception e) {
			    	// If the smooth scroll throws, the list jumps to the position instead.
			    	m_listView.getListView().setSelection(position);
			    }
		    }
	    }, 300L);
	}

}
