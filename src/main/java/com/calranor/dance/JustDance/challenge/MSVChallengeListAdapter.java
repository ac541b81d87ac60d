/*
 * Supplies a two-section HeaderListView: section 0 holds the player's active challenges and
 * section 1 the completed ones, each backed by a list of row child objects that build and hold
 * their own views. Construction and reload() both read the challenge lists from MSVPlayerState,
 * wrap every challenge in a row child, and sort the lists: active oldest first, completed newest
 * first. numberOfRows must run for a section before getRowView does, because it sets the empty
 * flags that decide whether the shared placeholder view is shown instead of a child's view.
 * release() drops the views and releases every child, leaving both lists null.
 */
package com.calranor.dance.JustDance.challenge;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.applidium.headerlistview.HeaderListView;
import com.applidium.headerlistview.SectionAdapter;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.AutoResizeTextView;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.data.MSVSongCollection;
import com.calranor.dance.JustDance.data.MSVTrackInfo;
import com.calranor.dance.JustDance.utility.MSVOasis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MSVChallengeListAdapter extends SectionAdapter {
	/**
	 * Built by the filter methods. A row index within a section maps directly to an index in these
	 * lists, and each child owns the view it inflated.
	 */
	private List<MSVActiveChallengeListChild> activeChallenges;
	private List<MSVCompletedChallengeListChild> completedChallenges;
	private LayoutInflater inflater;
	private Context mContext;
	private HeaderListView mListView;
	
	/**
	 * Section indices are 0 for active and 1 for completed, and numberOfSections reports the count
	 * of 2.
	 */
	private final int kChallengeListActiveSection = 0;
	private final int kChallengeListCompletedSection = 1;
	private final int kChallengeListSectionCount = 2;
	
	/**
	 * Placeholder rows shown as the single row of a section with no challenges. The two flags are
	 * set in numberOfRows and read by getRowView and onRowItemClick.
	 */
	private View emptyActiveSection;
    private View emptyCompletedSection;
    private boolean isActiveChallEmpty = false;
    private boolean isCompletedChallEmpty = false;
    
	public MSVChallengeListAdapter(Context context, HeaderListView listView){
		mContext = context;
		mListView = listView;
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
		//Filter challenges by date
        filterActiveChallengesByDate(MSVPlayerState.getInstance().getActiveChallengesList());
        filterCompletedChallengesByDate(MSVPlayerState.getInstance().getCompletedChallengesList());
        
        //Init views for empty sections
        Typeface font = MSVViewUtility.getDefaultTypeface();
        
        // Both placeholders reuse the friends list empty-section layout and differ only in the
        // text key they look up.
        emptyActiveSection =  inflater.inflate(R.layout.friends_list_empty_section, null);
        AutoResizeTextView emptyTextView = (AutoResizeTextView)emptyActiveSection.findViewById(R.id.friends_list_section_text_empty);
        emptyTextView.setTypeface(font);
        emptyTextView.setText(MSVOasis.getInstance().getStringFromId("Chall_Active_Empty"));
        
        emptyCompletedSection =  inflater.inflate(R.layout.friends_list_empty_section, null);
        emptyTextView = (AutoResizeTextView)emptyCompletedSection.findViewById(R.id.friends_list_section_text_empty);
        emptyTextView.setTypeface(font);
        emptyTextView.setText(MSVOasis.getInstance().getStringFromId("Chall_Recent_Empty"));
	}
	
	/**
	 * Releases every current child before rebuilding from MSVPlayerState, so no old row views are
	 * kept. notifyDataSetChanged then makes the list ask again for counts and rows.
	 */
	public void reload() {
		if (activeChallenges!=null) {
			for (MSVActiveChallengeListChild activeChallenge : activeChallenges) {
				activeChallenge.release();	
			}
			activeChallenges.clear();
			activeChallenges = null;
		}
		
		if(completedChallenges!=null) {
			for(MSVCompletedChallengeListChild completedChallenge:completedChallenges){
				completedChallenge.release();
			}
			completedChallenges.clear();
			completedChallenges = null;
		}
        
		filterActiveChallengesByDate(MSVPlayerState.getInstance().getActiveChallengesList());
        filterCompletedChallengesByDate(MSVPlayerState.getInstance().getCompletedChallengesList());
		
		this.notifyDataSetChanged();
	}
	
	/**
	 * Unlike reload(), this neither rebuilds nor notifies. The fragment calls it when its view is
	 * destroyed.
	 */
	public void release() {
		inflater = null;
		mListView = null;
		emptyActiveSection = null;
        emptyCompletedSection = null;
		
		if (activeChallenges!=null) {
			for (MSVActiveChallengeListChild activeChallenge : activeChallenges) {
				activeChallenge.release();	
			}
			activeChallenges.clear();
			activeChallenges = null;
		}
		
		if(completedChallenges!=null) {
			for(MSVCompletedChallengeListChild completedChallenge:completedChallenges){
				completedChallenge.release();
			}
			completedChallenges.clear();
			completedChallenges = null;
		}
	}
	
	/**
	 * Flattens the collection of challenge lists into one list of active row children. It passes
	 * this adapter to each child so the child can call removeActiveChallengeFromList. The list is
	 * sorted ascending by date, so the earliest challenge becomes row 0.
	 */
	private void filterActiveChallengesByDate(Collection<List<MSVChallenge>> unfilteredChallenges) {
        List<MSVActiveChallengeListChild> filteredChallenges = new ArrayList<MSVActiveChallengeListChild>();
        
        for(List<MSVChallenge> challenges : unfilteredChallenges){
        	for(MSVChallenge challenge:challenges){
        		filteredChallenges.add(new MSVActiveChallengeListChild(mContext, challenge, this));
        	}
        }

        // Sort
        Collections.sort(filteredChallenges, new Comparator<MSVActiveChallengeListChild>() {
            public int compare(MSVActiveChallengeListChild s1, MSVActiveChallengeListChild s2) {
                return s1.getDate().compareTo(s2.getDate()); 
            }});

        activeChallenges = filteredChallenges;
	}
	
	/**
	 * Flattens the completed challenges the same way, but skips any challenge whose song id has no
	 * track info in MSVSongCollection, because the row child reads the track's artist, name and
	 * thumbnail. The comparator compares s2 to s1, which sorts descending, so the newest completed
	 * challenge is row 0.
	 */
	private void filterCompletedChallengesByDate(Collection<List<MSVChallenge>> unfilteredChallenges) {
        List<MSVCompletedChallengeListChild> filteredChallenges = new ArrayList<MSVCompletedChallengeListChild>();
        
        for(List<MSVChallenge> challenges : unfilteredChallenges){
        	for(MSVChallenge challenge:challenges){
        		MSVTrackInfo trackInfo = MSVSongCollection.getInstance().getTrackInfo(challenge.getSongId());
        		if (trackInfo != null) {
        			filteredChallenges.add(new MSVCompletedChallengeListChild(mContext, challenge));
        		}
        	}
        }

        // Sort
        Collections.sort(filteredChallenges, new Comparator<MSVCompletedChallengeListChild>() {
            public int compare(MSVCompletedChallengeListChild s1, MSVCompletedChallengeListChild s2) {
                return s2.getDate().compareTo(s1.getDate()); 
            }});

        completedChallenges = filteredChallenges;
	}

	/**
	 * Called by an active row child: removes it, releases it and refreshes the list. If it was the
	 * last active challenge, the next numberOfRows call returns 1 and the placeholder appears.
	 */
	public void removeActiveChallengeFromList(MSVActiveChallengeListChild challengeListItem){
		activeChallenges.remove(challengeListItem);
		challengeListItem.release();
		this.notifyDataSetChanged();
	}

	@Override
    public int numberOfSections() {
        return kChallengeListSectionCount;
    }
	
	@Override
    public int numberOfRows(int section) {
		// An empty section still reports one row so that the placeholder is drawn. For example, 0
		// active challenges gives 1 row with isActiveChallEmpty true, and 3 gives 3 rows with the
		// flag false. Any section other than 0 or 1 yields 0.
		int numberOfRows = 0;
		
        if(section == kChallengeListActiveSection){
        	if (activeChallenges.size() == 0) {
                isActiveChallEmpty = true;
                numberOfRows = 1;
            } else {
                isActiveChallEmpty = false;
                numberOfRows = activeChallenges.size();
            }
        } else if(section == kChallengeListCompletedSection) {
        	if (completedChallenges.size() == 0) {
        		isCompletedChallEmpty = true;
        		numberOfRows = 1;
            } else {
            	isCompletedChallEmpty = false;
            	numberOfRows = completedChallenges.size();
            }
        }
        
        return numberOfRows;
    }
    
    @Override
    public int getSectionHeaderViewTypeCount() {
        return 2;
    }
    
    @Override
    public int getSectionHeaderItemViewType(int section) {
        // Section 0 maps to header type 0 and section 1 to type 1, so each section has its own
        // header view type.
        return section % 2;
    }
    
    @Override
    public boolean hasSectionHeaderView(int section) {
        return true;
    }
    
    @Override
    public View getRowView(int section, int row, View convertView, ViewGroup parent) {
        // convertView is ignored. Each row returns either the view its child built at construction
        // or the shared placeholder, and an unknown section returns null.
        View returnView = null;
        
        if (section == kChallengeListActiveSection) {
        	if (isActiveChallEmpty) {
        		returnView = emptyActiveSection;
        	} else {
                MSVActiveChallengeListChild activeChild = (MSVActiveChallengeListChild)getRowItem(section, row);
                returnView = activeChild.getStatsView();
        	}
        } else if (section == kChallengeListCompletedSection) {
        	if (isCompletedChallEmpty) {
        		returnView = emptyCompletedSection;
        	} else {
                MSVCompletedChallengeListChild completeChild = (MSVCompletedChallengeListChild)getRowItem(section, row);
                returnView = completeChild.getStatsView();
        	}
        }
        
        return returnView;
    }
    
    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        // The header is inflated only when no view is passed in. Typeface, icon visibility and
        // text are set every time, because a reused view may carry the other section's state.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.challenge_list_section, null);
        }
        
        TextView textView = (TextView)convertView.findViewById(R.id.challenge_list_section_text);
        ImageView vsIcon = (ImageView)convertView.findViewById(R.id.challenge_list_section_vsicon);
        Typeface font = MSVViewUtility.getDefaultTypeface();
        textView.setTypeface(font);
        
        if (section == kChallengeListActiveSection) {
            vsIcon.setVisibility(ImageView.VISIBLE);
            textView.setText(MSVPlayerState.getInstance().getPlayerName());
        }
        else if (section == kChallengeListCompletedSection) {
        	vsIcon.setVisibility(ImageView.GONE);
            textView.setText(MSVOasis.getInstance().getStringFromId("Completed_Chall"));
        }
        return convertView;
    }
    
    @Override
    public Object getRowItem(int section, int row) {
    	// The row index goes straight into the sorted list, and an unknown section returns null.
    	// onRowItemClick checks the empty flags before calling this, because an empty section has
    	// no item at row 0.
    	Object object = null;
        
        if (section == kChallengeListActiveSection) {
            object = (Object)activeChallenges.get(row);
        }
        else if (section == kChallengeListCompletedSection) {
            object = (Object)completedChallenges.get(row);
        }
        
        return object;
    }
    
    @Override
    public void onRowItemClick(AdapterView<?> parent, View view, int section, int position, long id) {
    	// Ignores clicks on a placeholder. The condition is false only for section 0 while the
    	// active list is empty, or section 1 while the completed list is empty. Otherwise the
    	// child expands and the list scrolls to the clicked row's absolute position.
    	if((!isActiveChallEmpty || section != 0) && (!isCompletedChallEmpty || section != 1)){        
	        MSVBaseChallengeListChild listItem = (MSVBaseChallengeListChild)getRowItem(section, position);
	        listItem.startAnimationExpand();
	        goToItem(this.getLastClickedRealPosition());
    	}
    }
    
    private void goToItem(final int position) {
        // Runs after a 300 ms delay. The runnable checks mListView because release() may have
        // nulled it in the meantime. If smoothScrollToPosition throws, setSelection jumps to the
        // row without animation.
        mListView.getListView().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mListView == null) {
                    return;
                }
                try {
                    mListView.getListView().smoothScrollToPosition(position);
                } catch (Exception e) {
                    mListView.getListView().setSelection(position);
                }

            }
        }, 300);
    }
}
